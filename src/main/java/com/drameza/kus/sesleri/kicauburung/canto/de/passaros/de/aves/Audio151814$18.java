/*
 * Shows dialog 2 for one captured audio item with no track details. After removing dialog 3, it
 * takes the title and path from the item and blanks the name, description, source and extra
 * fields. Unlike the TrackInfo callback, access$5500 runs here before the fields are set rather
 * than after.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151814$18
  implements Runnable
{
  final Audio151814 outer;
  final AudioItem audioItem;

  Audio151814$18(Audio151814 paramAudio151814, AudioItem paramAudioItem)
  {
    this.outer = paramAudio151814;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio151814.access$5300(this.outer);
    Audio151814.access$5500(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoName = "";
    this.outer.infoDescription = "";
    this.outer.infoSource = "";
    this.outer.infoExtra = "";
    this.outer.infoPath = this.audioItem.path;
    Audio151814.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
