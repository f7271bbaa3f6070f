package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Audio151781 audio;

    ShowTrackInfoCallback(Audio151781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.removeMetaDataProgressBar();

        audio.trackFilename = item.trackFilename;
        // Without track info the fields are cleared, so no text from an earlier track stays
        // visible.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackTitle = trackInfo.title;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackTitle = "";
        }
        audio.trackSubtitle = "";

        audio.trackDescription = item.description;

        // The fields are set first, so they already hold this track when playback and dialog 2
        // start.
        audio.startPlaying();
        audio.trackInfoShown = true;

        audio.showNotification();
        audio.showDialog(2);
    }
}
