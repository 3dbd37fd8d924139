package com.quaviren.rezpectordev;

import android.widget.Toast;

final class Audio480095Closure19
	implements Runnable
{

	Audio480095Closure19(Audio480094 audio480095)
	{
		owner = audio480095;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio480094 owner;
}
