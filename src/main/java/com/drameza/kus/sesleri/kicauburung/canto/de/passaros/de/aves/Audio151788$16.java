package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151788$16 implements StreamInfoTask.DownloadListener {
   final AudioItem item;
   final Audio151788 activity;

   Audio151788$16(Audio151788 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Codes -3 and -1 store the message on the activity as lastBadSource. Every other code is
    * ignored.
    */
   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadSource = message;
      default:
      }
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.showTrackInfoFor(this.item, metadata);
   }
}
