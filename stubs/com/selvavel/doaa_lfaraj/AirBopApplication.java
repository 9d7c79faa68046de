package com.selvavel.doaa_lfaraj;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base class. The push service is not
 * rebuilt here: this is a plain Application, so the app's own Application runs as it would.
 */
public class AirBopApplication extends Application {
}
