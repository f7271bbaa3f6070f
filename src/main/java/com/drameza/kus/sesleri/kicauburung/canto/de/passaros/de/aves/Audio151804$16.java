/*
 * Listener that passes downloaded track metadata to the owning Audio151804 for display and records
 * some error messages there.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151804$16 implements StreamInfoTask.DownloadListener {
  Audio151804$16(final Audio151804 audio151804, final AudioItem audioItem) {
    super();
    outer = audio151804;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadata(final TrackMetadata trackMetadata) {
    outer.showTrackInfo(audioItem, trackMetadata);
  }

  @Override
  public final void onError(final String s, final int i) {
    // Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
    switch(i) {
      case -3: 
      case -1: 
        outer.lastBadHtml = s;
        return;
    }
  }

  final Audio151804 outer;
  final AudioItem audioItem;
}
