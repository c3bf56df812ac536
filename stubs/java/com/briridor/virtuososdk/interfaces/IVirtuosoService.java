// Stand-in for the Virtuoso download SDK's AIDL interface IVirtuosoService: the download
// service's engine controls.
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoService extends IInterface {

    int state() throws RemoteException;

    void pauseDownloads() throws RemoteException;

    void resumeDownloads() throws RemoteException;

    double getOverallThroughput() throws RemoteException;

    double getWindowedThroughput() throws RemoteException;

    double getCurrentThroughput() throws RemoteException;

    abstract class Stub extends Binder implements IVirtuosoService {
        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IVirtuosoService";
        static final int STATE = IBinder.FIRST_CALL_TRANSACTION;
        static final int PAUSE = STATE + 1;
        static final int RESUME = STATE + 2;
        static final int OVERALL = STATE + 3;
        static final int WINDOWED = STATE + 4;
        static final int CURRENT = STATE + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVirtuosoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVirtuosoService) {
                return (IVirtuosoService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < STATE || code > CURRENT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case STATE:
                    int s = state();
                    reply.writeNoException();
                    reply.writeInt(s);
                    return true;
                case PAUSE:
                    pauseDownloads();
                    reply.writeNoException();
                    return true;
                case RESUME:
                    resumeDownloads();
                    reply.writeNoException();
                    return true;
                default:
                    double d = code == OVERALL ? getOverallThroughput() : code == WINDOWED ? getWindowedThroughput() : getCurrentThroughput();
                    reply.writeNoException();
                    reply.writeDouble(d);
                    return true;
            }
        }

        private static final class Proxy implements IVirtuosoService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int state() throws RemoteException {
                Parcel r = call(STATE);
                try {
                    return r.readInt();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public void pauseDownloads() throws RemoteException {
                call(PAUSE).recycle();
            }

            @Override
            public void resumeDownloads() throws RemoteException {
                call(RESUME).recycle();
            }

            private double number(int code) throws RemoteException {
                Parcel r = call(code);
                try {
                    return r.readDouble();
                } finally {
                    r.recycle();
                }
            }

            @Override
            public double getOverallThroughput() throws RemoteException {
                return number(OVERALL);
            }

            @Override
            public double getWindowedThroughput() throws RemoteException {
                return number(WINDOWED);
            }

            @Override
            public double getCurrentThroughput() throws RemoteException {
                return number(CURRENT);
            }
        }
    }
}
