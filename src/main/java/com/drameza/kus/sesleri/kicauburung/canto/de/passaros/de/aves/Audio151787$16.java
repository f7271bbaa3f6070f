/*
 * Forwards metadata fetched for one audio item to the outer activity's showTrackInfo, and keeps
 * error messages only for error codes -1 and -3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151787$16 implements StreamInfoTask.DownloadListener {
  final Audio151787 outer;
  final AudioItem item;

  Audio151787$16(Audio151787 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.outer.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Codes other than -1 and -3 return without storing the message.
    switch (code) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    this.outer.lastBad7Html = message;
  }
}
