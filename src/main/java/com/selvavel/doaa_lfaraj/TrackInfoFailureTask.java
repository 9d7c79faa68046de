/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.selvavel.doaa_lfaraj;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio39911 activity;
    
    TrackInfoFailureTask( final Audio39911 activity ) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
    
}
