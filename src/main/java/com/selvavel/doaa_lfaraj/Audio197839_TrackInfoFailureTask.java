/*
 * Runnable that ends a failed track-info lookup without opening the info dialog.
 */
package com.selvavel.doaa_lfaraj;

import android.widget.Toast;

/**
 * Failure path that drops the progress dialog and shows a long toast instead.
 */
final class Audio197839_TrackInfoFailureTask
    implements Runnable
{
    final Audio197839 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(Audio197839.DIALOG_PROGRESS);
        // Unlike the error task, it touches no track-info fields, so the screen keeps whatever it
        // held.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio197839_TrackInfoFailureTask(Audio197839 audio)
    {
        this.audio = audio;
    }
}
