/*
 * Runnable that replaces the screen's progress dialog with a track-info dialog showing just the
 * item's title and description.
 */
package com.selvavel.doaa_lfaraj;

final class Audio197842_TrackInfoErrorTask
    implements Runnable
{

    Audio197842_TrackInfoErrorTask(Audio197842 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's title and description. Every looked-up field is cleared
     * so nothing is carried over from an earlier track.
     */
    @Override
    public final void run()
    {
        // The progress dialog is removed first, so it never stays open beneath the info dialog.
        owner.removeDialog(Audio197842.DIALOG_GET_TRACK_INFO);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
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
