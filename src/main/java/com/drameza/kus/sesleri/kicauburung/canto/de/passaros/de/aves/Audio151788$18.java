/*
 * Runnable that fills the activity's info fields like the null-info case of the track-info
 * callback: item name and path set, other fields empty, dialog marked pending, then dialog 2
 * shown.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151788$18 implements Runnable {
   final AudioItem item;
   final Audio151788 activity;

   Audio151788$18(Audio151788 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio151788.access$5300(this.activity);
      // Unlike the callback, access$5500 runs here before the fields are set.
      Audio151788.access$5500(this.activity);
      this.activity.infoItemName = this.item.name;
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoExtra = "";
      this.activity.infoItemPath = this.item.path;
      Audio151788.access$5100(this.activity);
      this.activity.infoDialogPending = true;
      this.activity.showDialog(2);
   }
}
