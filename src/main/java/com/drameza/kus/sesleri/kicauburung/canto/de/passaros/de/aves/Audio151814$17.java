/*
 * Fills the outer screen's info fields when track info arrives for one captured audio item, then
 * shows dialog 2. It first removes dialog 3 and takes the title and path from the item; name,
 * description and source come from the TrackInfo, and infoExtra is always cleared.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151814$17
  implements TrackInfoCallback
{
  final Audio151814 outer;
  final AudioItem audioItem;

  Audio151814$17(Audio151814 paramAudio151814, AudioItem paramAudioItem)
  {
    this.outer = paramAudio151814;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audio151814.access$5300(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    // A null result still opens the dialog, with empty name, description and source.
    if (null != paramTrackInfo)
    {
      this.outer.infoName = paramTrackInfo.name;
      this.outer.infoDescription = paramTrackInfo.description;
      this.outer.infoSource = paramTrackInfo.source;
    }
    else
    {
      this.outer.infoName = "";
      this.outer.infoDescription = "";
      this.outer.infoSource = "";
    }
    this.outer.infoExtra = "";
    this.outer.infoPath = this.audioItem.path;
    Audio151814.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio151814.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
