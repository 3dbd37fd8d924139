package com.quaviren.rezpectordev;

final class Audio480095Closure18
	implements Runnable
{

	Audio480095Closure18(Audio480094 audio480095, AudioItem audioitem)
	{
		owner = audio480095;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio480094.access$5300(owner);
		Audio480094.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio480094.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio480094 owner;
}
