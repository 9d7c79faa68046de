/*
 * Gives tests one live instance per service class. The constructor wires AudioService and
 * AudioCacheService into Robolectric's binding, and open taps a launcher row and starts that
 * screen. run and until pump the main looper while passing each started intent to its service's
 * onStartCommand. Tests call run or until after any action that posts work or starts services.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app's services for real behind Robolectric, as the system would. Bound
 * AudioService and AudioCacheService answer bindService, and every intent the app starts is handed to its service.
 */
final class AppRig {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<String, Service>();
	final AudioService audio;

	AppRig() {
		// Every media source reports a 5000 ms track that prepares with no delay, so players the
		// app creates can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		audio = (AudioService) service(AudioService.class.getName());
		// Binding AudioService returns the binder of the same instance held in audio, so tests and
		// the app share it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		// AudioCacheService is bound with a component-only intent, so the binder is registered for
		// that exact intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache,
				service(AudioCacheService.class.getName()).onBind(new Intent()));
	}

	/** Opens the screen of a launcher row by tapping it, as a user does, and runs what it starts. */
	ActivityController<? extends Activity> open(int row) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The row index serves as both position and id; getChildAt returns only rows currently
		// laid out, so the row must be on screen.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.SCREENS[row].getName(), intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				MainActivity.SCREENS[row].asSubclass(Activity.class), intent).setup();
		run();
		return controller;
	}

	Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create runs onCreate; the instance is cached by class name, so later intents
				// reach the same service.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Runs the main looper and hands started intents to their services, once. */
	void run() {
		// The cap of 100 passes stops a chain of services that keep starting each other; each pass
		// idles the looper first, because posted work can start more services.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			if (!isBindIntent(intent)) {
				// The start id counts up from 1 with the pass number.
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, i + 1);
			}
		}
	}

	/** Robolectric lists the intents of bindService with the started ones; the app binds with these two only. */
	private static boolean isBindIntent(Intent intent) {
		return "com.selvavel.doaa_lfaraj.audio.action.START".equals(intent.getAction())
				|| (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()));
	}

	/**
	 * Counts the broadcasts of the action from now on, as a receiver of the app gets them on the main
	 * thread (the shadow's list of sent broadcasts grows on worker threads while a test reads it).
	 */
	AtomicInteger count(String action) {
		AtomicInteger count = new AtomicInteger();
		IntentFilter filter = new IntentFilter(action);
		// An intent filter matches only when it holds every category of the intent, so this lets
		// broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				count.incrementAndGet();
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		return count;
	}

	/** Keeps running until the condition holds, for at most five seconds; returns whether it holds. */
	boolean until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			run();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The pause gives worker threads time to progress between checks; an interrupt
				// ends the wait as a failure.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
