/*
 * Runnable that, when the track info lookup errors, removes dialog 3, clears the pending request
 * and shows dialog 2 with only the item's title and description. The artist, album, year and
 * shoutcast fields are blanked first.
 */
package com.selvavel.doaa_lfaraj;

final class TrackInfoErrorTask implements Runnable {
    final Audio39911 activity;
    final AudioItem item;
    
    TrackInfoErrorTask( final Audio39911 activity, AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog( 3 );
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog( 2 );
    }
    
}
