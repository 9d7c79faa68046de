package com.selvavel.doaa_lfaraj;

final class Audio197839$17
    implements TrackInfoCallback
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfoResult result)
    {
        // Dialog 3 is removed before dialog 2 opens.
        audio.removeDialog(3);
        audio.clearTrackInfoFields();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (result != null)
        {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // All fields are set before populateShoutcast runs.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.adjustTrackInfoTitle();
        audio.showingTrackInfo = true;
        audio.setDialogOnDismissListener();
        audio.showDialog(2);
    }

    Audio197839$17(Audio197839 audio1, AudioItem audioitem1)
    {
        audio = audio1;
        item = audioitem1;
    }
}
