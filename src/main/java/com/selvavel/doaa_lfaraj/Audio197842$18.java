package com.selvavel.doaa_lfaraj;

    final class Audio197842$18
    implements Runnable
{

    Audio197842$18(Audio197842 audio197842, AudioItem audioitem)
    {
        this.owner = audio197842;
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

    final Audio197842 owner;
    final AudioItem item;
}
