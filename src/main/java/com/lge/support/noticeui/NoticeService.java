/*
 * A Binder interface whose four calls each return a value: a string list, a nullable
 * ComponentName, a nullable Bundle and a boolean. Stub.onTransact checks the interface token,
 * calls the implementation, writes "no exception" and then the result. Each Proxy method writes
 * the token, calls transact synchronously, rethrows any remote exception and reads the result back
 * in the same layout. asInterface returns the local object when the binder is in this process, so
 * those calls skip parceling.
 */
package com.lge.support.noticeui;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the notice service.
 */
public interface NoticeService extends IInterface {
	/**
	 * Returns the list of notices.
	 */
	public List<String> getNotices() throws RemoteException;

	/**
	 * Returns the component of the notice ui.
	 */
	public ComponentName getComponent() throws RemoteException;

	/**
	 * Returns the extras of this service.
	 */
	public Bundle getExtras() throws RemoteException;

	/**
	 * Returns whether the service is active.
	 */
	public boolean isActive() throws RemoteException;

	abstract class Stub extends Binder implements NoticeService {
		private static final String DESCRIPTOR = "com.lge.support.noticeui.IService";
		/**
		 * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Reordering them
		 * changes which method a peer's code reaches.
		 */
		static final int TRANSACTION_getNotices = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getComponent = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getExtras = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 3);

		/**
		 * Cast an IBinder object into an com.lge.support.noticeui.IService interface,
		 * generating a proxy if needed.
		 */
		public static NoticeService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof NoticeService))) {
				return ((NoticeService) iin);
			}
			return new Stub.Proxy(obj);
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
			case TRANSACTION_getNotices: {
				data.enforceInterface(DESCRIPTOR);
				List<String> _result = this.getNotices();
				reply.writeNoException();
				// A null list is written as a length of -1, and the proxy's createStringArrayList
				// turns it back into null.
				reply.writeStringList(_result);
				return true;
			}
			case TRANSACTION_getComponent: {
				data.enforceInterface(DESCRIPTOR);
				ComponentName _result = this.getComponent();
				reply.writeNoException();
				// Nullable parcelables are sent behind an int marker: 1 followed by the object, or
				// 0 for null. getComponent and getExtras in Proxy read the same marker, so both
				// sides must keep this layout.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getExtras: {
				data.enforceInterface(DESCRIPTOR);
				Bundle _result = this.getExtras();
				reply.writeNoException();
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isActive();
				reply.writeNoException();
				// Booleans travel as ints, and the proxy treats any nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements NoticeService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public List<String> getNotices() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNotices, data, reply,
							0);
					reply.readException();
					// Gives null when the service returned a null list.
					_result = reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public ComponentName getComponent() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				ComponentName _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getComponent, data, reply, 0);
					reply.readException();
					// Reads the 1/0 marker written by onTransact before parsing the component.
					if ((0 != reply.readInt())) {
						_result = ComponentName.CREATOR.createFromParcel(reply);
					} else {
						_result = null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public Bundle getExtras() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Bundle _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getExtras, data, reply, 0);
					reply.readException();
					// Without the marker the result stays null, matching a null Bundle on the
					// service side.
					if ((0 != reply.readInt())) {
						_result = Bundle.CREATOR.createFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public boolean isActive() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isActive, data, reply, 0);
					reply.readException();
					// Example: a service returning true writes 1, and 1 != 0 gives true here.
					_result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}
	}
}
