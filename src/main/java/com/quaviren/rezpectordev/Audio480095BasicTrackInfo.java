/*
 * Runnable that closes dialog 3 on the owner, clears its pending lookup state, sets the owner's
 * track-info title and description from the item, blanks the other fields, resets scrolling and
 * shows dialog 2.
 */
package com.quaviren.rezpectordev;

final class Audio480095BasicTrackInfo
	implements Runnable
{

	Audio480095BasicTrackInfo(Audio480094 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.gettingTrackInfo = null;
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio480094 owner;
}
