/*
 * Task that opens dialog 2 for an item with no fetched details, showing the item's title and
 * description and leaving every other trackInfo field blank.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151804$18 implements Runnable {
  Audio151804$18(final Audio151804 audio151804, final AudioItem audioItem) {
    super();
    outer = audio151804;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio151804.access$5300(outer);
    Audio151804.access$5500(outer);
    outer.trackInfoTitle = audioItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    Audio151804.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio151804 outer;
  final AudioItem audioItem;
}
