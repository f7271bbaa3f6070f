package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151797$17
implements TrackInfoCallback {
    final Audio151797 activity;
    final AudioItem audioItem;

    Audio151797$17(Audio151797 audio151797, AudioItem audioItem) {
        this.activity = audio151797;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens the details
     * dialog, with title, artist and album set to empty strings.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio151797.access$5300(this.activity);
        this.activity.detailUrl = this.audioItem.url;
        if (trackInfo != null) {
            this.activity.detailTitle = trackInfo.title;
            this.activity.detailArtist = trackInfo.artist;
            this.activity.detailAlbum = trackInfo.album;
        } else {
            this.activity.detailTitle = "";
            this.activity.detailArtist = "";
            this.activity.detailAlbum = "";
        }
        this.activity.detailComment = "";
        this.activity.detailItemTitle = this.audioItem.title;
        Audio151797.access$5100(this.activity);
        this.activity.detailsDialogRequested = true;
        Audio151797.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
