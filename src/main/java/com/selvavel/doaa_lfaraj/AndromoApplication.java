/*
 * Installs MultiDex as soon as the base context is attached. At creation it keeps the resources
 * and application context in static fields and touches the startup singletons.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;
	private a libraryHolder;

	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    MultiDex.install(this);
	}
		

	@Override
	public void onCreate() {
		super.onCreate();
	    libraryHolder = a.a;
		resources = getResources();
		appContext = getApplicationContext();
		// Touch the singletons so they are created at startup
		AppManager manager = AppManager.Holder.INSTANCE;
		AdHelper.initialize();
		SessionManager session = SessionManager.Holder.INSTANCE;
	}
}
