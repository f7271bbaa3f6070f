/*
 * Listener for a track's stream lookup: metadata goes to the activity with the item captured at
 * construction, and for result codes -3 and -1 the returned HTML is kept on the activity.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151815$16
  implements StreamInfoTask.DownloadListener
{
  final Audio151815 this$0;
  final AudioItem val$item;

  Audio151815$16(Audio151815 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  public final void onMetadata(TrackMetadata metadata)
  {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }

  public final void onError(String html, int resultCode)
  {
    if ((resultCode == -3) || (resultCode == -1))
      this.this$0.lastBadHtml = html;
  }
}
