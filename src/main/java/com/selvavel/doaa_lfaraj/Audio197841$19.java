package com.selvavel.doaa_lfaraj;

import android.widget.Toast;

    final class Audio197841$19
    implements Runnable
{

    Audio197841$19(Audio197841 audio197841)
    {
        this.owner = audio197841;
    }

    /**
     * Dismisses dialog 3 and shows a long toast saying the lookup failed.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio197841 owner;
}
