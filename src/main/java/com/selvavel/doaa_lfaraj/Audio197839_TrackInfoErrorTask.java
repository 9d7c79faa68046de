/*
 * Runnable that closes the screen's progress dialog and opens its track-info dialog with only the
 * item's own text.
 */
package com.selvavel.doaa_lfaraj;

/**
 * Fallback with no track details; the track-info dialog shows only title and description.
 */
final class Audio197839_TrackInfoErrorTask
    implements Runnable
{
    final Audio197839 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The progress dialog goes first, so the two dialogs are never open together.
        audio.removeDialog(Audio197839.DIALOG_PROGRESS);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // These fields are blanked rather than left alone, so values from an earlier track never
        // show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio197839.DIALOG_TRACK_INFO);
    }

    Audio197839_TrackInfoErrorTask(Audio197839 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
