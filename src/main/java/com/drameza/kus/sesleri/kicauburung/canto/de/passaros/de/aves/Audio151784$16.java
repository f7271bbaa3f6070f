/*
 * Forwards the callbacks of a stream-info download for one audio item to the activity that created
 * this listener.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151784$16
  implements StreamInfoTask.DownloadListener
{
  final Audio151784 activity;
  final AudioItem item;

  Audio151784$16(Audio151784 paramAudio151784, AudioItem paramAudioItem)
  {
    this.activity = paramAudio151784;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml; any other code is dropped silently.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
