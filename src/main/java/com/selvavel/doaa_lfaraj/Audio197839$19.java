package com.selvavel.doaa_lfaraj;

import android.widget.Toast;

/**
 * Failure path that drops dialog 3 and shows a long toast instead.
 */
final class Audio197839$19
    implements Runnable
{
    final Audio197839 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio197839$19(Audio197839 audio2)
    {
        audio = audio2;
    }
}
