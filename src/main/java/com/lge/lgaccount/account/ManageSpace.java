/*
 * Finishes as soon as it is created, so it shows no screen of its own.
 */
package com.lge.lgaccount.account;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpace extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
