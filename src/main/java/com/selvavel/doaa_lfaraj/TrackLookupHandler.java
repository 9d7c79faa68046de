/*
 * Listener for a track lookup: a shoutcast result is passed to the activity's showTrackInfo
 * together with the item that was looked up, and errors are only recorded for two status codes.
 */
package com.selvavel.doaa_lfaraj;

final class TrackLookupHandler implements TrackLookup.Listener {
    final Audio39911 activity;
    final AudioItem item;
    
    TrackLookupHandler( Audio39911 activity, AudioItem item ) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo( ShoutcastInfo result ) {
        this.activity.showTrackInfo( this.item, result );
    }

    @Override
    public final void onError( String streamUrl, int status ) {
        // Only codes -3 and -1 keep the stream URL, in lastBadStreamUrl. All other errors are dropped
        // here.
        switch( status ) {
            case -3:
            case -1:
                this.activity.lastBadStreamUrl = streamUrl;
                break;
            default:
                break;
        }
    }

}
