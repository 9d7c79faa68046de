package com.selvavel.doaa_lfaraj;

/**
 * Fallback with no track details; dialog 2 shows only title and description.
 */
final class Audio197839$18
    implements Runnable
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoFields();
        audio.setDialogOnDismissListener();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.adjustTrackInfoTitle();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio197839$18(Audio197839 audio1, AudioItem audioitem1)
    {
        audio = audio1;
        item = audioitem1;
    }
}
