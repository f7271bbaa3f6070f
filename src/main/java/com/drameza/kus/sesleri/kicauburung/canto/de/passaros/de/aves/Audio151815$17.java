package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151815$17
  implements TrackInfoCallback
{
  final Audio151815 this$0;
  final AudioItem val$item;

  Audio151815$17(Audio151815 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  /**
   * A null trackInfo leaves author, source and description empty, and notes always start empty.
   * resetTrackInfo runs after populateTrackInfo, just before dialog 2 is shown.
   */
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio151815.stopTrackInfoLookup(this.this$0);
    this.this$0.infoTitle = this.val$item.title;

    if (trackInfo != null) {
      this.this$0.infoAuthor = trackInfo.author;
      this.this$0.infoSource = trackInfo.source;
      this.this$0.infoDescription = trackInfo.description;
    }
    else {
      this.this$0.infoAuthor = "";
      this.this$0.infoSource = "";
      this.this$0.infoDescription = "";
    }

    this.this$0.infoNotes = "";
    this.this$0.infoFile = this.val$item.file;
    Audio151815.populateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;

    Audio151815.resetTrackInfo(this.this$0);
    this.this$0.showDialog(2);
  }
}
