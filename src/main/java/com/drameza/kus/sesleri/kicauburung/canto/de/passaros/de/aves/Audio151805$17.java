/*
 * Receives a track info result for one item, closes dialog 3, clears the pending task and fills
 * the owner's track info fields before opening dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151805$17 implements TrackInfoCallback {

    final Audio151805 owner;
    final AudioItem item;

    Audio151805$17(Audio151805 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with the item's title and description and
            // blank artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields must be set before showingTrackInfo, and showingTrackInfo before
        // showDialog(2).
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
    }
}
