package com.quaviren.rezpectordev;

final class Audio480095Closure17
	implements InfoListener
{

	Audio480095Closure17(Audio480094 audio480095, AudioItem audioitem)
	{
		owner = audio480095;
		item = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio480094.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio480094.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio480094.access$5500(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio480094 owner;
}
