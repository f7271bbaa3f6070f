/*
 * Fills the track-info fields of Audio151799 from the item's title and path, and clears artist,
 * album, genre and comment. It then replaces dialog 3 with dialog 2, setting trackInfoReady just
 * before showing it.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackInfoTask
	implements Runnable
{
	
	final AudioItem item;
	final Audio151799 outer;
	
	ShowTrackInfoTask(Audio151799 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.loadProgress();
		this.outer.dismissOpenTrackInfoLoadingDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoGenre = "";
		this.outer.trackInfoComment = "";
		this.outer.trackInfoPath = this.item.path;
		this.outer.updateTrackInfoDialog();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);									
	}

}
