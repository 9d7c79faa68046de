/*
 * Entry point that boots MainActivity under Robolectric through JUnit and prints its title and
 * visible text to standard output.
 */
package com.selvavel.doaa_lfaraj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric at its launcher and prints what the screen shows
 * (the README's start command). Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		// Runs the start method through JUnitCore so the Robolectric runner sets up the Android
		// environment; the exit code is 0 on success and 1 otherwise.
		Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth-first; a hidden view is skipped along with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView is tested before ViewGroup because it is one; its adapter items are printed
		// rather than only the rows laid out as children.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  [" + i + "] " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
