package com.quaviren.rezpectordev;

final class Audio480094Closure16
	implements TrackInfoFetcher.LoadCallback
{

	Audio480094Closure16(Audio480094 audio480094, AudioItem audioitem)
	{
		owner = audio480094;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo2)
	{
		Audio480094.access$3300(owner, item, trackinfo2);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch(code)
		{
		case -2:
		case 0:
		case 1:
		default:
			return;

		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	final AudioItem item;
	final Audio480094 owner;
}
