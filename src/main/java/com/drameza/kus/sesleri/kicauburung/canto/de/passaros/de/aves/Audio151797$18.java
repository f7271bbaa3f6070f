/*
 * A Runnable that removes dialog 3, resets the activity's detail fields for one audio item and
 * requests dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151797$18
implements Runnable {
    final Audio151797 activity;
    final AudioItem audioItem;

    Audio151797$18(Audio151797 audio151797, AudioItem audioItem) {
        this.activity = audio151797;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio151797.access$5300(this.activity);
        Audio151797.access$5500(this.activity);
        // Only the URL and the item title come from the audio item; the other detail fields start
        // empty.
        this.activity.detailUrl = this.audioItem.url;
        this.activity.detailTitle = "";
        this.activity.detailArtist = "";
        this.activity.detailAlbum = "";
        this.activity.detailComment = "";
        this.activity.detailItemTitle = this.audioItem.title;
        Audio151797.access$5100(this.activity);
        // The request flag is set before showDialog(2) is called.
        this.activity.detailsDialogRequested = true;
        this.activity.showDialog(2);
    }
}
