package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import okhttp3.mockwebserver.MockWebServer;

import unnamed.ProxyServer;

/**
 *  The <code>VirtuosoClientHTTPService</code> runs a local HTTP server bound to the local host
 *  and, for the reference SDK, a second server bound to a public IPv4 interface. Clients can
 *  obtain the local server URL through the bound service.
 */

public class VirtuosoClientHTTPService extends Service
{
    static final ProxyServer dispatcher = new ProxyServer();
    static final ProxyServer publicDispatcher = new ProxyServer();
    private volatile MockWebServer server;
    private MockWebServer publicServer;
    private Context context;
    volatile int port = 0;
    private int publicPort = 0;
    volatile InetAddress localAddress = null;
    InetAddress publicAddress = null;
    
    public int getPort() { return port; }

    @Override
    public IBinder onBind(Intent intent)
    {
	    return binder;
    }

    private final Object lock = new Object();
    
    @Override
    public void onCreate() {
        super.onCreate();
        if(CommonUtil.getApplicationContext()==null) {
            CommonUtil.setApplicationContext(this.getApplicationContext());
        }
    }
    
    @Override
    public void onDestroy() {
        CnCLogger.Log.d("onDestroy(): Entering the onDestroy method");
        if(server!=null) {
            try
            {
                server.close();
            }
            catch (IOException e)
            {
                // Oh well, we tried.
            }
        }
        if(publicServer!=null) {
            try
            {
                publicServer.close();
            }
            catch (IOException e)
            {
                // Oh well, we tried.
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        CnCLogger.Log.w("Service: OnLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        CnCLogger.Log.d("onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	startServer(intent);
		return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    	startServer(intent);
    }

    private void startServer(Intent intent) {
        // Starts the servers unless they are already running.
        CnCLogger.Log.d("onStart(): Entering the onStart method");
        if(intent==null) {
            CnCLogger.Log.e("c): Intent is null - system restart");
        } else {
            String action = intent.getAction();
            if( action != null ) {
                CnCLogger.Log.i("c): Intent is action: " + action);
            } else {
                CnCLogger.Log.i("c): Intent action is null");
            }
        }

        synchronized (lock) {
            Exception exception = null;
            if (server == null) {
                server = new MockWebServer();
                context = getApplicationContext();

                // See if we have a stored or previously assigned port configured. Otherwise the OS
                // will assign one.
                SharedPreferences prefs = context.getSharedPreferences("VirtuosoProxy",
                        Context.MODE_PRIVATE);
                int storedPort = prefs.getInt("port", 0);

                dispatcher.setContext(context);
                server.setDispatcher(dispatcher);

                String authority = CommonUtil.getAuthority(context);
                if (authority.equals("com.briridor.virtuososdk.provider.reference")) {
                    // The public service is only set up for the reference SDK.
                    try {
                        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                        NetworkInterface ni;
                        // Loop exploring interfaces until we find a useable one
                        while (enumeration.hasMoreElements()) {
                            ni = enumeration.nextElement();
                            if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                                InetAddress inetAddress;
                                while (inetAddresses.hasMoreElements()) {
                                    inetAddress = inetAddresses.nextElement();
                                    // Only IPv4
                                    if (inetAddress instanceof Inet4Address) {
                                        publicAddress = inetAddress;
                                        break;
                                    }
                                }
                                if (publicAddress != null) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        exception = e;
                        publicAddress = null;
                    }
                }

                // Resolve the local address on a separate thread and wait for it, then bind the
                // server to it.
                // NOTE: the hostname lookup must not run on the main thread to avoid a NetworkOnMainThread exception
                final Semaphore mSem = new Semaphore(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This is any local interface.
                            localAddress = InetAddress.getLocalHost();
                        } catch (UnknownHostException e) {
                            try {
                                // If no localhost is found then fall back on Loopback.
                                localAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                            } catch (UnknownHostException ex) {
                                // If no loopback found then set address to null.
                                localAddress = null;
                            }
                        }
                        try {
                            mSem.release();
                        } catch (Exception e) {
                            // Oh well the thread may have been killed in some way.
                        }
                    }
                }).start();

                try {
                    mSem.acquire();
                } catch (Exception e) {
                    // Intentionally empty
                }

                if (localAddress != null) {
                    try {
                        CnCLogger.Log.d("Trying to bind");
                        try {
                            // Try to bind local connection on saved or previously assigned port.
                            server.start(localAddress, storedPort);
                        } catch (IOException e) {
                            // Port in use by another process so try again, this time using OS assigned port.
                            CnCLogger.Log.d("Connection on port " + storedPort + " failed, trying OS assigned");
                            server = new MockWebServer();
                            server.setDispatcher(dispatcher);
                            server.start(localAddress, 0);
                        }
                        port = server.getPort();
                        dispatcher.setPort(port);
                        dispatcher.setHost(localAddress);
                        CnCLogger.Log.d("port " + port + " obtained on " + localAddress.getHostAddress());

                        // Save the port if there is a change.
                        if (storedPort != port) {
                            prefs.edit().putInt("port", port).apply();
                        }

                        // If we had previously assigned a port and its changed then let the interface know.
                        if (storedPort != 0 && storedPort != port) {
                            CnCLogger.Log.d("Sending broadcast for changed port");
                            CommonUtil.Broadcasts.sendLocalBroadcast(authority + ".PROXY_PORT_UPDATE");
                        }

                        // Ready for business
                        CnCLogger.Log.d("Ready, Waiting for requests...");
                    } catch (IOException e) {
                        exception = e;
                    }
                }

                if (publicAddress != null) {
                    publicServer = new MockWebServer();
                    publicDispatcher.setContext(context);
                    publicServer.setDispatcher(publicDispatcher);

                    try {
                        CnCLogger.Log.d("Trying to bind on public");
                        try {
                            // Try to bind to the local port + 2.
                            publicServer.start(publicAddress, port + 2);
                        } catch (IOException e) {
                            // Port in use by another process so try again, this time using OS assigned port.
                            CnCLogger.Log.d("Connection on public port " + (port + 2) + " failed, trying OS assigned");
                            publicServer = new MockWebServer();
                            publicServer.setDispatcher(publicDispatcher);
                            publicServer.start(publicAddress, 0);
                        }
                        publicPort = publicServer.getPort();
                        publicDispatcher.setPort(publicPort);
                        publicDispatcher.setHost(publicAddress);
                        CnCLogger.Log.d("port " + publicPort + " obtained on " + publicAddress.getHostAddress());

                        // Ready for business
                        CnCLogger.Log.d("Ready, Waiting for requests...");
                    } catch (IOException e) {
                        exception = e;
                    }
                }

                if (exception != null) {
                    CnCLogger.Log.e("Exception starting VirtuosoClientHttpService: " + exception.toString());
                }
            }
        }
    }
    
    // Binder exposed to applications that can only retrieve the server url.
    private final IClientHTTPService.Stub binder = new IClientHTTPService.Stub() {
        @Override
        public String getServer() throws RemoteException
        {
            // check server is running before returning a value
            if(server==null || localAddress==null || port<=0) {
                // wait for a bit, in case the thread hasn't started
                int counter = 0;
                while((server==null || localAddress==null || port<=0) && counter<50) {
                    CnCLogger.Log.d("WAITING FOR SERVICE THREAD TO START");
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // Just coming back and rechecking
                    }
                    counter++;
                }
            }
            if(localAddress==null || port<=0) {
                return null;
            } else {
                // return the URL
                return "http://" + localAddress.getHostAddress() + ":" + port + "/";
            }
        }
    };
}
