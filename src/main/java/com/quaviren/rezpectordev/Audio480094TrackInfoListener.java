/*
 * Listener that closes dialog 3, clears the owner's pending lookup and copies the item's title and
 * description, plus any received artist, album and year, into the owner's track-info fields. It
 * then resets scrolling and shows dialog 2.
 */
package com.quaviren.rezpectordev;

final class Audio480094TrackInfoListener
	implements InfoListener
{

	Audio480094TrackInfoListener(Audio480094 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, so values from a previously shown
		// track never carry over.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTask = null;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio480094 owner;
}
