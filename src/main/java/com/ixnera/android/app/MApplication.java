package com.ixnera.android.app;

import android.app.Application;

/**
 * The application object: sets up the backend and the services every screen uses before any of them runs.
 */
public class MApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
