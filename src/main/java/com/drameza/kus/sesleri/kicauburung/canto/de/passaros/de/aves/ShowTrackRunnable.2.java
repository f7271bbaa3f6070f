package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackRunnable implements Runnable {

    final Audio151781 audio;

    ShowTrackRunnable(Audio151781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeMetaDataProgressBar();
        // Unlike ShowTrackInfoCallback, the notification is shown before the track fields change.
        audio.showNotification();

        audio.trackFilename = item.trackFilename;
        // There is no metadata on this path, so all text fields are blank.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackTitle = "";
        audio.trackSubtitle = "";

        audio.trackDescription = item.description;

        audio.startPlaying();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
