package com.selvavel.doaa_lfaraj;

    final class Audio197841$16
    implements TrackLookup.Listener
{

    Audio197841$16(Audio197841 audio197841, AudioItem audioitem)
    {
        this.owner = audio197841;
        this.item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Only statuses -3 and -1 keep the returned HTML on the owner; every other error status is
     * dropped without effect.
     */
    @Override
    public final void onError(String html, int status)
    {
        switch(status)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            return;
        }
    }

    final Audio197841 owner;
    final AudioItem item;
}
