package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151805$18 implements Runnable {

    final Audio151805 owner;
    final AudioItem item;

    Audio151805$18(Audio151805 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are filled before prepareTrackInfo reads them.
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
