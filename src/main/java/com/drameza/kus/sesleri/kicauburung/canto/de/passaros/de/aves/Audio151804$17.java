/*
 * Callback that, when track information arrives for an item, closes dialog 3, clears the pending
 * task and item, fills the owner's trackInfo fields and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151804$17 implements TrackInfoCallback {
  Audio151804$17(final Audio151804 audio151804, final AudioItem audioItem) {
    super();
    outer = audio151804;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.trackInfoTitle = audioItem.title;
    // A null result still shows the dialog, with artist, album and year left blank; the title and
    // description always come from the item.
    if(trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
  }

  final Audio151804 outer;
  final AudioItem audioItem;
}
