/*
 * Binds to VirtuosoService with bindService and forwards status, pause, resume and throughput
 * calls to the IVirtuosoService proxy that arrives asynchronously in onServiceConnected. Until
 * that callback runs, or after a disconnect, the proxy is null. Forwarded calls then hit a
 * NullPointerException, which is rethrown as a ServiceException saying the service is not
 * connected. RemoteExceptions are likewise logged and wrapped. An optional observer hears of
 * connects and disconnects.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

public class VirtuosoServiceConnector implements IService {

	private final Context context;
	/**
	 * Null until a matching service connects, and reset to null on disconnect or unbind.
	 */
	protected IVirtuosoService service = null;
	private IConnectionObserver connectionObserver;
	/**
	 * Reflects bindService's result, is set again on connection, and is cleared only by unbind.
	 */
	private boolean bound;
	private final ServiceConnection serviceConnection;
	
	public VirtuosoServiceConnector(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is invalid");
		}
		// The application context is kept, so bindService and unbindService both go through the
		// same context.
		this.context = context.getApplicationContext();
		
		this.serviceConnection = new ServiceConnection() {
			
			public void onServiceConnected(ComponentName name, IBinder service) {
				CnCLogger.Log.d("Service Connected: " + name.getClassName());
				// Connections to any other component are logged and otherwise ignored.
				if (VirtuosoService.class.getName().equals(name.getClassName())) {
					VirtuosoServiceConnector.this.service = IVirtuosoService.Stub.asInterface(service);
					// If asInterface yields null, bound and the observer are left untouched.
					if (VirtuosoServiceConnector.this.service == null) {
						CnCLogger.Log.e("service null");
					} else {
						bound = true;
						if (connectionObserver != null) {
							connectionObserver.connected();
						}
					}
				}
			};
		    
		    public void onServiceDisconnected(ComponentName name) {
		    	CnCLogger.Log.d("Service Disconnected: " + name.getClassName());
		    	// bound is not cleared here. getStatus can therefore reach the null proxy and
		    	// report the service as not connected.
		    	service = null;
		    	if (connectionObserver != null) {
					connectionObserver.disconnected();
				}
		    }
		};		
	}
	
	@Override	
    public synchronized boolean bind() {
    	// Calls bindService again whenever the proxy has not arrived yet, including repeat calls
    	// made while a connection is still pending.
    	if (bound == false || service == null) {
    		Intent intent = new Intent(context, VirtuosoService.class);
            intent.setAction(Common.START_VIRTUOSO_SERVICE);
            // True means the bind request was accepted, not that onServiceConnected has run.
            // BIND_AUTO_CREATE starts the service if it is not running.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	return bound;
    }

	@Override	
    public synchronized void unbind() {
    	// Either a proxy or a bound flag is enough to trigger unbinding, and both are reset
    	// afterwards.
    	if (service != null || bound) {
    		context.unbindService(serviceConnection);
    		service = null;
    		bound = false;
    	}
    }
    
	@Override
    public boolean isBound() {
    	return this.bound;
    }
	
	@Override
    public synchronized int getStatus() throws ServiceException {
    	try {
    		// When not bound it returns 1 without contacting the service.
    		if (this.bound)
    			return this.service.state();
    		else
    			return 1;
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
    }

	@Override
    public void pauseDownloads() throws ServiceException {
    	try {
			// Not gated on bound, so a missing proxy surfaces as a ServiceException through the
			// NullPointerException catch.
			this.service.pauseDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
    }

	@Override
    public void resumeDownloads() throws ServiceException {
    	try {
			this.service.resumeDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
    }

	@Override
	public double getOverallThroughput() throws ServiceException {
		try {
			// The throughput getters follow the same wrapping: a RemoteException keeps its
			// message, and a null proxy gives "Service is not connected".
			return this.service.getOverallThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
	}

	@Override
	public double getWindowedThroughput() throws ServiceException {
		try {
			return this.service.getWindowedThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
	}

	@Override
	public double getCurrentThroughput() throws ServiceException {
		try {
			return this.service.getCurrentThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);	
		}
    	catch (NullPointerException e) {
    		CnCLogger.Log.e("service null", e);
    		throw new ServiceException("Service is not connected", e);
    	}
	}


	@Override
	public void setConnectionObserver(IConnectionObserver connectionObserver) {
		// The observer may be null, since both callbacks check for it. An observer set after
		// connecting does not receive a connected() call for that earlier connection.
		this.connectionObserver = connectionObserver;
	}	
	
}
