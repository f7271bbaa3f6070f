package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151787$17 implements TrackInfoListener {
  final Audio151787 outer;
  final AudioItem item;

  Audio151787$17(Audio151787 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audio151787.access$5300(this.outer);
    this.outer.trackTitle = this.item.title;
    // A null trackInfo still shows the dialog. Artist, album and year are blanked so an earlier
    // track's values never appear.
    if (null != trackInfo) {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    } else {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    } 
    // The comment is always cleared; trackInfoShown is set before showDialog(2).
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    Audio151787.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    Audio151787.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
