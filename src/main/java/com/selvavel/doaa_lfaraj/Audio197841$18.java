package com.selvavel.doaa_lfaraj;

    final class Audio197841$18
    implements Runnable
{

    Audio197841$18(Audio197841 audio197841, AudioItem audioitem)
    {
        this.owner = audio197841;
        this.item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Every looked-up field is cleared
     * so nothing is carried over from an earlier track.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.setDialogOnDismissListener();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.adjustTrackInfoTitle();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio197841 owner;
    final AudioItem item;
}
