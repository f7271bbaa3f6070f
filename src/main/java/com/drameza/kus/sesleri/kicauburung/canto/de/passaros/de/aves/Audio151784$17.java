/*
 * Fills the activity's track fields from a track-info lookup for one item, then closes dialog 3
 * and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151784$17
  implements TrackInfoListener
{
  final Audio151784 activity;
  final AudioItem item;

  Audio151784$17(Audio151784 paramAudio151784, AudioItem paramAudioItem)
  {
    this.activity = paramAudio151784;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio151784.access$5300(this.activity);
    // The title and description always come from the item; only artist, album and year come from
    // the lookup result.
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      // A null result blanks these fields so that values from an earlier track don't carry over
      // into the dialog.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio151784.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio151784.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
