/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the pending task,
 * fills the outer's track-info fields and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151787$17 implements TrackInfoCallback {
  final Audio151787 outer;
  final AudioItem item;

  Audio151787$17(Audio151787 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty and the item's
    // own title and description shown.
    if (null != trackInfo) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // The shoutcast text is always cleared; showingTrackInfo is set before showDialog(2).
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackInfo = null;
    this.outer.showDialog(2);
  }
}
