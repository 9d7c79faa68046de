/*
 * Runnable for a failed track-info request: it closes the progress dialog and shows a toast,
 * leaving the track-info fields and dialog as they were.
 */
package com.selvavel.doaa_lfaraj;

import android.widget.Toast;

final class Audio197842_TrackInfoFailureTask
    implements Runnable
{

    Audio197842_TrackInfoFailureTask(Audio197842 owner)
    {
        this.owner = owner;
    }

    /**
     * Dismisses the progress dialog and shows a long toast saying the lookup failed.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio197842.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio197842 owner;
}
