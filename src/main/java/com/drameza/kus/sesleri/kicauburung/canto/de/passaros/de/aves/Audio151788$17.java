/*
 * Track-info callback for one item: it removes dialog 3, copies title, artist and album into the
 * activity, using empty strings when info is null, clears infoExtra, marks the info dialog pending
 * and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151788$17 implements TrackInfoCallback {
   final AudioItem item;
   final Audio151788 activity;

   Audio151788$17(Audio151788 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio151788.access$5300(this.activity);
      this.activity.infoItemName = this.item.name;
      if(info != null) {
         this.activity.infoTitle = info.title;
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
      } else {
         this.activity.infoTitle = "";
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
      }

      this.activity.infoExtra = "";
      this.activity.infoItemPath = this.item.path;
      Audio151788.access$5100(this.activity);
      this.activity.infoDialogPending = true;
      // Here access$5500 runs after the fields are filled.
      Audio151788.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
