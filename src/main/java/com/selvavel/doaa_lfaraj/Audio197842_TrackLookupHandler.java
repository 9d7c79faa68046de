/*
 * Delivers a stream lookup's answers to the screen for its bound item: info goes to the screen's
 * track-info display, and some error codes record the failing URL.
 */
package com.selvavel.doaa_lfaraj;

final class Audio197842_TrackLookupHandler
    implements TrackLookup.Listener
{

    Audio197842_TrackLookupHandler(Audio197842 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        // Uses the item given at construction, not whatever track is current when the answer comes
        // back.
        owner.showTrackInfo(item, info);
    }

    /**
     * Only statuses -3 and -1 keep the stream URL on the owner; every other error status is
     * dropped without effect.
     */
    @Override
    public final void onError(String streamUrl, int status)
    {
        switch(status)
        {
        default:
            return;

        case -3: 
        case -1: 
            // Every matching error overwrites the field, keeping only the most recent failing URL.
            owner.lastBadStreamUrl = streamUrl;
            return;
        }
    }

    final Audio197842 owner;
    final AudioItem item;
}
