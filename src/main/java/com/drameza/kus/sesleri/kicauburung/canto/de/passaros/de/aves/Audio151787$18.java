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
    Audio151787.access$5300(this.outer);
    // This matches the null-trackInfo case of Audio151787$17, except that access$5500 runs before
    // the fields are filled.
    Audio151787.access$5500(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    Audio151787.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
