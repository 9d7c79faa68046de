/*
 * Tag-lookup callback tied to one screen and one item. The item supplies title and description,
 * the result supplies artist, album and year, and then the track-info dialog opens.
 */
package com.selvavel.doaa_lfaraj;

final class Audio197842_TrackInfoHandler
    implements TrackInfoCallback
{

    Audio197842_TrackInfoHandler(Audio197842 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dismisses the progress dialog and shows the track-info dialog with the owner's track fields
     * filled in. A null result still shows the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfoResult result)
    {
        owner.removeDialog(Audio197842.DIALOG_GET_TRACK_INFO);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if(result != null)
        {
            // A non-null result is copied field by field as it stands; empty strings replace only
            // a missing result.
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path never carries shoutcast data, so the field is cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog, so the flag already reads true while the dialog is built.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio197842.DIALOG_TRACK_INFO);
    }

    final Audio197842 owner;
    final AudioItem item;
}
