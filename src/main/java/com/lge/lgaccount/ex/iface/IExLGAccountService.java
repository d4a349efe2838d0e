/*
 * Defines the Binder contract through which the account framework tells a client service that an
 * account was added or removed, a token or terms of service were updated, or user information
 * changed. A Stub lives in the receiving process (ExLGAccountService keeps one that forwards each
 * call to its abstract callbacks), and its onTransact maps each transaction code to the matching
 * method. A caller in another process gets a Proxy from asInterface, which packs the interface
 * token, sends the same code and unpacks the boolean reply. None of the methods take arguments,
 * and both sides must agree on DESCRIPTOR and on the transaction code values.
 */
package com.lge.lgaccount.ex.iface;

import android.os.IBinder;

/**
 *<h1>LG Account Service</h1>
 *
 */
public interface IExLGAccountService extends android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements com.lge.lgaccount.ex.iface.IExLGAccountService {
		/**
		 * Proxy writes this string as the interface token, and every Stub call except
		 * INTERFACE_TRANSACTION checks it with enforceInterface, so both ends must use the same
		 * value or the call is rejected.
		 */
		private static final java.lang.String DESCRIPTOR = "com.lge.lgaccount.ex.iface.IExLGAccountService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
			// can hand it back directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.lge.lgaccount.ex.iface.IExLGAccountService interface, generating a proxy if needed.
		 */
		public static com.lge.lgaccount.ex.iface.IExLGAccountService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder from the same process returns the Stub itself here, so calls skip
			// parceling. A remote binder returns null, and the Proxy below wraps it instead.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.lge.lgaccount.ex.iface.IExLGAccountService))) {
				return ((com.lge.lgaccount.ex.iface.IExLGAccountService) iin);
			}
			return new com.lge.lgaccount.ex.iface.IExLGAccountService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// Answers a descriptor query from the Binder framework, so no interface token is
			// checked here.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_accountAdded: {
				// The reply is written as a no-exception marker followed by 1 for true or 0 for
				// false. Proxy reads it in that same order.
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.accountAdded();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_accountRemoved: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.accountRemoved();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_tokenUpdated: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.tokenUpdated();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_tosUpdated: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.tosUpdated();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_userInfoChanged: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.userInfoChanged();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not listed above fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.lge.lgaccount.ex.iface.IExLGAccountService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public boolean accountAdded() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A flags value of 0 makes this a two-way call, so the caller blocks until the
					// remote callback returns its boolean.
					mRemote.transact(Stub.TRANSACTION_accountAdded, _data, _reply, 0);
					// Rethrows any exception that the remote side wrote into the reply. It must
					// run before readInt, because the exception marker comes first in the reply.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Both parcels are recycled in finally, so they go back to the pool even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean accountRemoved() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_accountRemoved, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public android.os.IBinder asBinder() {
				// Returns the wrapped remote binder rather than the proxy itself.
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean tokenUpdated() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_tokenUpdated, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean tosUpdated() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_tosUpdated, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean userInfoChanged() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_userInfoChanged, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Each code is an offset from FIRST_CALL_TRANSACTION, for example userInfoChanged is
		 * FIRST_CALL_TRANSACTION + 4. Changing these values breaks calls between processes built
		 * with different values.
		 */
		static final int TRANSACTION_accountAdded = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_accountRemoved = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_tokenUpdated = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_tosUpdated = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_userInfoChanged = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	/**
	 * This method is called when a LG Account is created
	 * @return true if it is successful
	 */
	public boolean accountAdded() throws android.os.RemoteException;

	/**
	 * This method is called when a LG Account is removed
	 * @return true if it is successful
	 */
	public boolean accountRemoved() throws android.os.RemoteException;

	/**
	 * This method is called when token is updated
	 * @return true if it is successful
	 */
	public boolean tokenUpdated() throws android.os.RemoteException;

	/**
	 * This method is called when TOS(terms of service) is updated
	 * @return true if it is successful
	 */
	public boolean tosUpdated() throws android.os.RemoteException;

	/**
	 * This method is called when user's information is changed
	 * @return true if it is successful
	 */
	public boolean userInfoChanged() throws android.os.RemoteException;
}
