/*
 * Track-info callback that closes dialog 3, clears the owner's pending task, fills the owner's
 * track fields from the item and the returned info, then shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151801$17 implements TrackInfoCallback {
    final Audio151801 owner;
    final AudioItem item;

    Audio151801$17(Audio151801 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackTitle = item.title;
        // With null info, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
