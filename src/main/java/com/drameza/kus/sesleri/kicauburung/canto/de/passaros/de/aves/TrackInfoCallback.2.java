package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoCallback implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearDialogText();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTrackInfoShouter();
        audio.showingTrackInfo = true;
        // The dialog is set up only after every field is assigned.
        audio.setupTrackInfoDialog();
        audio.showDialog(2);
    }

    TrackInfoCallback(Audio151782 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    final Audio151782 audio;
    final AudioItem item;
}
