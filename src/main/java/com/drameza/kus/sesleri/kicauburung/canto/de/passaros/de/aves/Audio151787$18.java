/*
 * Fallback that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * leaving the looked-up fields empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151787$18 implements Runnable {
  final Audio151787 outer;
  final AudioItem item;

  Audio151787$18(Audio151787 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    // This matches the null-trackInfo case of Audio151787$17, except that gettingTrackInfo is
    // cleared before the fields are filled.
    this.outer.gettingTrackInfo = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0 and showingTrackInfo is set before showDialog(2), as in the
    // callback path.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
