/*
 * Resets the owner's track-info state and shows the item's title and description, with the other
 * fields blank, in dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed before the track-info fields are cleared and rewritten.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.hideTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // The flag is set and the views refreshed before showDialog(2), so the dialog opens with
        // the new text.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    ShowTrackInfoRunnable(Audio151791 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    final Audio151791 owner;
    final AudioItem item;
}
