/*
 * Takes a track-info lookup result for one AudioItem and fills the owner's track-info fields
 * before showing dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoLoadListener implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        // Both the loader reference and the pending item are cleared, since this lookup is
        // complete.
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll position resets to 0 so each new track shows its info from the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    TrackInfoLoadListener(Audio151791 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    final Audio151791 owner;
    final AudioItem item;
}
