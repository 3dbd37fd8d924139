/*
 * IntentService that runs playlist jobs one at a time on its worker thread. LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist from string-array resources and can save it
 * afterwards, and SAVE writes the current playlist out. Each step writes a PlaylistStatus both to
 * a field and to shared preferences, so the static readStatus helpers can report progress to other
 * components. Results go out as local broadcasts carrying filename, playlist id or status extras,
 * and the loaded or expanded playlist is kept in a static field. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, while a job may still be running.
 */
package com.quaviren.rezpectordev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480094_PlaylistManager extends IntentService
{

	/**
	 * The name passed to super names the worker thread; status stays UNKNOWN until the first job
	 * writes one.
	 */
	public Audio480094_PlaylistManager()
	{
		super("Audio480094_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age, whereas a LOAD intent without this
	 * extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.LOAD", null, context, Audio480094_PlaylistManager.class);
		intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading finished uncancelled, unfailed and fresh enough.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, for a cancelled
	 * or failed loader, the caller's LOADING left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// The clock is read before loading, so age is measured from when the request
				// began, not after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// a non-positive maximum age accepts a playlist of any age
					long age = now - loader.timestampMillis;
					// Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
					// 172800000, which exceeds the maximum, so the result is STALE. A timestamp in
					// the future gives a negative age and is also stale.
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					// Status becomes FRESH and AudioService is told before the caller broadcasts
					// the result.
					playlist = loader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two exception paths reach here; every normal path has already returned.
			updateStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by updateStatus, so any component with a context can poll it
	 * without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.quaviren.rezpectordev.Audio480094.PlaylistManager", MODE_PRIVATE);
		// An absent key leaves UNKNOWN; a present value must be a PlaylistStatus name, as
		// updateStatus writes it.
		if(preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Action and broadcast strings in this class share this prefix; the extras use a different one
	 * without the Audio480094 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.quaviren.rezpectordev.Audio480094.PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that EXPAND and SAVE read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				// On success, listeners get PLAYLIST_SAVED with the filename.
				Intent intent = new Intent();
				intent.setAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status used by broadcastError and the persisted copy read by the static
	 * helpers in step.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.quaviren.rezpectordev.Audio480094.PlaylistManager", MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value as soon
				// as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field tells receivers which failure occurred; filename and id are
		// added only when non-null.
		intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as busy for this check and for both checks below.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts depend on this manager, so they are only sent from jobs, which run after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is flagged cancelled only while reading or parsing and not during a save, so a
		// save in progress is not marked cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if(expander != null && (expander.isExpanding() || expander.isBuilding()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent there is no action to dispatch.
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is written before validation, so pollers see it until an outcome replaces
			// it.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loaded = loadPlaylist(filename, maxAge);
			// Cancellation can arrive as the flag or as state set on the loader or expander from
			// onStartCommand. An expander left from an earlier EXPAND in this service instance
			// also counts.
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Without cancellation, null means stale, not found, an I/O error or a failed load;
			// the status extra lets receivers tell them apart.
			if(loaded == null)
			{
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoaded);
				return;
			}
			if(loaded != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before broadcasting, so receivers calling
				// getCurrentPlaylist see the new one.
				currentPlaylist = loaded;
				loadedIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
			return;
		}
		if("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.EXPAND".equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already set by a prior LOAD or setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if(playlist == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a filename that is not empty; a null filename passes
			// this test and then fails inside savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quaviren.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			if(!cancelled)
			{
				if(playlist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Playlist-level metadata is copied onto the expander before tracks
							// are added, so the built playlist keeps it.
							expander.baseUrl = playlist.baseUrl;
							expander.author = playlist.author;
							expander.coverUrl = playlist.coverUrl;
							expander.genre = playlist.genre;
							// The four arrays are passed in order as files, titles, descriptions
							// and track types.
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			// Checked after building because a CANCEL can flag the expander while it runs.
			if(expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the source playlist; the static field is switched to the
				// expanded one just after.
				AudioService.onPlaylistExpanded(playlist);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				expandedIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				broadcastManager.sendBroadcast(expandedIntent);
				if(saveAfterExpanding)
					savePlaylist(expanded, filename);
			} else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.SAVE".equals(action))
		{
			// SAVING is written here and again inside savePlaylist; the static current playlist is
			// what gets saved.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME"));
			return;
		}
		// cancelling is handled in onStartCommand
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker thread,
		// which is how a running job learns of the cancel.
		if(intent != null && "com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag is never reset, so later LOAD and EXPAND jobs in this service instance
			// report cancelled.
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, which has no
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
}
