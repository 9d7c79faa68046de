package com.selvavel.doaa_lfaraj;

/**
 * Shoutcast callback bound to one item; forwards results to the audio screen.
 */
final class Audio197839$16
    implements TrackLookup.Listener
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the raw HTML; other codes are ignored.
        switch (i)
        {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
        }
    }

    Audio197839$16(Audio197839 audio1, AudioItem audioitem1)
    {
        audio = audio1;
        item = audioitem1;
    }
}
