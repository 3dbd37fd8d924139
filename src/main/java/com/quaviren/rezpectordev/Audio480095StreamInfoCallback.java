/*
 * Track-info fetch callback. A loaded result is passed with the item to owner.showTrackInfo; an
 * error records the URI as the owner's last bad stream only for codes -3 and -1.
 */
package com.quaviren.rezpectordev;

final class Audio480095StreamInfoCallback
	implements TrackInfoFetcher.LoadCallback
{

	Audio480095StreamInfoCallback(Audio480094 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Codes -2, 0 and 1, and any code not listed, return without changing the owner.
		switch(code)
		{
		case -2:
		case 0:
		case 1:
		default:
			return;

		case -3:
		case -1:
			owner.lastBadStreamUri = uri;
			break;
		}
	}

	final AudioItem item;
	final Audio480094 owner;
}
