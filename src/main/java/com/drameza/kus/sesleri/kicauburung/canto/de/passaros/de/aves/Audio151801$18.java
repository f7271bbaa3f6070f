/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description;
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151801$18 implements Runnable {
    final Audio151801 owner;
    final AudioItem item;

    Audio151801$18(Audio151801 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio151801.access$5300(owner);
        Audio151801.access$5500(owner);

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio151801.access$5100(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
