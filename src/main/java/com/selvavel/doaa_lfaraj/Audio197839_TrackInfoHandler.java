/*
 * Callback bound to one screen and one item that fills the screen's track-info fields from a tag
 * lookup and opens the track-info dialog. Title and description always come from the item; artist,
 * album and year come from the result.
 */
package com.selvavel.doaa_lfaraj;

final class Audio197839_TrackInfoHandler
    implements TrackInfoCallback
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfoResult result)
    {
        // The progress dialog is removed before the track-info dialog opens.
        audio.removeDialog(Audio197839.DIALOG_PROGRESS);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (result != null)
        {
            // A non-null result's fields are copied as they are; only a missing result is replaced
            // by empty strings.
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The dialog opens scrolled to the top.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // Set before showDialog, so the flag is already true while the dialog is being created.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio197839.DIALOG_TRACK_INFO);
    }

    Audio197839_TrackInfoHandler(Audio197839 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
