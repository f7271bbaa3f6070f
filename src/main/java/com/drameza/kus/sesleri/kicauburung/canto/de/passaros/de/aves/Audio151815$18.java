package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151815$18 implements Runnable {
  final Audio151815 this$0;
  final AudioItem val$item;

  Audio151815$18(Audio151815 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Shows only the title and description, with every other field empty. Unlike the lookup
   * callback, pendingTrack is cleared before the fields are filled.
   */
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingTrack = null;

    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
