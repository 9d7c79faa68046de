package com.selvavel.doaa_lfaraj;

    final class Audio197841$17
    implements TrackInfoCallback
{

    Audio197841$17(Audio197841 audio197841, AudioItem audioitem)
    {
        this.owner = audio197841;
        this.item = audioitem;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2 with the owner's track fields filled in. A null result
     * still shows the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfoResult trackinforesult)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if(trackinforesult != null)
        {
            owner.trackInfoArtist = trackinforesult.artist;
            owner.trackInfoAlbum = trackinforesult.album;
            owner.trackInfoYear = trackinforesult.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never carries shoutcast data, so the field is cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.adjustTrackInfoTitle();
        owner.showingTrackInfo = true;
        owner.setDialogOnDismissListener();
        owner.showDialog(2);
    }

    final Audio197841 owner;
    final AudioItem item;
}
