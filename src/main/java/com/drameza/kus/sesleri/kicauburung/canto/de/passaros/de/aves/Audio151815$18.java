package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151815$18 implements Runnable {
  final Audio151815 this$0;
  final AudioItem val$item;

  Audio151815$18(Audio151815 activity, AudioItem item) {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * Shows only the title and file, with every other field empty. Unlike the lookup callback,
   * resetTrackInfo runs before the fields are filled.
   */
  public final void run() {
    this.this$0.removeDialog(3);
    Audio151815.stopTrackInfoLookup(this.this$0);
    Audio151815.resetTrackInfo(this.this$0);

    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoAuthor = "";
    this.this$0.infoSource = "";
    this.this$0.infoDescription = "";
    this.this$0.infoNotes = "";
    this.this$0.infoFile = this.val$item.file;
    Audio151815.populateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
