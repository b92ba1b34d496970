package com.jalreto.unity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The game's activity: Unity posts its UI work to this activity's thread.
 */
public class MagmaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating the Handler here ties it to the UI thread's looper, so posted work runs on that
		// thread.
		Unity.activity = this;
		Unity.handler = new Handler();
	}
}
