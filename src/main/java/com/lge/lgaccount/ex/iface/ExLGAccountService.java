package com.lge.lgaccount.ex.iface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

/**
 *<h1>LG Account Service</h1>
 *
 */
public abstract class ExLGAccountService extends Service {
	private String name = null;

	/**
	 * There is one binder per service instance, and every onBind returns this same object. Calls
	 * from another process arrive on a binder thread, so the abstract callbacks must not assume
	 * the main thread.
	 */
	private final IExLGAccountService.Stub binder = new IExLGAccountService.Stub() {
		@Override
		public boolean accountAdded() {
			print("LG account added");
			return onLGAccountAdded();
		}

		@Override
		public boolean accountRemoved() {
			print("LG account removed");
			return onLGAccountRemoved();
		}

		@Override
		public boolean tokenUpdated() {
			print("Token updated");
			return onTokenUpdated();
		}

		@Override
		public boolean tosUpdated() {
			print("TOS updated");
			return onTosUpdated();
		}

		@Override
		public boolean userInfoChanged() {
			print("User information changed");
			return onUserInfoChanged();
		}
	};

	/**
	 * name is both the log tag and the bracketed prefix of every message.
	 */
	public ExLGAccountService(String name) {
		this.name = name;
	}

	/**
	 * Locale.US keeps formatting independent of the device locale. A literal % in format must be
	 * written as %%.
	 */
	private void print(String format, Object... args) {
		Log.i(name, "[" + name + "] " + String.format(Locale.US, format, args));
	}

	@Override
	public IBinder onBind(Intent intent) {
		print("onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		print("onCreate");
	}

	@Override
	public void onDestroy() {
		print("onDestroy");
	}

	/**
	 * When LG Account is created
	 * 
	 * @return true if it is successful
	 */
	public abstract boolean onLGAccountAdded();

	/**
	 * When LG Account is removed
	 * 
	 * @return true if it is successful
	 */
	public abstract boolean onLGAccountRemoved();

	/**
	 * When token is updated
	 * 
	 * @return true if it is successful
	 */
	public abstract boolean onTokenUpdated();

	/**
	 * When term of service is updated
	 * 
	 * @return true if it is successful
	 */
	public abstract boolean onTosUpdated();

	@Override
	public boolean onUnbind(Intent intent) {
		print("onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * When user information is changed
	 * 
	 * @return true if it is successful
	 */
	public abstract boolean onUserInfoChanged();
}
