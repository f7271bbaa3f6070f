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
   * A null trackInfo leaves artist, album and year empty; the shoutcast text always starts empty.
   * pendingTrack is cleared after the scroll reset, just before dialog 2 is shown.
   */
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;

    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;

    this.this$0.pendingTrack = null;
    this.this$0.showDialog(2);
  }
}
