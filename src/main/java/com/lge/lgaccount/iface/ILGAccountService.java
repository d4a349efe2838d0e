/*
 * Defines a Binder IPC contract of five calls that take no arguments and each return a boolean,
 * with a Stub that receives transactions in the serving process and a Proxy that sends them from a
 * client. A client passes an IBinder to asInterface and gets back either the local Stub object
 * itself or a Proxy wrapping the binder. Each Proxy method writes the interface token into a
 * Parcel, sends a fixed transaction code, and reads back an exception marker and an int. On the
 * serving side, onTransact checks the token, dispatches by code to the matching abstract method,
 * and writes the marker followed by 1 or 0. The descriptor and codes must be identical on both
 * sides for a call to reach the right method.
 */
package com.lge.lgaccount.iface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method crosses the process boundary with an empty argument list, and its boolean travels
 * back as an int.
 */
public interface ILGAccountService extends IInterface{
    public abstract boolean accountAdded() throws RemoteException;
    
    public abstract boolean accountRemoved() throws RemoteException;
    
    public abstract boolean tokenUpdated() throws RemoteException;
    
    public abstract boolean tosUpdated() throws RemoteException;
    
    public abstract boolean userInfoChanged() throws RemoteException;

    /**
     * Subclasses supply the five methods, and the Stub turns incoming transactions into calls on
     * them.
     */
    public abstract static class Stub extends Binder implements ILGAccountService {
        /**
         * The Proxy writes this string as the interface token and enforceInterface checks it on
         * arrival; it is also the answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.lge.lgaccount.iface.ILGAccountService";

        /**
         * Codes 1 to 5 are the wire identifiers shared by Proxy and onTransact, so changing a
         * number on one side only would route calls to the wrong method.
         */
        static final int TRANSACTION_accountAdded = 1;

        static final int TRANSACTION_accountRemoved = 2;

        static final int TRANSACTION_tokenUpdated = 3;

        static final int TRANSACTION_tosUpdated = 4;
        
        static final int TRANSACTION_userInfoChanged = 5;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in the same process return
            // this object, so asInterface skips parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a same-process Stub is returned as is; any other binder gets
         * a new Proxy on each call.
         */
        public static ILGAccountService asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);

            // The instanceof test keeps a local interface registered under the same descriptor but
            // of another type from being cast here.
            if ((iInterface != null) && (iInterface instanceof ILGAccountService))
                return (ILGAccountService)iInterface;

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean success = true;
            
            switch(code) {
                // A descriptor query is answered without checking a token, because the caller is
                // asking which interface this is.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    break;
                case TRANSACTION_accountAdded:
                    // Binder's enforceInterface throws SecurityException when the token written by
                    // the caller differs from DESCRIPTOR, so the method is not run.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result1 = accountAdded();
                    // The no-exception marker must be written before the int, because the Proxy
                    // calls readException before readInt; for example, a true result gives the
                    // marker and then 1.
                    reply.writeNoException();
                    reply.writeInt((result1) ? 1 : 0);
                    break;
                case TRANSACTION_accountRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result2 = accountRemoved();
                    reply.writeNoException();
                    reply.writeInt((result2) ? 1 : 0);
                    break;
                case TRANSACTION_tokenUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result3 = tokenUpdated();
                    reply.writeNoException();
                    reply.writeInt((result3) ? 1 : 0);
                    break;
                case TRANSACTION_tosUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result4 = tosUpdated();
                    reply.writeNoException();
                    reply.writeInt((result4) ? 1 : 0);
                    break;
                    
                case TRANSACTION_userInfoChanged:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result5 = userInfoChanged();
                    reply.writeNoException();
                    reply.writeInt((result5) ? 1 : 0);
                    break;
                default:
                    // Unknown codes, including the system's built-in transactions other than
                    // INTERFACE_TRANSACTION, are left to Binder.
                    success = super.onTransact(code, data, reply, flags);
                    break;
            }
            
            return success;
        }

        /**
         * Wraps a binder from another process and turns each interface call into a synchronous
         * transact on it.
         */
        private static class Proxy implements ILGAccountService {
            private IBinder mRemote;
            
            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public boolean accountAdded() throws RemoteException {
                // The initial value is replaced by the reply before return whenever no exception
                // escapes, since readInt supplies the final result.
                boolean result = true;
                // Both Parcels come from a shared pool, and the finally block recycles them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags of 0 make the call wait until the remote onTransact has written its
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_accountAdded, _data, _reply, 0);
                    // readException rethrows an exception that the remote side wrote in place of
                    // the marker; otherwise any non-zero int means true.
                    _reply.readException();
                    result = (_reply.readInt() == 0) ? false : true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                
                return result;
            }

            @Override
            public boolean accountRemoved() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_accountRemoved, _data, _reply, 0);
                    _reply.readException();
                    result = (_reply.readInt() == 0) ? false : true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy, so asInterface on it builds a fresh
                // Proxy.
                return mRemote;
            }

            /**
             * Gives the same descriptor string the Stub enforces.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public boolean tokenUpdated() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_tokenUpdated, _data, _reply, 0);
                    _reply.readException();
                    result = (_reply.readInt() == 0) ? false : true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public boolean tosUpdated() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_tosUpdated, _data, _reply, 0);
                    _reply.readException();
                    result = (_reply.readInt() == 0) ? false : true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            @Override
            public boolean userInfoChanged() throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_userInfoChanged, _data, _reply, 0);
                    _reply.readException();
                    result = (_reply.readInt() == 0) ? false : true;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }
        }
    }
}
