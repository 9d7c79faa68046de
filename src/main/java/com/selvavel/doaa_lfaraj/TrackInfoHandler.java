/*
 * Callback that receives a track info result, fills the activity's track info fields from it and
 * shows dialog 2. The title and description always come from the item. A null result blanks
 * artist, album and year, and the shoutcast field is always blanked.
 */
package com.selvavel.doaa_lfaraj;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio39911 activity;
    final AudioItem item;
    
    TrackInfoHandler( final Audio39911 activity, AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfoResult result ) {
        this.activity.removeDialog( 3 );
        this.activity.clearTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // Guards against a null result, which would otherwise throw when its fields are read.
        if( result != null ) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog( 2 );
    }

}
