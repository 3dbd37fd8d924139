/*
 * Runnable that dismisses dialog 3 on the owner activity and shows a long toast saying the track
 * info could not be obtained.
 */
package com.quaviren.rezpectordev;

import android.widget.Toast;

final class Audio480094TrackInfoError
	implements Runnable
{

	Audio480094TrackInfoError(Audio480094 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio480094 owner;
}
