/*
 * Receives the result of a stream info download for one audio item, bound when built to the outer
 * screen and that item. Metadata goes straight to showTrackInfo for the captured item, while
 * errors can only update the outer screen's lastHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151814$16
  implements StreamInfoTask.DownloadListener
{
  final Audio151814 outer;
  final AudioItem audioItem;

  Audio151814$16(Audio151814 paramAudio151814, AudioItem paramAudioItem)
  {
    this.outer = paramAudio151814;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.outer.showTrackInfo(this.audioItem, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message in lastHtml. Other codes are ignored.
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    this.outer.lastHtml = paramString;
  }
}
