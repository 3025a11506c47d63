package com.ixnera.android.app;

import com.ixnera.android.app.domain.MDatabaseHelper;

import java.lang.reflect.Field;

/**
 * The application as the tests run it (robolectric.properties). MDatabaseHelper keeps the first
 * context it is given for the life of the process, while every Robolectric test has a new
 * application and data folder, so the old helper is dropped before the app starts.
 */
public class TestMApplication extends MApplication {

	@Override
	public void onCreate() {
		try {
			Field instance = MDatabaseHelper.class.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
