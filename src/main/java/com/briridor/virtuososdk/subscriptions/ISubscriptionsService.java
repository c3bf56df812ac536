/*
 * Declares a Binder interface for asking a subscription service about an identifier before it is
 * queued, with a Stub for the serving side and a Proxy for callers. A caller gets an instance from
 * asInterface: it receives the local Stub itself when one lives in the same process, and otherwise
 * a Proxy. The Proxy writes the interface token, a presence flag and the identifier into a parcel,
 * then transacts. The Stub's onTransact reads them in the same order, calls willQueueIdentifier,
 * and writes the result back the same way.
 */
package com.briridor.virtuososdk.subscriptions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * Binder interface through which a subscription service is asked about identifiers before they are queued.
 * @exclude
 */
public interface ISubscriptionsService extends IInterface {

    /**
     * The identifier may be null on the way in and on the way back; across processes null is
     * carried as a 0 flag.
     */
    IIdentifier willQueueIdentifier(IIdentifier theId) throws RemoteException;

    /**
     * Local-side Binder stub of an ISubscriptionsService.
     * Implementations extend this stub and supply willQueueIdentifier.
     */
    public abstract static class Stub extends Binder implements ISubscriptionsService {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.subscriptions.ISubscriptionsService";
        /**
         * Proxy and Stub must agree on this code, or the Stub falls through to the default Binder
         * handling.
         */
        static final int TRANSACTION_willQueue = (IBinder.FIRST_CALL_TRANSACTION);

        /* Plain Binder scenario */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // in-process callers skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISubscriptionsService interface, generating
         * a proxy if needed.
         */
        public static ISubscriptionsService asInterface(IBinder theBinder)
        {
            if (theBinder == null) {
                return null;
            }
            IInterface iface = theBinder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof ISubscriptionsService) {
                return (ISubscriptionsService) iface;
            }
            return new Proxy(theBinder);
        }

        @Override
        public boolean onTransact(int theCode, Parcel theData, Parcel theReply, int theFlags)
        		throws RemoteException
        {
            switch (theCode)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the standard descriptor query that callers use to identify the
                    // interface.
                    theReply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_willQueue:
                {
                    // Checks the token the Proxy wrote with writeInterfaceToken; a mismatch throws
                    // before any data is read.
                    theData.enforceInterface(DESCRIPTOR);
                    IIdentifier request;
                    // A flag of 1 means a parcelled identifier follows; 0 means the caller passed
                    // null.
                    if (0 != theData.readInt())
                    {
                        request = IIdentifier.CREATOR.createFromParcel(theData);
                    }
                    else
                    {
                        request = null;
                    }
                    request = this.willQueueIdentifier(request);
                    // This must be written before the result, because the Proxy calls
                    // readException before reading the flag.
                    theReply.writeNoException();
                    if (request != null)
                    {
                        theReply.writeInt(1);
                        request.writeToParcel(theReply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        theReply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes other than the two handled above go to Binder's default handling.
            return super.onTransact(theCode, theData, theReply, theFlags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /*
         * Proxy that forwards calls to a remote binder.
         */
        static class Proxy implements ISubscriptionsService
        {
            private IBinder binder;

            Proxy(IBinder theRemote)
            {
                binder = theRemote;
            }

            @Override
            public IBinder asBinder()
            {
                return binder;
            }

            @Override
            public IIdentifier willQueueIdentifier(IIdentifier theRequest) throws android.os.RemoteException
            {
                android.os.Parcel data = Parcel.obtain();
                android.os.Parcel reply = Parcel.obtain();
                IIdentifier result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (theRequest != null)
                    {
                        data.writeInt(1);
                        theRequest.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    binder.transact(Stub.TRANSACTION_willQueue, data, reply, 0);
                    // Rethrows here any exception the remote side wrote instead of
                    // writeNoException.
                    reply.readException();
                    if (0 != reply.readInt()) {
                        result = IIdentifier.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                }
                finally
                {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

        }
    }

}
