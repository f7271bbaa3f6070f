/*
 * Shows track info for one item without any lookup data: it keeps the item's title and
 * description, blanks artist, album, year and shoutcast, and then opens dialog 2 after closing
 * dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151784$18
  implements Runnable
{
  final Audio151784 activity;
  final AudioItem item;

  Audio151784$18(Audio151784 paramAudio151784, AudioItem paramAudioItem)
  {
    this.activity = paramAudio151784;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio151784.access$5300(this.activity);
    // Unlike the lookup listener, this calls access$5500 before the fields are filled, not after.
    Audio151784.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio151784.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
