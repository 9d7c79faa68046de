/*
 * Sends both outcomes of a stream lookup back to the screen it was made for: info opens the
 * track-info display for the item, and certain error codes store the failing URL.
 */
package com.selvavel.doaa_lfaraj;

/**
 * Shoutcast callback bound to one item; forwards results to the audio screen.
 */
final class Audio197839_TrackLookupHandler
    implements TrackLookup.Listener
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result)
    {
        // The item bound at construction is used, not whichever track is current when the answer
        // arrives.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int status)
    {
        // Only codes -3 and -1 keep the stream URL; other codes are ignored.
        switch (status)
        {
            case -3:
            case -1:
                // Each such error overwrites the field, so it holds only the latest failing URL.
                audio.lastBadStreamUrl = streamUrl;
                break;
        }
    }

    Audio197839_TrackLookupHandler(Audio197839 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
