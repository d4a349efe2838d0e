/*
 * A Binder interface with two no-argument callbacks, onShow and onHide, that can cross processes.
 * Stub is the receiving side: onTransact checks the interface token and dispatches by transaction
 * code to the implementation. Proxy is the calling side: it writes the token, calls transact
 * synchronously with flags 0, and rethrows any exception in the reply. asInterface chooses between
 * the two, returning the local object when the binder lives in this process.
 */
package com.lge.support.noticeui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NoticeClient extends IInterface {

	public void onShow() throws RemoteException;

	public void onHide() throws RemoteException;

	abstract class Stub extends Binder implements NoticeClient {
		/**
		 * Proxy writes this token and Stub checks it. Both sides must use the same string, or
		 * enforceInterface throws SecurityException.
		 */
		private static final String DESCRIPTOR = "com.lge.support.noticeui.IClient";
		/**
		 * Codes depend on their position, so peers in both processes must agree on the order.
		 */
		static final int TRANSACTION_onShow = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onHide = (IBinder.FIRST_CALL_TRANSACTION + 1);

		/**
		 * Cast an IBinder object into an com.lge.support.noticeui.IClient
		 * interface, generating a proxy if needed.
		 */
		public static NoticeClient asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof NoticeClient))) {
				return ((NoticeClient) iin);
			}
			return new NoticeClient.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onShow: {
				data.enforceInterface(DESCRIPTOR);
				this.onShow();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onHide: {
				data.enforceInterface(DESCRIPTOR);
				this.onHide();
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to Binder, which returns false for them.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements NoticeClient {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void onShow() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onShow, data, reply, 0);
					reply.readException();
				} finally {
					// Parcels come from a pool and are returned in finally, even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void onHide() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onHide, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
