package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151788$16 implements StreamInfoTask.AudioDialogListener {
   final AudioItem item;
   final Audio151788 activity;

   Audio151788$16(Audio151788 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Codes -3 and -1 store the message on the activity as streamMessage. Every other code is
    * ignored.
    */
   @Override
   public final void onMessage(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.streamMessage = message;
      default:
      }
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      Audio151788.access$3300(this.activity, this.item, metadata);
   }
}
