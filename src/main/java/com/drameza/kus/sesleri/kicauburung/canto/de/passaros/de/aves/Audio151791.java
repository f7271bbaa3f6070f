/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar for play, pause,
 * previous, next, shuffle, repeat, a seek bar, and time and title text, all driven by a bound
 * AudioService. onStart binds the service and registers three local broadcast receivers, and
 * onStop undoes both. refreshPlaybackState rebuilds the control bar from the service's state after
 * the service connects, after a new playlist arrives, and after state broadcasts. The playlist is
 * either built directly from resource arrays or, when it is expandable, requested from
 * Audio151791_PlaylistManager through LOAD and EXPAND intents whose results return as broadcasts.
 * Shuffle and repeat modes are kept in shared preferences and copied onto both this activity's
 * playlist and the service's. Long-tap items open track info dialogs, share text, drive cache
 * downloads, or set a track as a ringtone after permission steps that carry the request through
 * pendingRequestCode and pendingRequestArg.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
 * Audio playlist activity with a music control bar.
 */
public class Audio151791 extends AndromoActivity implements  // AndromoActivity activity base class
        View.OnClickListener, // Basic onClick handling
        PlaylistAdapter.ItemClickListener, // Allows subscribing to recyclerview taps
        PlaylistAdapter.ContextMenuListener // Allows subscribing to recyclerview long-taps
{
	/*
	 * AudioCacheServiceReceiver - receiver for AudioCacheService broadcasts; takes no action.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /*
     * CacheSyncTask - syncs the cache with the playlist.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	/*
    	 * owner - the activity reference.
    	 */
    	Audio151791    owner;
    	
    	/*
    	 * doInBackground - update the cache states in the background.
    	 */
        @Override
        protected final Object doInBackground(Object[] params)
        {
        	// Becomes true as soon as any cache entry's flag or state is changed below;
        	// onPostExecute redraws the list only when it is true, so a pass that changes nothing
        	// causes no redraw.
        	boolean retval = false;

        	// Without both a playlist and a cache service nothing is examined and false is
        	// returned; the null check on the cache service further down is always true inside
        	// this block.
        	if ((owner.playlist != null) && (owner.audioCacheService != null))
		    {
        		boolean isPlaylistPlaying;
        		boolean isCaching;
        		
        		/*
        		 * Determine if caching and playlist queueing are enabled.
        		 */
        		isCaching = CacheSettings.isCacheEnabled();
        		// Despite its name, this holds the auto-download setting, not a playback state; it
        		// decides further down whether QUEUED entries start downloading.
        		isPlaylistPlaying = CacheSettings.isAutoDownloadEnabled();
        		
	        	// With the audio service present, the loop also reconciles PLAYING, STREAMING and
	        	// PAUSED states with what the service is doing; the else branch further down only
	        	// repairs the downloaded flags and DOWNLOADED states.
	        	if (owner.audioService != null)
	        	{
		        		AudioItem item;
		        		AudioItem activeItem;
		        		boolean activePlaylist;
		        		String url;
		        		boolean isActiveItem;

		        		/*
		        		 * Get the currently active item, if the playlists match.
		        		 */
		        		activePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
		        		// When the service holds another playlist, a placeholder from
		        		// AudioItem.empty() stands in, and activePlaylist stays false, which alone
		        		// keeps the active-item update at the end of the loop from running.
		        		if (activePlaylist)
		        			activeItem = owner.audioService.getCurrentItem();
		        		else
		        			activeItem = AudioItem.empty();
		        		
		        		// The size is read once before the loop starts; a cancelled task leaves at
		        		// the start of an iteration, and a null item is skipped rather than
		        		// stopping the pass.
		        		for (int i = 0, end = owner.playlist.size(); i < end; i++)
		        		{
		        			/*
		        			 * If this thread is cancelled, quit.
		        			 */
		        			if (this.isCancelled())
		        				break;
		        			
		        			item = owner.playlist.getItem(i);
		        			if (item == null)
		        				continue;
		        			
		        			/*
		        			 * Determine if this is the active media item.
		        			 */
		        			url = item.uri;
		        			// isActiveItem is used only together with activePlaylist, so a match
		        			// against the placeholder item has no effect on its own.
		        			isActiveItem = item.isSameAs(activeItem);

		        			/*
		        			 * Check the item for cached status.
		        			 */
		        			if (owner.audioCacheService.hasEntry(url))
		        			{
			            		CacheItem cacheItem;
			            		CacheItem.CacheState state;
			            		
	        					// getItem is reached only after hasEntry reported an entry for
	        					// this url, and its result is used without a null check.
	        					cacheItem = owner.audioCacheService.getItem(url);
	        					// Two cases are repaired: an entry marked downloaded, and an entry
	        					// not marked downloaded whose state is still DOWNLOADED; both test
	        					// for the file on disk in the same way.
	        					if (cacheItem.downloaded)
	        					{
	        						boolean reload;
	        						
	        						/*
	        						 * Determine if the cached file exists.
	        						 */
	        						reload = false;
	        						// The file counts as present only if caching is enabled, a
	        						// non-empty file name is recorded, and that file exists under
	        						// getFilePath. Example: with caching off, an entry with
	        						// downloaded true gets reload false and is cleared at the next
	        						// step, setting retval.
	        						if (isCaching)
	        							if (owner.audioCacheService != null)
	        								if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
	        									if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())
		        									reload = true;

	        						// A missing file clears the downloaded flag so the row stops
	        						// showing the track as cached.
	        						if (!reload)
	        						{
	        							owner.audioCacheService.setDownloaded(url, false);
	        							retval = true;
	        						}
	        					}
	        					else
	        					{
		        					/*
			        				 * Update the item state.
			        				 */
			        				if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        				{
			        					boolean reload;
			        					
			        					/*
			        					 * Determine if the cached file exists.
			        					 */
			        					reload = false;
			        					if (isCaching)
			        						if (owner.audioCacheService != null)
			        							if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
			        								if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())
				        								reload = true;

			        					// A present file restores the downloaded flag; a missing
			        					// one resets the state to NONE. Either branch sets retval,
			        					// so the list is redrawn even when the flag was already
			        					// correct.
			        					if (reload)
			        					{
			        						/*
			        						 * If the file is on disc, retain it.
			        						 */
			        						owner.audioCacheService.setDownloaded(url, true);
			        					}
			        					else
				        					owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
			        					
		        						retval = true;
			        				}
	        					}
	        					
	        					/*
		        				 * If we're queueing, get the next file in the queue.
		        				 */
		        				state = cacheItem.state;
		        				// Queued entries start downloading only with auto download on, and
		        				// only for cacheable items that are not live streams; starting a
		        				// download does not set retval.
		        				if (isPlaylistPlaying && (state == CacheItem.CacheState.QUEUED))
		        				{
		        					if (item.isCacheable() && !item.type.isLiveStream())
		        						owner.audioCacheService.download(item.uri);
		        				}
		        				else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!activePlaylist || !isActiveItem))
		        				{
		        					/*
		        					 * If the current item isn't the active item of the active playlist,
		        					 * clear its state to Stopped.
		        					 */
		        					owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
		        					// Example: a track left in PLAYING after the service moved on
		        					// to another track, or to another playlist, is set to STOPPED
		        					// here.
		        					retval = true;
		        				}
	        				}
	        				
	        				// This runs for the active item whether or not it has a cache entry:
	        				// playing and streaming gives STREAMING, playing otherwise gives
	        				// PLAYING, paused gives PAUSED, and any other service state leaves the
	        				// entry untouched.
	        				if (activePlaylist && isActiveItem)
	        				{
	        					/*
	        					 * If this item is the current item, update its status.
	        					 */
	        					if (owner.audioService.isPlaying())
	        					{
	        						if (owner.audioService.isStreaming())
		        						owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
	        						else
		        						owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
			        				retval = true;
	        					}
	        					else if (owner.audioService.isPaused())
	        					{
	        						owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
			        				retval = true;
	        					}
	        				}		        					
		        		}
	        	}
	    		else
	    		{
	        		// Without the audio service, no PLAYING, STREAMING, PAUSED or QUEUED state is
	        		// touched; only the downloaded flag and the DOWNLOADED state are checked
	        		// against the disk.
	        		AudioItem item;
	        		String url;
	
	        		/*
		        	 * Not connected to the AudioService, so only the retained and downloaded
		        	 * states are updated.
		        	 */
	        		for (int i = 0, end = owner.playlist.size(); i < end; i++)
	        		{
            			/*
            			 * If this thread is cancelled, quit.
            			 */
            			if (this.isCancelled())
            				break;
            		
            			item = owner.playlist.getItem(i);
            			if (item == null)
            				continue;
            		
	        			url = item.uri;
	        			
	        			/*
	        			 * Check the cache status for this track.
	        			 */
	        			if (owner.audioCacheService.hasEntry(url))
	        			{
		            		CacheItem cacheItem;
		            		
    						cacheItem = owner.audioCacheService.getItem(url);
    						if (cacheItem.downloaded)
    						{
    							boolean reload;
    							
    							/*
    							 * Determine if the cached file exists.
    							 */
    							reload = false;
    							if (isCaching)
    								if (owner.audioCacheService != null)
    									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
    										if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())
        										reload = true;

    							// The file is still on disk, so the entry is left as it is and the
    							// loop moves to the next track without setting retval.
    							if (reload)
    								continue;
    							
    							owner.audioCacheService.setDownloaded(url, false);
	    	        			retval = true;
    						}
    						else
    						{
			    				// Same repair as in the connected branch: a DOWNLOADED state with
			    				// its file present becomes the downloaded flag, otherwise the
			    				// state drops to NONE, and retval is set in both cases.
			    				if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			    				{
			    					boolean reload;
			    					
			    					/*
			    					 * Determine if the cached file exists.
			    					 */
			    					reload = false;
			    					if (isCaching)
			    						if (owner.audioCacheService != null)
			    							if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
			    								if (new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists())
				    								reload = true;

			    					if (reload)
			    					{
			    						/*
			    						 * If the file is on disc, retain it.
			    						 */
			    						owner.audioCacheService.setDownloaded(url, true);
			    					}
			    					else
			        					owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
	    		        				retval = true;
			    				}
    						}
	                    }
	        		}
	    		}
        	}
        	
        	// The raw AsyncTask type returns Object, so the flag is boxed here and unboxed by the
        	// cast in onPostExecute.
        	return new Boolean(retval);
        }
        
        /*
         * onCancelled - operation was cancelled.
         */
        @Override
        protected final void onCancelled()
        {
        }
        
        /*
         * onPostExecute - refresh the list if any cache state changed.
         */
    	@Override
        protected final void onPostExecute(Object result)
        {
        	Boolean retval;
        	
        	retval = (Boolean)result;
        	
        	// The redraw is skipped when the task was cancelled, when no state changed, or when
        	// there is no recycler view; notifyDataSetChanged redraws every row because the pass
        	// does not record which rows changed.
        	if (!this.isCancelled() && (retval) && (owner.recyclerView != null))
        	{
            	RecyclerView.Adapter adapter;
        		
        		adapter = owner.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();        		
        	}
    	}
    }
    
    /*
     * setShuffleMode - change shuffle mode and save it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
    	SharedPreferences prefs;
    	Playlist activePlaylist;
    	
    	/*
    	 * Assign the new mode to each playlist.
    	 */
    	if (playlist != null)
    	{
    		// This activity's playlist takes the new mode and, when switching to SHUFFLE, is
    		// reshuffled at once.
    		playlist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	
    	activePlaylist = null;
    	// The service's playlist can be a different instance from ours, or a different playlist
    	// altogether, and gets the same mode on its own.
    	if (audioService != null)
    		activePlaylist = audioService.getPlaylist();
    		
    	if (activePlaylist != null)
    	{
	    	activePlaylist.shuffleMode = newMode;
	    	// The service playlist is reshuffled only when it is not the same list as ours or
	    	// hasSameOrder reports that its order differs from ours; otherwise it is left as it
	    	// is.
	    	if (newMode == Playlist.ShuffleMode.SHUFFLE)
	    		if ((playlist == null) || !activePlaylist.hasSameOrder(playlist))
	    			activePlaylist.shuffle();
    	}
    	
    	/*
    	 * Remember the setting for next app startup.
    	 */
		updateShuffleIcon(newMode);
    	// Stored as the enum constant name under PLAYLIST_MODE, which getShuffleMode reads back
    	// with valueOf; commit writes the file before returning.
    	prefs = getAppPreferences();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor;
    		
    		editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", newMode.name());
    			editor.commit();
    		}
    	}
    	
    	// A null or empty message, as passed from the options menu, changes the mode without a
    	// toast.
    	if ((toastMessage != null) && (toastMessage.length() > 0))
    		this.showToast(toastMessage);
    }
    
    /*
     * updateShuffleIcon - update the indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
    	ImageButton shuffleButton;
    
    	// The button can be missing when the control bar stub failed to inflate, in which case
    	// only the preferences are updated.
    	shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null)
    	{
    		int newColor;
    		
			// SHUFFLE keeps whatever drawable is set and tints it with the accent color;
			// SEQUENTIAL and any other mode restore the shuffle drawable and use the dimmer icon
			// color.
			switch (newMode)
			{
			case SEQUENTIAL:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = iconColor;
				break;
				
			case SHUFFLE:
				newColor = accentColor;
				break;
				
			default:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = iconColor;
				break;
			}

			// SRC_IN paints the drawable's opaque shape in the chosen color.
			shuffleButton.setColorFilter(newColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
	}
    
    /*
     * showConfirmDialog - show a confirmation dialog, with results handled by the listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) 
    {
		AlertDialog.Builder dialogBuilder;
	    
        dialogBuilder = new AlertDialog.Builder(this);
        
        // Both buttons report to positiveListener, which tells them apart by its which argument;
        // dismissing the dialog with back or an outside tap goes to cancelListener.
        dialogBuilder.setMessage(message)
        		     .setPositiveButton(android.R.string.ok, positiveListener)
			         .setNegativeButton(android.R.string.cancel, positiveListener)
			         .setOnCancelListener(cancelListener);
        
        dialogBuilder.create().show();
    }
    
    /*
     * updatePlayPauseButtons - show play or pause button, based on state.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	boolean showPause;
    	
    	// Pause is shown only when playing is true and the service is playing this activity's
    	// playlist; a track playing from another playlist leaves Play visible here.
    	showPause = false;
    	if (playing)
    		showPause = isPlayingThisPlaylist();

    	// The buttons are looked up on first use and kept; a missing button is simply not updated.
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (showPause)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}

    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (showPause)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }
    
    /*
     * differsFromLastHtml - determine if the url differs from the last one that failed.
     */
    private boolean differsFromLastHtml(String newUrl)
    {
    	// A null url counts as not differing; while lastBadHtml is null, any non-null url differs.
    	return ((newUrl != null) && (!newUrl.equals(lastBadHtml)));
    }
    
    /*
     * SetRingtoneReceiver - listen for broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
        	}
        	else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action))
        	{
        	}
        }
    }
    
    /**
     * Together these hold one pending set-sound request, the request code 1, 2 or 3 and the track
     * index, across a dialog, a permission prompt or the settings screen; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
    /*
     * setRingtoneWithSettingsPermission - ask the user to allow writing system settings,
     * then continue setting the ringtone from onActivityResult.
     */
    private void setRingtoneWithSettingsPermission(int requestCode, int activeIndex)
    {
    	// Stored before the dialog so that onActivityResult, on return from the settings screen
    	// with request code 50, can resume with setRingtoneWithPermission.
    	pendingRequestCode = requestCode;
    	pendingRequestArg = activeIndex;

	    DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;
        String message = getString(R.string.write_settings_permission_request);
    
	    positiveListener = new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
			        switch (which)
			        {
			        case Dialog.BUTTON_POSITIVE:
			        	// Opens the system screen where this package can be allowed to change
			        	// system settings; the result comes back to onActivityResult under request
			        	// code 50.
			        	Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        	intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
			        	startActivityForResult(intent, 50);
						break;
						
					case Dialog.BUTTON_NEGATIVE:
					default:
					    // Choosing the negative button drops the pending request, the same as
					    // cancelling the dialog.
					    pendingRequestCode = -1;
					    pendingRequestArg = -1;
						break;
			        }
			    }
	        };
		
		/*
		 * Alert the user about the permissions required.
		 */
		cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					/*
					 * Cancel the dialog, and the ringtone process.
					 */
				    pendingRequestCode = -1;
				    pendingRequestArg = -1;
				}
			};
		
		this.showConfirmDialog(message, positiveListener, cancelListener);
    }
       
    /*
     * setRingtoneWithPermission - set the ringtone, but first check for external storage write permission,
     * starting the confirmation process if needed. If needed, show a confirmation dialog with results handled
     * by the listeners.
     */
    private void setRingtoneWithPermission(int requestCode, int activeIndex)
    {
    	// Stored so the rationale dialog's listener and onRequestPermissionsResult can pick up the
    	// request once the user answers.
    	pendingRequestCode = requestCode;
    	pendingRequestArg = activeIndex;

    	/*
    	 * If we don't have permission yet, make the request.
    	 */
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        // True when the user has already refused the permission, so a dialog explains it
	        // before the system prompt is shown again.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	    	    DialogInterface.OnClickListener positiveListener;
	    		DialogInterface.OnCancelListener cancelListener;
	            String message = getString(R.string.file_save_permission_request);
            
		    	// Permission has already been denied at least once, we need to show a confirmation dialog that the permission is needed.
			    positiveListener = new DialogInterface.OnClickListener()
			        {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
					        switch (which)
					        {
					        case Dialog.BUTTON_POSITIVE:
								// The pending code doubles as the permission request code, so
								// onRequestPermissionsResult maps 1, 2 or 3 back to the right
								// sound type.
								ActivityCompat.requestPermissions(Audio151791.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
					        	break;
					        	
					        case Dialog.BUTTON_NEGATIVE:
					        default:
							    pendingRequestCode = -1;
							    pendingRequestArg = -1;
								break;
					        }
					    }
			        };
				
				/*
				 * Alert the user about the permissions required.
				 */
				cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								/*
								 * Cancel the dialog, and the ringtone process.
								 */
							    pendingRequestCode = -1;
							    pendingRequestArg = -1;
							}
						};
				
				showConfirmDialog(message, positiveListener, cancelListener);
	        }
	        else
	        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	    }
	    else
	    {
	    	/*
	    	 * We do have permission, go ahead and try processing the media file.
	    	 */
	        switch (requestCode)
	        {
		        case 1:
		        	startSetRingtoneService(activeIndex, 1);
		        	break;
		        	
		        case 2:
		        	 startSetRingtoneService(activeIndex, 2);
		        	 break;
		        	
		        case 3:
		       	 	startSetRingtoneService(activeIndex, 4);
		       	 	break;
		        	
		        default:
		        	break;
	        }
	        
	    	// Nothing waits on a permission answer in this branch, so the pending request is
	    	// cleared right away.
	    	pendingRequestCode = -1;
	    	pendingRequestArg = -1;
	    }
    }
    
    /*
     * showToast - show a message, creating the Toast as needed.
     */
    private void showToast(String message)
    {
    	// Null or empty messages are ignored; a single Toast is created on first use and reused,
    	// with its text replaced for each message.
    	if ((message != null) && (message.length() > 0))
    	{
    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (toast != null)
    		{
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }

    /*
     * loadPlaylist - request the playlist from the playlist service.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	Intent intent;

		// An explicit intent to the playlist manager with the LOAD action; the outcome comes back
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.LOAD", null, this, Audio151791_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151791_playlist.json");
		// Callers pass either 1000*60*60*24 = 86,400,000 ms (one day) or 0.
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		/*
		 * Start the service.
		 */
		startService(intent);
    }

    /*
     * savePlaylist - ask the playlist service to save the current playlist.
     */
    private void savePlaylist()
    {
    	Intent intent;

    	/*
    	 * Create a new intent targeted at the playlist service class.
    	 */
		intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.SAVE", null, this, Audio151791_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151791_playlist.json");
		
		/*
		 * Start the service.
		 */
        Audio151791_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /*
     * updateRepeatIcon - select repeat indicator drawables and colors.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
    	ImageView repeatButton;
    
    	repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatButton != null)
    	{
    		int newColor;
    		
			// ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
			// both in the accent color; OFF and any other mode show the plain drawable in the icon
			// color.
			switch (newMode)
			{
			case ONE_TRACK:
				newColor = accentColor;
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
				
			case ALL_TRACKS:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				newColor = accentColor;
				break;
				
			default:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newColor = iconColor;
				break;
			}

			repeatButton.setColorFilter(newColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
	}
    
    /*
     * setRepeatMode - change repeat mode and save it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
    	SharedPreferences prefs;
    	
    	/*
    	 * Save the new mode to the service and the component playlist.
    	 */
    	if (audioService != null)
    	{
    		// The service's mode is set through the service itself, while shuffle is applied to
    		// the service's playlist object instead.
    		audioService.setRepeatMode(newMode);
    	}
    		
    	/*
    	 * Remember the setting for next app startup.
    	 */
    	if (this.playlist != null)
    		this.playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		
    	prefs = getAppPreferences();
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor;
    		
    		editor = prefs.edit();
    		if (editor != null)
    		{
    			// Stored by enum name under REPEAT_MODE, which getRepeatMode reads back with
    			// valueOf.
    			editor.putString("REPEAT_MODE", newMode.name());
    			editor.commit();
    		}
    	}
    	
    	if ((toastMessage != null) && (toastMessage.length() > 0))
    		this.showToast(toastMessage);
    }
    
    /*
     * getTrackLabel - build the share text for a track.
     */
    private String getTrackLabel(AudioItem item)
    {
    	String retval;
    	
    	retval = "";
    	if (item != null)
    	{
    		String title;
    		
    		// A non-empty title is extended with a parenthesised list of album, artist and the
    		// value held in year, joined by commas and skipping empties. Example: title "Robin",
    		// album "Calls", no artist, year "Dawn" gives "Robin (Calls, Dawn)".
    		title = item.title;
    		if ((title != null) && (title.length() > 0))
    		{
    			String album;
    			String artist;
    			String genre;
    			boolean hasAlbum;
    			boolean hasArtist;
    			boolean hasGenre;
    				
    			album = item.album;
    			artist = item.artist;
    			genre = item.year;
    			
    			hasAlbum = ((album != null) && (album.length() > 0));
    			hasArtist = ((artist != null) && (artist.length() > 0));
    			hasGenre = ((genre != null) && (genre.length() > 0));
    			
    			// With none of the three values set, the title stays bare, with no empty brackets.
    			if (hasAlbum || hasArtist || hasGenre)
    			{
    				title += " (";
    				if (hasAlbum)
    				{
    					title += album;
    					if (hasArtist)
    					{
    						title += ", ";
    						title += artist;
    						if (hasGenre)
    						{
    							title += ", ";
    							title += genre;
    						}
    					}
    					else if (hasGenre)
    					{
    						title += ", ";
    						title += genre;
    					}
    				}
    				else if (hasArtist)
    				{
    					title += artist;
    					if (hasGenre)
    					{
    						title += ", ";
    						title += genre;
    					}
    				}
    				else if (hasGenre)
    					title += genre;
    				title += ")";
    			}
    				
    			retval = title;
    			// For a remote item the uri is appended after a space, so the share text also
    			// points at the source.
    			if (item.isRemote())
    			{
    				if (retval.length() > 0)
    					retval += " ";
    				retval += item.uri;
    			}
    		}
    		else
    		{
    			// Without a title the uri alone is used, whether or not the item is remote; when
    			// neither is set the label stays empty.
    			String url;
    			
    			url = item.uri;
    			if ((url != null) && (url.length() > 0))
        			retval = item.uri;
    		}
    	}
    	
    	/*
    	 * Format as the share text.
    	 */
		retval = retval.length() > 0 ? getString(R.string.listening_to, retval) : "";
    
		// The result is wrapped in the listening_to string unless it is empty; a null item gives an
		// empty string.
		return retval;
    }
    
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static ActivityChecker parentChecker = new ActivityChecker();
    /**
     * The activity's own playlist; it can be replaced by the manager's instance in
     * PlaylistManagerReceiver or by the service's instance in onServiceConnected.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until onServiceConnected sets it; onStop does not clear it, only onDestroy does.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheServiceHolder;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /*
     * Track info state.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is showing; saved in the bundle so the dialog content can
     * be restored after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being loaded; saved as a parcelable so loading can restart after
     * recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Volatile because it is shared with background loading tasks; differsFromLastHtml compares
     * urls against it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not opened from a notification; it is cleared once a start
     * attempt has been made in setupTrackList or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo; used as the fallback for the app name in share
     * texts.
     */
    int fallbackTextId = -1;
    /**
     * Mirrors the text last given to the title view, even when the view is missing, and is saved
     * across recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting colors only; applyThemeColors replaces both from the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives;
     * onStop unbinds when either is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the start intent, -1 when none; it is consumed
     * once by setupTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /*
     * blinkController - used to toggle the playing indicator.
     */
    private boolean blinkVisible = false;
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick shows the current time if blinkVisible is true and hides it otherwise,
			// then flips the flag, so the time alternates on every call.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/*
	 * handler - used to post track info updates to the UI thread.
	 */
	private final Handler handler = new Handler();

	/*
	 * progressRunnable - check progress, and queue itself up to run again in 1 second.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
				    // The service reports -1 when it has no position; the bar then shows "0:00".
				    int currentPosition = audioService.getPosition();
				    if (currentPosition != -1)
				    {
				    	seekBar.setProgress(currentPosition);
				    	setCurrentTimeText(TimeFormatter.format(currentPosition));
				    }
				    else
				    {
				    	seekBar.setProgress(currentPosition);
				    	setCurrentTimeText("0:00");
				    }
				    
				    /*
				     * Reschedule this Runnable to run in another second.
				     */
				    if (audioService.isPlaying())
				    	seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
    
    /*
     * AudioServiceReceiver - listen for broadcasts from the AudioService and update UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	/*
    	 * onReceive - receive broadcast intents from the AudioService.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	// Broadcasts are dropped unless the service is playing this activity's playlist, so
        	// playback started from another playlist does not move this control bar.
        	if (!isPlayingThisPlaylist())
        		return;

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                
                // Enum.valueOf throws if the extra is missing or is not the name of a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                // A new track is being prepared: the title comes from the service, Pause is shown,
                // and the position is reset to zero.
                case Preparing:
                	if (audioService != null)
                		setTrackTitleText(audioService.getNowPlayingText());
                	updatePlayPauseButtons(true);
                	stopBlinking();
                	
		    		if (seekBar != null)
					{
			    		seekBar.setProgress(0);
					}
		    		setCurrentTimeText("0:00");
                	break;
                	
                case Playing:
                	refreshPlaybackState();
                	updatePlayPauseButtons(true);
                	stopBlinking();
                	break;
                	
                // Blinking the current time marks the paused state; the Preparing, Playing and
                // Stopped cases stop it again.
                case Paused:
                	updatePlayPauseButtons(false);
                	if (blinkController != null)
                    	blinkController.start();
                	break;
                	
                case Stopped:
                	// onStop clears the seek bar field, so it is looked up again before being
                	// reset.
                	if (seekBar == null)
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
		    		if (seekBar != null)
						seekBar.setProgress(0);
		    		setCurrentTimeText("0:00");
                	updatePlayPauseButtons(false);
                	stopBlinking();
                	// The title is blanked on stop unless it already shows the no-track text.
                	if (statusText != null)
                		if (statusText.equals(getString(R.string.no_track)) == false)
                			setTrackTitleText("");
                	break;
                	
                default:
                	break;
                }

            	// After any state change every row is redrawn so the list reflects the new state;
            	// recyclerView is used without a null check.
            	RecyclerView.Adapter adapter;
        		
        		adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();        		
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
            {
            	if (seekBar != null)
            	{
		    		int currentPosition;
		    		
		    		currentPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(currentPosition);
			        setCurrentTimeText(TimeFormatter.format(currentPosition));
            	}
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String newText;
            	
            	newText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
            	// Empty text becomes the no-track label.
            	if ((newText == null) || (newText.length() == 0))
            		newText = getString(R.string.no_track);
            	else
            	{
            		/*
            		 * If the service is stopped, the text was already cleared.
            		 * Don't override.
            		 */
                	if (audioService != null)
	            		if (audioService.getState() == AudioService.PlaybackState.Stopped)
	            			if (statusText != null)
		            			if (!statusText.equals(getString(R.string.no_track)))
		            				newText = "";
            	}

            	setTrackTitleText(newText);
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
            {
            	String errorMessage;
            	
            	errorMessage = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
        		// An error message takes the place of the title; a broadcast without one changes
        		// nothing.
        		if (errorMessage != null)
        			setTrackTitleText(errorMessage);
        	}
        }
    }

    /*
     * PlaylistManagerReceiver - listen for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {       	
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action;
        	
        	action = intent.getAction();
        	if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		Playlist newPlaylist;
	        	Playlist.ShuffleMode newShuffleMode;
	        	Playlist.RepeatMode newRepeatMode;
	        	boolean queueTrack = true;
	        	
	        	// The loaded playlist is queued on the service only when the service exists and
	        	// holds either no playlist or one that isSameAs ours.
	        	if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
	        		queueTrack = false;
	        	
	        	/*
	        	 * Save off current modes, and apply them to the new playlist instance.
	        	 */
	        	newRepeatMode = getRepeatMode();
	        	newShuffleMode = getShuffleMode();
	        	// The manager hands over the loaded playlist through a static getter rather than
	        	// in the broadcast.
	        	newPlaylist = Audio151791_PlaylistManager.getCurrentPlaylist();
	        	
	        	if (newPlaylist != null)
	        	{
	        		playlist = newPlaylist;
	        		playlist.repeatMode = newRepeatMode;
	        		playlist.shuffleMode = newShuffleMode;
	        		// Let the service keep its current track in the new instance before the list
	        		// is rebuilt on it.
	        		syncPlaylistWithService(playlist);

					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
        	
	                // The freshly loaded playlist is written back through the manager.
	                savePlaylist();
	        		// startIndex is reset to 0 each time a playlist is handed to the service, here
	        		// and elsewhere in this activity.
	        		if (queueTrack)
	        		{
	        			audioService.setPlaylist(playlist);
	        			audioService.startIndex = 0;
	        		}
		    		refreshPlaybackState();
                	if (audioService != null)
                	{
                		// A paused service on this playlist gets the blinking time, just as
                		// onServiceConnected does.
                		if (isPlayingThisPlaylist())
		            		if (audioService.getState() == AudioService.PlaybackState.Paused)
		            		{
		                    	if (blinkController != null)
		                        	blinkController.start();
		            		}
                	}
	        	}
        	}
        	else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
        		/*
        		 * If the playlist isn't available, try to expand it.
        		 */
                expandPlaylist();
        	}
        	else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
        		Playlist newPlaylist;
	        	Playlist.ShuffleMode newShuffleMode;
	        	Playlist.RepeatMode newRepeatMode;
	        	boolean queueTrack = true;
	        	
	        	// Handled like PLAYLIST_LOADED, except that no save request is sent here, the
	        	// control bar is not refreshed, and the refresh spinner is hidden at the end.
	        	if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
	        		queueTrack = false;
	        	
	        	/*
	        	 * Save off current modes, and apply them to the new playlist instance.
	        	 */
	        	newRepeatMode = getRepeatMode();
	        	newShuffleMode = getShuffleMode();
	        	newPlaylist = Audio151791_PlaylistManager.getCurrentPlaylist();
	        	
	        	if (newPlaylist != null)
	        	{
	        		playlist = newPlaylist;
	        		playlist.repeatMode = newRepeatMode;
	        		playlist.shuffleMode = newShuffleMode;
	        		syncPlaylistWithService(playlist);
	        		
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (queueTrack)
	        		{
	        			audioService.setPlaylist(playlist);
	        			audioService.startIndex = 0;
	        		}
	        	}

        		/*
        		 * Hide the spinner.
        		 */
	            hideRefreshSpinner();
        	}
        	else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        	{
        	}
        	else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.ERROR".equals(action))
        	{
        		PlaylistStatus status;
        		String statusName;
        		
        		statusName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
        		if (statusName != null)
        		{
        			// valueOf throws for a name that is not a PlaylistStatus constant; only
        			// ERROR_EXPANDING leads to any action, hiding the spinner.
        			status = PlaylistStatus.valueOf(statusName);
        			switch (status)
        			{
        			case ERROR_EXPANDING:
                		/* 
                		 * Hide the spinner if the playlist refresh failed.
                		 */
	        			hideRefreshSpinner();
	        			break;
	        			
        			case ERROR_SAVING:
        			case ERROR_LOADING:
        			default:
	        			break;
        			}
        		}
        	}
        }
    }
    
    /*
     * setCurrentTimeText - set the current time display.
     */
    private void setCurrentTimeText(String text)
    {
    	// Looked up on first use and kept.
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(text);
    }
    
	/*
	 * refreshPlaybackState - update the control bar from the service state.
	 */
	private void refreshPlaybackState()
	{
		String timeText;

    	// Looked up on every call because onStop clears the field; without a seek bar the method
    	// returns without touching anything else.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
		    // With no service, or with the service on another playlist, the bar is reset to zeros
		    // and the no-track title, every row is redrawn, and the method returns before the seek
		    // listener is installed.
		    if ((audioService == null) || !isPlayingThisPlaylist())
		    {
		    	seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
                updatePlayPauseButtons(false);
		    	setCurrentTimeText("0:00");
		    	setTotalTimeText("0:00");
		    	setTrackTitleText(getString(R.string.no_track));
		    	stopBlinking();
            	RecyclerView.Adapter adapter;
        		
        		adapter = recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();

		    	return;
		    }
		}
		else
		    return;
            	
	    seekBar.setEnabled(true);
	    
	    // Without a track only the progress is zeroed; times and title keep their earlier values.
	    if (audioService.hasTrack())
	    {
		    seekBar.setMax(audioService.getDuration());
		   	// The title is replaced only when no title view is cached yet, no text is set, or it
		   	// shows the no-track label; playTrackAt clears the cached view to force this.
		   	if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
		   		setTrackTitleText(audioService.getNowPlayingText());

		    int currentPosition = audioService.getPosition();
		    if (currentPosition != -1)
		    {
		    	seekBar.setProgress(currentPosition);
		    	timeText = TimeFormatter.format(currentPosition);
		    }
		    else
		    {
		    	seekBar.setProgress(0);
		    	timeText = "0:00";
		    }
		    
		    setCurrentTimeText(timeText);
		    
		    /*
		     * Get the total time in mm:ss format.
		     */
		    int totalTime;
		    
		    totalTime = audioService.getDuration();
		    // -1 means the service knows no duration, which is shown as "0:00".
		    if (totalTime != -1)
		    	timeText = TimeFormatter.format(totalTime);
		    else
		    	timeText = "0:00";
		    setTotalTimeText(timeText);

    	    // Starts the one-second progress chain; progressRunnable keeps it going only while the
    	    // service is playing.
    	    if (audioService.isPlaying())
    	    {
			    /*
			     * Start the progress updates.
			     */
    	        seekBar.postDelayed(progressRunnable, 1000);
    	    }
	    }
	    else
	    	seekBar.setProgress(0);
		    
		// A new listener replaces the previous one on every call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
		       @Override
		       public void onStartTrackingTouch(SeekBar seekBar)
		       {
		       }
		
		       @Override
		       public void onStopTrackingTouch(SeekBar seekBar)
		       {
		       }
		
		       @Override
		       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		       {
		    	   // Only drags by the user seek; the playlist is checked again at drag time
		    	   // because the service may have switched playlists since this listener was set.
		    	   if (fromUser && (audioService != null))
			       {
		    		   if (isPlayingThisPlaylist())
		    			   audioService.seekTo(progress);
				       setCurrentTimeText(TimeFormatter.format(progress));
			       }
		       }
		    });
		    
	    /*
	     * Update the play/pause buttons for the current state.
	     */
	    updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/*
	 * isPlayingThisPlaylist - return true if this activity instance matches the
	 * playlist of the current track.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// False when either side is missing; the comparison uses isSameAs on this activity's
		// playlist.
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}
    
	/*
	 * setTotalTimeText - set the total time display.
	 */
	private void setTotalTimeText(String text)
	{
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(text);
	}	
    
	/*
	 * setTrackTitleText - set the title in the music control bar.
	 */
	private void setTrackTitleText(String title)
	{
		// statusText is updated even when the view cannot be found, so onSaveInstanceState still
		// saves the latest title.
		statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
	}
	
	/*
	 * stopBlinking - stop the blink timer and leave the current time visible.
	 */
	private void stopBlinking()
	{
		// The timer always stops; only making the time visible needs currentTimeView to have been
		// looked up.
		if (blinkController != null)
			blinkController.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {	
    	boolean savedShowingTrackInfo;
    	boolean needTrackInfo;
    	boolean skipPlaylistLoad;
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers inside this app; all three receivers are
        // registered through this manager in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        
    	/*
    	 * Set the activity title bar text.
    	 */
		this.setToolbarTitle(R.string.Audio151791_activity_title);
    
        /*
         * Inflate the music control bar and hook up its buttons.
         */
        ViewStub controlStub;
        // The control bar lives in a ViewStub; an inflated id of -1 leaves the inflated root with
        // the id from its own layout, and a failed inflation hides the stub.
        controlStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlStub != null)
        {
        	controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
        	if (controlStub.inflate() == null)
        		controlStub.setVisibility(View.GONE);
        }
        
        // Play and Pause are kept in fields for updatePlayPauseButtons; the other buttons only
        // need their click listener.
        if (playButton == null)
            playButton = (ImageButton)this.findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setOnClickListener(this);
    	if (pauseButton == null)
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setOnClickListener(this);
    	ImageButton otherButton;
        otherButton = (ImageButton)this.findViewById(R.id.prev);
        if (otherButton != null)
        	otherButton.setOnClickListener(this);
        otherButton = (ImageButton)this.findViewById(R.id.next);
        if (otherButton != null)
        	otherButton.setOnClickListener(this);
        otherButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (otherButton != null)
        	otherButton.setOnClickListener(this);
        otherButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (otherButton != null)
        	otherButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in several other methods.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.fallbackTextId == -1)
        	this.fallbackTextId = AppInfo.getAppId(this);

        savedShowingTrackInfo = false;
        needTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; the keys must stay identical on both
        // sides.
        if (savedInstanceState != null)
        {
        	savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = savedShowingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A track whose info was still loading forces the playlist to load with no age limit
        	// below, so the info can be restored.
        	if (pendingTrackItem != null)
        		needTrackInfo = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
        		setTrackTitleText(statusText);

        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = this.getIntent();
        boolean fromNotification = false;
        if (startIntent != null)
        {
        	// -1 when the extra is absent, which means no track starts automatically.
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        
        // Example: after rotation savedInstanceState is non-null, so autoPlayPending is false and
        // nothing starts playing by itself.
        if (!fromNotification && (savedInstanceState == null))
        	 autoPlayPending = true;
        else
        	 autoPlayPending = false;
        
        /*
         * If the playlist isn't loading, we can go ahead and set it up.
         */
		if (!Audio151791_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151791_track_types, R.array.Audio151791_track_files);
			if (playlistExpandable)
			{
	            this.refreshAvailable = true;
	            /*
	             * Unless track info is being restored, only reload a saved playlist
	             * that is older than a day.
	             */
	            skipPlaylistLoad = !savedShowingTrackInfo && !needTrackInfo;
				// The one-day limit is 1000*60*60*24 = 86,400,000 ms; 0 is passed when track info
				// is being restored.
				this.loadPlaylist(skipPlaylistLoad ? 1000L * 60L * 60L * 24L : 0L);
			}
			else
			{
	            /*
	             * Set up the playlist.
	             */
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio151791/playlist_618547_341420_151791";
				// A non-expandable playlist is built right away from the four resource arrays,
				// with the stored modes, and the list is set up on it.
				builder = builder.fromResources(this, R.array.Audio151791_track_files, R.array.Audio151791_track_titles, R.array.Audio151791_track_descriptions, R.array.Audio151791_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				
				setupTrackList();
			}
		}
		else
		{
			/*
	         * On a fresh start, update the refresh availability.
	         */
	        if ((savedInstanceState == null))
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio151791_track_types, R.array.Audio151791_track_files);
	            this.refreshAvailable = this.playlistExpandable;
			}
			// An expansion in progress shows the spinner, or records the wish until the menu
			// exists.
			if (Audio151791_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
			
		/*
		 * Set the app so that volume control changes the music stream.
		 */
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();
	
		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
    }

    /*
     * syncPlaylistWithService - hand a new playlist instance to the service, keeping the
     * service's current track position when the content matches.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
		// Nothing happens without both a new playlist and the service; when the service holds no
		// playlist, the new one is simply handed over.
		if ((newPlaylist != null) && (audioService != null))
		{
    		Playlist current = audioService.getPlaylist();
    		if (current != null)
    		{
    			// The index carry-over is skipped when the service playlist isEqualTo ours. A
    			// service playlist that does not match the new one in content keeps the service,
    			// and the new instance is not handed over at all.
    			if (!current.isEqualTo(playlist))
    			{
    				/*
    				 * Only a playlist with the same content takes over the service.
    				 */
    				if (!current.isSameAs(newPlaylist))
    					return;

    				// The service playlist's own index is trusted only when it points at the item
    				// the service is actually playing.
    				int index = current.getCurrentIndex();
    				if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
    				{
    					// Otherwise the active item is looked up in the new instance, first as an
    					// item and then by uri. Example: the service plays a track found at index
    					// 3 of the new playlist, so index becomes 3.
    					AudioItem activeItem = audioService.getCurrentItem();
    					if (activeItem != null)
    					{
    						index = newPlaylist.indexOf(activeItem);
    						if (index == -1)
    							index = newPlaylist.indexOfUri(activeItem.uri);
    					}
    					else
    						index = -1;
    				}
    				// An index of -1, or one not found in the new instance, leaves its current
    				// index unchanged.
    				if (newPlaylist.isValidIndex(index))
    					newPlaylist.setCurrentIndex(index);
    			}
    			// The service's playback state is copied onto the new instance, so rows can show
    			// it.
    			newPlaylist.playbackState = audioService.getState();
    		}

	        audioService.setPlaylist(newPlaylist);
	        audioService.startIndex = 0;
		}
    }
    
    /*
     * showTrackInfo - fill in the track info fields and show the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
    	// Loading has finished, so the task and the pending item are dropped before the dialog is
    	// built.
    	this.trackInfoLoader = null;
    	this.pendingTrackItem = null;
		Runnable r;

		// The dialog work is posted through the handler created with this activity, so callers on
		// a background thread do not touch views directly.
		r = new Runnable()
		{
			@Override
			public void run()
			{
				String infoText;
				
				/*
				 * Close the progress dialog.
				 */
	    		Audio151791.this.removeDialog(3);
	
				// metadata is compared with TrackMetadata.empty() by reference; passing that
				// object, or null, shows the dialog without server details.
				if ((metadata != null) && (metadata != TrackMetadata.empty()))
				{
			    	String eol = System.getProperty("line.separator");
			
					// A non-empty stream title follows the track title after a blank line.
					if (metadata.getStreamTitle().length() > 0)
						Audio151791.this.trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
					else
						Audio151791.this.trackInfoTitle = item.title;

					// Any nonzero status is shown as online.
					boolean isOnline = metadata.status != 0;
					String stat = isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			    	// Five lines: status, current and unique listeners, peak listeners, maximum
			    	// listeners, and bitrate, separated by the platform line separator.
			    	StringBuilder builder = new StringBuilder()
	            			.append(stat).append(eol)
	            			.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(eol)
	            			.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol)
	            			.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol)
	        				.append(getString(R.string.metadata_bitrate, metadata.bitrate));
	            	infoText = builder.toString();
				}
				else
				{
					Audio151791.this.trackInfoTitle = item.title;
					infoText = "";
				}
				Audio151791.this.trackInfoShoutcast = infoText;
				
				/*
				 * Set up the track info dialog content.
				 */
				Audio151791.this.trackInfoArtist = "";
				Audio151791.this.trackInfoAlbum = "";
				Audio151791.this.trackInfoYear = "";
				Audio151791.this.trackInfoDescription = item.description;
				
				Audio151791.this.trackInfoScrollY = 0;
				Audio151791.this.showingTrackInfo = true;
				// showDialog(2) creates the dialog on first use and then calls onPrepareDialog,
				// which copies these fields into it.
				Audio151791.this.showDialog(2);
				
				Audio151791.this.differsFromLastHtml(item.uri);
			}
		};
		if (handler != null)
		    handler.post(r);
    }
    
    /*
     * onItemClick - play the tapped track.
     */
    @Override
    public final void onItemClick(int position)
    {
    	// Negative positions, such as a tap on a row that no longer has a position, are ignored.
    	if (position < 0)
    		return;
    	this.playTrackAt(position);
    	getEventName();
    	getActivityTitleForAnalytics();
    }
    
    /*
     * onCreateContextMenu - build the long-tap menu for a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
    	// The menu is left empty when there is no playlist or the index is out of range.
    	if (playlist == null)
    		return;
    	if (!playlist.isValidIndex(itemIndex))
    		return;
	    
		AudioItem hoverItem;
	
	    hoverItem = playlist.getItem(itemIndex);
	    if (hoverItem != null)
	    {
	    	menu.setHeaderTitle(hoverItem.title);
			// The group id selects the action in onContextItemSelected, and the item id carries
			// the track index: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
			// share.
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
	    }
	    else
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);

	    // The ringtone entry is offered only when a phone radio is reported.
	    if (ringtoneEnabled && hasPhoneService())
	        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
	    if (notificationEnabled)
	        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
	    if (alarmEnabled)
	        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
	    if (shareEnabled)
	        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }
    
    /*
     * applyThemeColors - set up control bar colors for the current theme.
     */
    private void applyThemeColors(int baseColor)
    {
        TextView textView;
	    ImageView imageView;

	    // -1 takes the accent from the toolbar theme's text color; any other value is used as the
	    // accent itself.
	    if (baseColor == -1)
	    {
	        int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	        if (toolbarId != 0)
	            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
	    }
	    else
	    {
	    	accentColor = baseColor;
	    }
	    
	    // The icon color starts as the accent and, when a toolbar theme exists, becomes its
	    // inactive variant of the accent.
	    iconColor = accentColor;
        int toolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), accentColor);
        
	    // Transport buttons, title and times use the accent; the shuffle and repeat indicators use
	    // the icon color until updateShuffleIcon and updateRepeatIcon recolor them by mode.
	    imageView = (ImageView)findViewById(R.id.play);
	    if (imageView != null)
	    	imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.pause);
	    if (imageView != null)
	    	imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    textView = (TextView)findViewById(R.id.track_title);
	    if (textView != null)
	    	textView.setTextColor(accentColor);
	    textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null)
	    	textView.setTextColor(accentColor);
	    imageView = (ImageView)findViewById(R.id.prev);
	    if (imageView != null)
	    	imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.next);
	    if (imageView != null)
	    	imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (imageView != null)
	    	imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.indicator_repeat);
	    if (imageView != null)
	    	imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    
	    textView = (TextView)findViewById(R.id.time_total);
	    if (textView != null)
	    	textView.setTextColor(accentColor);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, using the track index saved in
        // pendingRequestArg; other codes go to the base class.
        switch (requestCode)
        {
	        case 1:
	        	// If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            	startSetRingtoneService(pendingRequestArg, 1);
	            break;
 	        	
	        case 2:
	        	// If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            	startSetRingtoneService(pendingRequestArg, 2);
	            break;
	        	
	        case 3:
	        	// If request is cancelled, the result arrays are empty.
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            	startSetRingtoneService(pendingRequestArg, 4);
	            break;
	        	
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
        }
        
    	// The pending request is cleared whether or not the permission was granted.
    	pendingRequestCode = -1;
    	pendingRequestArg = -1;
    }

    /*
     * onCreateDialog - 2 is the track info dialog, 3 the progress dialog while track info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
	    DialogInterface.OnClickListener confirmListener;
	    DialogInterface.OnCancelListener cancelListener;

	    Dialog retval;
     
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // refills them on each show.
        switch(id)
        {
	        case 2:
	 		   	confirmListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
			    		Audio151791.this.showingTrackInfo = false;
				    }
				};

			    cancelListener = new DialogInterface.OnCancelListener()
	            {
					@Override
					public void onCancel(DialogInterface dialog)
					{
			    		Audio151791.this.showingTrackInfo = false;
					}
	            };

	   			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
	   			// can read its scroll position.
	   			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	   			retval = new AlertDialog.Builder(this)
            				.setView(this.trackInfoView)
            				.setPositiveButton(android.R.string.ok, confirmListener)
            				.setOnCancelListener(cancelListener)
            				.create();
	   			break;

	        case 3:
	        {
       	        ProgressDialog progress;
       	        
       	        /*
       	         * Open a progress spinner while the track info loads.
       	         */
		   		progress = new ProgressDialog(this);
			    progress.setMessage(getString(R.string.getting_track_info));
			    progress.setIndeterminate(true);

			    // Cancelling the spinner stops the loading task and removes the dialog, so the
			    // next showDialog(3) builds and prepares a new one.
			    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			    {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio151791.this.trackInfoLoader != null)
						{
							Audio151791.this.trackInfoLoader.cancel(true);
							Audio151791.this.trackInfoLoader = null;
							Audio151791.this.pendingTrackItem = null;
				 			Audio151791.this.removeDialog(3);
						}
					}
				});
		   		
				retval = progress;
	        	break;
	        }
        	
        default:
        	retval = super.onCreateDialog(id);
        	break;
        }
        
        return retval;
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    Intent intent;
		final int selected = item.getItemId();
		
		// An item id of -1 carries no track index and goes straight to the base class.
		if (selected == -1)
			return super.onContextItemSelected(item);

		intent = null;
		switch (item.getGroupId())
		{
		case 6:
			/*
			 * Track info.
			 */
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(selected);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					// The chosen item is parked in pendingTrackItem; showDialog(3) then leads to
					// onPrepareDialog, which starts loading its info.
					pendingTrackItem = infoItem;
					this.showDialog(3);
				}
			}
			return true;

		case 1:
			/*
			 * If ringtone setting is not enabled, do nothing.
			 */
			if (!this.ringtoneEnabled)
				return true;
			
			// Without permission to change system settings, the settings screen is opened first,
			// and onActivityResult continues with setRingtoneWithPermission.
			if (canWriteSettings())
				setRingtoneWithPermission(1, selected);
			else
				setRingtoneWithSettingsPermission(1, selected);
			return true;
			
		case 2:
			/*
			 * If notification sound setting is not enabled, do nothing.
			 */
			if (!this.notificationEnabled)
				return true;
			
			if (canWriteSettings())
				setRingtoneWithPermission(2, selected);
			else
				setRingtoneWithSettingsPermission(2, selected);
			return true;
			
		case 3:
			/*
			 * If alarm sound setting is not enabled, do nothing.
			 */
			if (!this.alarmEnabled)
				return true;

			if (canWriteSettings())
				setRingtoneWithPermission(3, selected);
			else
				setRingtoneWithSettingsPermission(3, selected);
			return true;
			
		case 4:
			/*
			 * Share the selected track.
			 */
			if (this.shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(selected);
					if (shareItem != null)
					{
						String label = getTrackLabel(shareItem);
						// An empty label falls back to a listening-to text with the app name.
						String shareMessage = (label.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId)) : label;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
			return true;
		
    	case 11:
    		/*
    		 * Download the track and play it when done.
    		 */
    		if (playlist != null)
    		{
    			AudioItem targetItem = playlist.getItem(selected);
				// Only cacheable items that are not live streams can be downloaded; any other item
				// is ignored, and the tap is still reported as handled.
				if ((targetItem != null) && targetItem.isCacheable() && !targetItem.type.isLiveStream())
				{
					PendingIntent pendingIntent;
					// Each PendingIntent gets a fresh request code from IdGenerator, so later
					// requests do not match and replace earlier ones.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = targetItem.title;
					Intent playIntent;

					// The play intent names the track index, playlist id, manager prefix and
					// title, and carries a PendingIntent wrapping the manager's load intent for
					// the same playlist file.
					playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", selected);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151791_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty())
					{
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
					}

					Intent loadIntent = Audio151791_PlaylistManager.createLoadIntent(this, "Audio151791_playlist.json");
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

					pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service queues the download directly; otherwise a DOWNLOAD
					// intent with AUTOPLAY set and the play PendingIntent is sent to the cache
					// service.
					if (this.audioCacheService != null)
						audioCacheService.enqueueDownload(targetItem.uri, false, true, pendingIntent);
				    else
				    {
				    	intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", targetItem.uri);
				    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
				    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", pendingIntent);
				    	startService(intent);
				    }

					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
    		}
    		return true;
    		
    	case 12:
    		/*
    		 * Queue the track for download.
    		 */
    		if (playlist != null)
    		{
    			AudioItem targetItem = playlist.getItem(selected);
				// Same filter as case 11, but the download is queued without autoplay.
				if ((targetItem != null) && targetItem.isCacheable() && !targetItem.type.isLiveStream())
				{
					if (this.audioCacheService != null)
						audioCacheService.download(targetItem.uri);
				    else
				    {
				    	intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", targetItem.uri);
				    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
				    	startService(intent);
				    }
				}
    		}
    		return true;
    		
    	case 13:
    		/*
    		 * Stop the download.
    		 */
    		if ((playlist != null) && (audioCacheService != null))
    		{
    			AudioItem targetItem = playlist.getItem(selected);
    			if (targetItem != null)
    				audioCacheService.cancelDownload(targetItem.uri);
    		}
    		return true;
    		
		case 14:
		case 15:
			/*
			 * Start playing the track.
			 */
			this.playTrackAt(selected);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			/*
			 * If the track is playing from this list, pause it.
			 */
			if ((audioService != null) && (playlist != null))
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			return true;
			
		case 17:
			/*
			 * If the track is playing from this list, stop it.
			 */
			if ((audioService != null) && (playlist != null))
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			return true;
			
		case 18:
			/*
			 * Start the track over.
			 */
			if ((audioService != null) && (playlist != null))
			{
				boolean restartTitle;
				
				restartTitle = false;
				// For the active track the service seeks to zero and the cached progress is reset;
				// for any other track only the cached progress is reset, which needs the cache
				// service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selected))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(selected), 0);
					restartTitle = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(selected), 0);
					restartTitle = true;
				}
				
				if (restartTitle)
				{
					RecyclerView.Adapter adapter;
	        		
	        		adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();        		
				}
			}
			return true;
			
		case 19:
			/*
			 * Delete the cached file.
			 */
		    if (playlist != null)
    		{
    			AudioItem targetItem = playlist.getItem(selected);
    			if (targetItem != null)
    			{
        			// Deleting goes through the bound cache service, or through a DELETE intent
        			// when it is not bound.
        			if (audioCacheService != null)
        				audioCacheService.delete(targetItem.uri);
    			    else
    			    {
    			    	intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    			    	intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", targetItem.uri);
    			    	startService(intent);
    			    }
    			}
    		}
			return true;
			
		default:
			/*
			 * Go ahead and return any unhandled ids.
			 */
			return super.onContextItemSelected(item);
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        MenuItem shareMenuItem;
        
    	inflater = this.getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        /*
         * By default, we have a share option.
         */
        if (this.shareIconEnabled)
        {
            // The share item is shown in the toolbar with the share icon.
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareMenuItem != null)
            	{
            		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else
            menu.removeItem(R.id.share);
        
        // Without refresh the item is removed and refreshMenuItem is cleared, so the spinner
        // methods only update refreshSpinning.
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
    	    // A spinner requested before the menu existed is applied now.
    	    if (this.refreshSpinning)
    	    	this.showRefreshSpinner();
        }
        else
        {
        	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /*
     * startSetRingtoneService - ask the SetRingtoneService to apply a track as ringtone,
     * notification or alarm sound.
     */
    private void startSetRingtoneService(int activeIndex, int ringtoneType)
    {
		// The sound file needs mounted external storage; otherwise a toast names the requested
		// sound type.
		String state = Environment.getExternalStorageState();
	
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
	        if (playlist != null)
	        {
        		AudioItem item = null;
        		
        		// An index outside the playlist gives a null item and the could-not-get-item
        		// toast.
        		if (playlist.isValidIndex(activeIndex))
        			item = playlist.getItem(activeIndex);
        		if (item != null)
        		{
					if (item.type.isLiveStream())
					{
				        // A live stream can't be used as a sound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
		    			/*
		    			 * Can't set ringtone if we have no phone service.
		    			 */
				        if (!this.hasPhoneService())
				        {
				            // Without a phone radio only type 1, the ringtone, is refused;
				            // notification and alarm sounds still go ahead.
				            if (ringtoneType == 1)
				            {
				            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				            	return;
				            }
				        }
				        
					    Intent setRingtoneIntent;
					    setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist's folder and the sound
							// type, and reports back through the RINGTONE_SET and ERROR
							// broadcasts.
							setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    	startService(setRingtoneIntent);
					}
        		}
        		else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	        else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
    
    /*
     * getRingtoneTypeName - return the name of the type of ringtone.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
    	String typeName;
    	
		// Types 4, 2 and 1 name alarm, notification and ringtone sounds; any other value throws
		// IllegalArgumentException, and the callers here pass only these three.
		switch (ringtoneType)
		{
		case 4:
	    	typeName = getString(R.string.alarm_sound);
			break;
			
		case 2:
	    	typeName = getString(R.string.notification_sound);
			break;
			
		case 1:
	    	typeName = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       boolean itemHandled;
       
       itemHandled = false;
       
        switch (item.getItemId())
        {
	        // Only shows a toast.
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            itemHandled = true;
	        	break;

	        // The shuffle items leave itemHandled false, so the base class also sees them after
	        // the mode changes.
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;

	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        	break;

	        // The repeat items take effect only when a playlist exists.
	        case R.id.repeat_mode_all:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		            itemHandled = true;
	        	}
	        	break;

	        case R.id.repeat_mode_single:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            itemHandled = true;
	        	}
	        	break;

	        case R.id.repeat_mode_off:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.OFF, null);
		            itemHandled = true;
	        	}
	        	break;

	        case R.id.stop:
	        	if (this.audioService != null)
	        	{
		            Intent serviceIntent;
	        		
		            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		this.startService(serviceIntent);
	        	}
	            itemHandled = true;
	        	break;
	        	
	        case R.id.refresh:
	        	// The list position is saved before the playlist is rebuilt by the manager.
	        	this.savePlaybackPosition();
	            this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
	            itemHandled = true;
	        	break;

	        case R.id.share:
	        {
	        	String shareMessage;
	        	
	        	shareMessage = "";
	        	
	        	/*
	        	 * Share the currently active track.
	        	 */
	        	if ((audioService != null) && audioService.hasTrack())
	        	{
	        		String title;
	        		
	        		title = audioService.getNowPlayingText();
	        		if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
	        			shareMessage = getString(R.string.listening_to, title);

	        		AudioItem currentItem = audioService.getCurrentItem();
		        	if (currentItem != null)
		        		if (currentItem.isRemote())
		        		{
		        			if (shareMessage.length() > 0)
		        				shareMessage += " ";
		        			shareMessage += currentItem.uri;
		        		}
	        	}
	        	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	        	{
            		shareMessage = getTrackLabel(playlist.getCurrentItem());
	        	}
	        	
	        	if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextId));
	        	
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			    startActivity(sendIntent);	        	
	            itemHandled = true;
	        	break;
	        }
	    }  
        
        // Returns true when this method handled the item or the base class did.
        if ((!itemHandled) && !super.onOptionsItemSelected(item))
        	return false;
        
        return true;
    }
    
    /*
     * getAppPreferences - the shared preferences of the audio activities.
     */
    private SharedPreferences getAppPreferences()
    {
    	// A fixed preference file name, unlike getPreferences in savePlaybackPosition and
    	// setupTrackList, which is tied to this activity.
    	return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /*
     * getRepeatMode - returns the correct repeat mode for the window's component playlist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode retval;
    	
    	/*
    	 * If there are preferences available, return the repeat mode user preference.
    	 */
    	retval = null;
    	
    	// valueOf throws if the stored text is not a RepeatMode constant name; with nothing
    	// stored, OFF is used.
    	SharedPreferences prefs = getAppPreferences();
    	if (prefs != null)
    		retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	
    	// retval is null only when no preferences could be opened; then the playlist, the service
    	// and finally OFF are tried in that order.
    	if (retval == null)
    	{
    		/*
    		 * If the preferences didn't get read, return the last repeat mode of the
    		 * component playlist.
    		 */
    		if (this.playlist != null)
    			retval = this.playlist.repeatMode;
    		else if (this.audioService != null)
    		{
    			/*
    			 * If the component playlist is null, get the service's repeat mode instead.
    			 */
    			retval = this.audioService.getRepeatMode();
    		}
    		else
    			retval = Playlist.RepeatMode.OFF;
    	}
    	
    	return retval;
    }
    
    /*
     * getShuffleMode - returns the correct shuffle mode for the window's component playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode retval;
    	
    	/*
    	 * If there are preferences available, return the shuffle mode user preference.
    	 */
    	retval = null;
    	
    	// With nothing stored, SEQUENTIAL is used; a stored text that is not a ShuffleMode
    	// constant name makes valueOf throw.
    	SharedPreferences prefs = getAppPreferences();
    	if (prefs != null)
    		retval = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	
    	if (retval == null)
    	{
    		/*
    		 * If the preferences didn't get read, return the last mode of the
    		 * component playlist.
    		 */
    		if (this.playlist != null)
    			retval = this.playlist.shuffleMode;
    		else if (this.audioService != null)
    		{
    			/*
    			 * If the component playlist is null, get the service's shuffle mode instead.
    			 */
    			retval = this.audioService.getShuffleMode();
    		}
    		else
    			retval = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	
    	return retval;
    }
    
    /*
     * setupTrackList - set up the adapter and track for a newly inflated layout.
     */
    private void setupTrackList()
    {
    	/*
    	 * Set an adapter up if one hasn't been created yet.
    	 */
    	if (this.recyclerView == null)
    		return;
    	
    	// The adapter is created once; later playlists are swapped into it, keeping the list's
    	// scroll state.
    	if (this.recyclerView.getAdapter() == null)
    	{
		    this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151791));
    	}
    	else
    	{
    		PlaylistAdapter adapter;
    		
    		adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    		if (adapter != null)
        	{
	    		adapter.setPlaylist(playlist);
        	}
    	}
    	
		// Scrolls to the first fully visible row saved by savePlaybackPosition, or to the top if
		// none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int newIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(newIndex);
		}
    	
    	/*
    	 * If the playlist or service isn't ready, just quit.
    	 */
    	if (playlist == null)
    		return;
    	// Autoplay needs both the playlist and the service, so this method may return before
    	// clearing autoPlayPending, and onServiceConnected makes the attempt later.
    	if (audioService == null)
    		return;

    	/*
    	 * If we have a startup track to play, auto-start that.
    	 */
    	if (this.autoPlayTrack >= 0)
    	{
    		boolean firstTrack;
    		
    		firstTrack = playlist.isSameAs(audioService.getPlaylist());
    		// The start track plays only when the service is stopped, or paused on a different
    		// playlist. In every other state the request is dropped, and autoPlayTrack is still
    		// cleared below.
    		if (audioService.isStopped() || (audioService.isPaused() && !firstTrack))
    			this.playTrackAt(this.autoPlayTrack);
    		this.autoPlayTrack = -1;
    	}
    	else
    	{
    		// Without a start track or a pending fresh start, nothing is played.
    		if (!autoPlayPending)
    			return;
    	
	    	boolean firstTrack;
	    	firstTrack = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !firstTrack))
				this.playTrackAt(0);
    	}
		
        // The attempt has been made, whether or not a track started.
        this.autoPlayPending = false;
    }
    
    /*
     * playTrackAt - start playing a track in the list.
     */
    private void playTrackAt(int activeIndex)
    {
    	Intent playIntent;
	 	
    	// The index is set on this activity's playlist even when no service exists.
    	if (this.playlist != null)
    		this.playlist.setCurrentIndex(activeIndex);

    	PlaylistAdapter adapter;
		// The item is taken from the adapter; a position the adapter cannot supply yields null,
		// and nothing is sent to the service.
		adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item;
		item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(activeIndex);
    	if ((item != null) && (audioService != null))
    	{
		    /*
		     * Set the service playlist and put the index into the intent.
		     */
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoPlay(false);
    		playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", activeIndex);
			this.startService(playIntent);
			// Clearing the cached view makes refreshPlaybackState replace the title with the new
			// track's text.
			trackTitleView = null;
			// audioService can still be set after onStop cleared audioBound, since only onDestroy
			// clears it; the service is then bound again with the same intent, and
			// onServiceConnected refreshes the bar.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackState();
    	}
    }
 
    /*
     * getEventName - the analytics event name.
     */
    private static String getEventName()
    {
        // Example: "Audio" + "_" + "event" is lowercased to "audio_event".
        StringBuilder stringBuilder = new StringBuilder("Audio");
        stringBuilder.append("_").append("event");

        return stringBuilder.toString().toLowerCase();
    }

    @Override
    protected void onDestroy()
    {
        // A running track info task is cancelled so it does not call back into a destroyed
        // activity.
        if (trackInfoLoader != null)
        {
        	trackInfoLoader.cancel(true);
        	trackInfoLoader = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151791_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() 
    {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() 
    {
    	return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
	public void onClick(View view)
    {
    	if (view == null)
    		return;
    	Intent intent;
    	
    	intent = null;
    	switch (view.getId())
    	{
    	// Play hands this activity's playlist to the service and starts its current index, or 0
    	// when there is no playlist.
    	case R.id.play:
            if (this.audioService == null)
            	break;
            
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			this.startService(intent);
			
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
			
    	case R.id.pause:
    		if (this.audioService == null)
    			break;
    		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    		this.startService(intent);
			break;
			
    	case R.id.stop:
    		if (this.audioService == null)
    			break;
    		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    		this.startService(intent);
			break;

    	case R.id.prev:
			// With this playlist active, the service moves; otherwise only the local index moves
			// and the rows are redrawn.
			if (this.isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
        		RecyclerView.Adapter adapter;
        		
        		adapter = this.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();        		
			}
        	else
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
			
    	case R.id.next:
			if (this.isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
        		RecyclerView.Adapter adapter;
        		
        		adapter = this.recyclerView.getAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();        		
			}
        	else
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		break;
    		
    	case R.id.indicator_shuffle:
    		// The icon toggles between sequential and shuffle, with a toast naming the new mode.
    		if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
    		else
    			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    		break;
    		
    	case R.id.indicator_repeat:
    		Playlist.RepeatMode oldMode;

    		oldMode = this.getRepeatMode();
    		// The repeat icon cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
    		// back to OFF.
    		switch (oldMode)
    		{
    		case ONE_TRACK:
    			this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
    			break;
    		
    		case ALL_TRACKS:
    			this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    			break;
        	
    		case OFF:
    			this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
    			break;

    		default:
    			break;
    		}
    		break;
    	}
    	
    }
    
    /*
     * onPrepareDialog - fill in the track info dialog, or start loading track info.
     */
    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		
		View view;
		TextView titleTextView;
		TextView artistTextView;
		TextView albumTextView;
		TextView yearTextView;
		TextView shoutcastTextView;
		TextView descriptionTextView;
		View albumHeadingView;
		View albumLineView;
		View yearHeadingView;
		View yearLineView;
		View shoutcastHeadingView;
		View shoutcastLineView;
		View descriptionHeadingView;
		View descriptionLineView;
		
		switch (dialogId)
		{
		case 2:
	    	// The dialog is filled only while showingTrackInfo is set; the fields come from
	    	// showTrackInfo or from the restored bundle.
	    	if (this.showingTrackInfo)
	    	{
	    		if (this.trackInfoView != null)
	    		{
	    			view = this.trackInfoView;

	    			titleTextView = (TextView)view.findViewById(R.id.title_text);
	    			if (titleTextView != null)
	    				titleTextView.setText(((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
	    				
	    			/*
	    			 * Set up descriptive info for the track, and hide rows that have no info.
	    			 */
	    			View artistHeading;
	    			View artistLine;
	    			
	    			artistHeading = view.findViewById(R.id.artist_heading);
	    			artistLine = view.findViewById(R.id.artist_line);
	    			artistTextView = (TextView)view.findViewById(R.id.artist_text);
	    			// Each of the artist, album, year, server and description rows is shown with
	    			// its heading and line only when its text is non-empty, and hidden completely
	    			// otherwise.
	    			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
	    			{
	    				if (artistHeading != null)
	    					artistHeading.setVisibility(View.VISIBLE);
	    				if (artistLine != null)
	    					artistLine.setVisibility(View.VISIBLE);
	    				if (artistTextView != null)
	    				{
	    					artistTextView.setText(this.trackInfoArtist);
    		        		artistTextView.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			else
	    			{
	    				if (artistHeading != null)
	    					artistHeading.setVisibility(View.GONE);
	    				if (artistLine != null)
	    					artistLine.setVisibility(View.GONE);
	    				if (artistTextView != null)
	    					artistTextView.setVisibility(View.GONE);
	    			}
	    			
	    			albumHeadingView = view.findViewById(R.id.album_heading);
	    			albumLineView = view.findViewById(R.id.album_line);
	    			albumTextView = (TextView)view.findViewById(R.id.album_text);
	    			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
	    			{
	    				if (albumHeadingView != null)
	    					albumHeadingView.setVisibility(View.VISIBLE);
	    				if (albumLineView != null)
	    					albumLineView.setVisibility(View.VISIBLE);
	    				if (albumTextView != null)
	    					{
	    		    			albumTextView.setText(this.trackInfoAlbum);
	    		        		albumTextView.setVisibility(View.VISIBLE);
	    					}
	    			}
	    			else
	    			{
	    				if (albumHeadingView != null)
	    					albumHeadingView.setVisibility(View.GONE);
	    				if (albumLineView != null)
	    					albumLineView.setVisibility(View.GONE);
	    				if (albumTextView != null)
	    					albumTextView.setVisibility(View.GONE);
	    			}
	    			
	    			yearHeadingView = view.findViewById(R.id.year_heading);
	    			yearLineView = view.findViewById(R.id.year_line);
	    			yearTextView = (TextView)view.findViewById(R.id.year_text);
	    			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
	    			{
	    				if (yearHeadingView != null)
	    					yearHeadingView.setVisibility(View.VISIBLE);
	    				if (yearLineView != null)
	    					yearLineView.setVisibility(View.VISIBLE);
	    				if (yearTextView != null)
	    					{
	    		    			yearTextView.setText(this.trackInfoYear);
	    		        		yearTextView.setVisibility(View.VISIBLE);
	    					}
	    			}
	    			else
	    			{
	    				if (yearHeadingView != null)
	    					yearHeadingView.setVisibility(View.GONE);
	    				if (yearLineView != null)
	    					yearLineView.setVisibility(View.GONE);
	    				if (yearTextView != null)
	    					yearTextView.setVisibility(View.GONE);
	    			}

	    			shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
	    			shoutcastLineView = view.findViewById(R.id.shoutcast_line);
	    			shoutcastTextView = (TextView)view.findViewById(R.id.shoutcast_text);
	    			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
	    			{
	    				if (shoutcastHeadingView != null)
	    					shoutcastHeadingView.setVisibility(View.VISIBLE);
	    				if (shoutcastLineView != null)
	    					shoutcastLineView.setVisibility(View.VISIBLE);
	    				if (shoutcastTextView != null)
	    					{
	    		    			shoutcastTextView.setText(this.trackInfoShoutcast);
	    		        		shoutcastTextView.setVisibility(View.VISIBLE);
	    					}
	    			}
	    			else
	    			{
	    				if (shoutcastHeadingView != null)
	    					shoutcastHeadingView.setVisibility(View.GONE);
	    				if (shoutcastLineView != null)
	    					shoutcastLineView.setVisibility(View.GONE);
	    				if (shoutcastTextView != null)
	    					shoutcastTextView.setVisibility(View.GONE);
	    			}
	    			
	    			descriptionHeadingView = view.findViewById(R.id.description_heading);
	    			descriptionLineView = view.findViewById(R.id.description_line);
	    			descriptionTextView = (TextView)view.findViewById(R.id.description_text);
	    			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
	    			{
	    				if (descriptionHeadingView != null)
	    					descriptionHeadingView.setVisibility(View.VISIBLE);
	    				if (descriptionLineView != null)
	    					descriptionLineView.setVisibility(View.VISIBLE);
	    				if (descriptionTextView != null)
	    				{
    		    			descriptionTextView.setText(this.trackInfoDescription);
    		        		descriptionTextView.setVisibility(View.VISIBLE);
			    			
		    				/*
		    				 * Scroll back where we left off, if possible.
		    				 */
		    				final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
		    				// Posted so the scroll runs after the view has been laid out with the
		    				// new text; only the description branch restores the position.
		    				if (scrollView != null)
		    				{
		    					scrollView.post(new Runnable()
		    					{
		    						@Override
		    			        	public void run()
		    			            {
		    			              scrollView.scrollTo(0, trackInfoScrollY);
		    						}
		    					});
		    				}
	    				}
	    			}
	    			else
	    			{
	    				if (descriptionHeadingView != null)
	    					descriptionHeadingView.setVisibility(View.GONE);
	    				if (descriptionLineView != null)
	    					descriptionLineView.setVisibility(View.GONE);
	    				if (descriptionTextView != null)
	    					descriptionTextView.setVisibility(View.GONE);
	    			}
	    		}
	    	}
			break;
			
		case 3:
		{
			/*
			 * Start loading the track info in the background. Results arrive in the callbacks.
			 */
			AudioItem trackItem = this.pendingTrackItem;
			// With no pending item the error runnable closes the spinner and shows a toast instead
			// of loading.
			if (trackItem == null)
	        {
	        	// With nothing to look up, the progress dialog is closed through the handler and a
	        	// toast says the info is unavailable.
	        	if (this.handler != null)
					this.handler.post(new TrackInfoErrorRunnable(this));
				return;
	        }
			
			if (trackItem.type.isLiveStream())
			{
				// A stream url equal to lastBadHtml is not fetched again; the dialog opens without
				// server details.
				if (!this.differsFromLastHtml(trackItem.uri))
				{
					this.showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}
				
				this.pendingTrackItem = trackItem;
	    		// Stream metadata is fetched by StreamInfoTask, and the listener receives the
	    		// result.
	    		StreamInfoTask.DownloadListener callback = new MetadataDownloadListener(this, trackItem);
				StreamInfoTask downloader = new StreamInfoTask(callback);
				trackInfoLoader = downloader;
				downloader.execute(new String[]{trackItem.uri});
				return;
			}

			this.pendingTrackItem = trackItem;
			TrackInfoCallback callback = new TrackInfoLoadListener(this, trackItem);
			
			if (trackItem.isAsset())
			{
				AssetInfoTask downloader;
				
				downloader = new AssetInfoTask(callback);
				trackInfoLoader = downloader;
				try
				{
					String urlName = trackItem.uri;
					// The asset path joins the playlist folder and the item uri. Example: folder
					// "sounds" and uri "robin.mp3" give "sounds/robin.mp3"; with no folder the uri
					// is used alone.
					String folder = this.playlist != null ? this.playlist.folder : null;
					String basePath;
					
					if ((folder != null) && !"".equals(folder))
						basePath = folder + "/" + urlName;
					else
						basePath = urlName;
					downloader.execute(new AssetFileDescriptor[]{getAssets().openFd(basePath)});
				}
				catch (IOException e)
				{
					// If the asset cannot be opened, the task is dropped and the dialog opens
					// without metadata through AssetErrorRunnable.
					e.printStackTrace();
					trackInfoLoader = null;
					pendingTrackItem = null;
					
		    		if (this.handler != null)
						this.handler.post(new AssetErrorRunnable(this, trackItem));
				}
				return;
			}

			// Items that are neither live streams nor assets are fetched by DownloadTask from
			// their uri.
			DownloadTask downloader = new DownloadTask(callback);
			trackInfoLoader = downloader;
			downloader.execute(new String[]{trackItem.uri});
			break;
		}

		default:
			break;
		}
	}
    
    /*
     * AssetErrorRunnable - shows the track info without metadata when the asset can't be opened.
     */
    final class AssetErrorRunnable implements Runnable
    {
    	final Audio151791 owner;
    	final AudioItem item;

		AssetErrorRunnable(Audio151791 newOwner, AudioItem newItem)
		{
			owner = newOwner;
			item = newItem;
		}
		
		@Override
		public void run()
		{
			// Runs on the UI thread via the handler, and shows the dialog with the item's own
			// fields only.
			owner.showTrackInfo(item, TrackMetadata.empty());
		}
    }
    
    final class TrackInfoErrorRunnable implements Runnable {
        @Override
        public final void run() {
            // Closes the progress dialog and reports that no track info could be loaded.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoErrorRunnable(Audio151791 audio) {
            super();
            owner = audio;
        }

        final Audio151791 owner;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	    SubMenu shuffleMenu;
	    MenuItem shuffleMenuItem;
	
	    /*
	     * Mark the current shuffle mode.
	     */
	    shuffleMenu = null;
	    // The submenu items are checked from the stored modes each time the menu is prepared, so
	    // they match changes made with the control bar icons.
	    shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenuItem != null)
            shuffleMenu = shuffleMenuItem.getSubMenu();
	
	    if (shuffleMenu != null)
	    {
	        MenuItem itemToCheck;
	
	        itemToCheck = null;
	        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	        	itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_off);
	        else
	        	itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_on);
	        if (itemToCheck != null)
	            itemToCheck.setChecked(true);
	    }
	    
	    /*
	     * Mark the current repeat mode.
	     */
	    SubMenu repeatMenu;
	    MenuItem repeatMenuItem;
	
	    repeatMenu = null;
	    repeatMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatMenuItem != null)
            repeatMenu = repeatMenuItem.getSubMenu();
	
	    if (repeatMenu != null)
	    {
	        MenuItem itemToCheck;
	
	        itemToCheck = null;
	        switch (this.getRepeatMode())
	        {
	        case ALL_TRACKS:
	        	itemToCheck = repeatMenu.findItem(R.id.repeat_mode_all);
	        	break;

	        case ONE_TRACK:
	        	itemToCheck = repeatMenu.findItem(R.id.repeat_mode_single);
	        	break;

	        case OFF:
	        default:
	        	itemToCheck = repeatMenu.findItem(R.id.repeat_mode_off);
	        	break;
	        }
	        if (itemToCheck != null)
	            itemToCheck.setChecked(true);
	    }
	
	    return super.onPrepareOptionsMenu(menu);
    }

    /*
     * showRefreshSpinner - set the menu item to "loading", or remember to do so once the menu exists.
     */
    private void showRefreshSpinner()
    {
        // With a menu item present, a ProgressBar replaces its icon and the request is marked
        // done; otherwise the request is recorded for onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
        	MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
        	refreshSpinning = false;
        }
        else
        	refreshSpinning = true;
    }
    
    /*
     * hideRefreshSpinner - set the menu item to "not loading".
     */
    private void hideRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
        	// Clearing the action view brings back the item's icon.
        	MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
       
        refreshSpinning = false;
    }

    /*
     * expandPlaylist - ask the playlist service to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
		Intent intent;

		/*
		 * Create a new intent targeted at the playlist service class.
		 */
		intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151791_PlaylistManager.class);

		// The manager receives a playlist that has only an id, source and modes; it is filled in
		// from the four resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151791/playlist_618547_341420_151791";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
        Audio151791_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151791_track_files);
	    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151791_track_titles);
	    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151791_track_descriptions);
	    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151791_track_types);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151791_playlist.json");
		// Asks the manager to write the expanded playlist to the file itself, so the EXPANDED
		// handler does not send its own save.
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		/*
		 * Start the service.
		 */
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it, or
		// until onStop.
		this.showRefreshSpinner();
    }

    /*
     * canWriteSettings - whether the app may change system settings.
     */
    private boolean canWriteSettings()
    {
    	// Before API 23 there is no such permission to check, so true is returned.
    	if (Build.VERSION.SDK_INT >= 23)
    		return Settings.System.canWrite(this);
    	return true;
    }

    /*
     * hasPhoneService - whether the device has a phone radio.
     */
    private boolean hasPhoneService()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
    	// false.
    	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) 
    {
        // 50 is the request code used for the settings screen; if the permission is now granted
        // and a request is pending, it continues with the storage permission check.
        if (requestCode == 50)
        {
	        if (canWriteSettings())
	        {
	        	if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
					setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
	        }
	        else
	        {
	        	pendingRequestCode = -1;
	        	pendingRequestArg = -1;
	        }
        }
	    super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// The list position and player state are saved on every pause.
    	savePlaybackPosition();
    	retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked: an EXPANDED status makes the playlist expand
        // again, and a SAVED one is reloaded when older than 86,400,000 ms.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio151791_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
            	expandPlaylist();
            	return;
            }

            if (status == PlaylistStatus.SAVED)
            {
            	/*
            	 * Reload the playlist only if it is more than a day old.
            	 */
            	loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
    	super.onRestoreInstanceState(state);
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that the instance is being retained across a configuration change; onPause clears
    	// the flag.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);

		/*
		 * Save the pending track item.
		 */
		if (this.pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		/*
		 * Save the scroll position of visible track info.
		 */
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollyView;
			scrollyView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollyView != null)
			{
				// The scroll position is read from the live dialog view only while it is showing;
				// otherwise the value already in trackInfoScrollY is not saved.
				trackInfoScrollY = scrollyView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", refreshAvailable);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

    @Override
	protected void onStart()
	{
		super.onStart();
		
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is started only once; the flags stop a second bindService call while the first
        // is still pending.
        if (!audioBound && !audioBinding)
        {
	        audioBinding = true;
			Intent serviceIntent;
	
			serviceIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so a start and stop always pair up.
        if (this.audioServiceReceiver == null)
        {
        	IntentFilter filter;
        	
            filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.audioServiceReceiver = new AudioServiceReceiver();
        	if (this.audioServiceReceiver != null)
        		this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null)
        {
        	IntentFilter filter;
        	
            filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.setRingtoneReceiver = new SetRingtoneReceiver();
        	if (this.setRingtoneReceiver != null)
        		this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if (this.playlistReceiver == null)
        {
        	IntentFilter filter;
        	
            filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.playlistReceiver = new PlaylistManagerReceiver();
        	if (this.playlistReceiver != null)
        		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        /*
         * Build a UI based on the service's current state.
         */
        refreshPlaybackState();
	}
    
    @Override
	protected void onStop()
	{
		super.onStop();
		
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable)
        	if (!Audio151791_PlaylistManager.isSaving(this))
        		this.savePlaylist();
        if (this.cacheSyncTask != null)
        {
        	this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
        }
		
		// Unbinding also covers a bind still in progress, so no connection is left behind.
		if (audioBound || audioBinding)
		{
			this.unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The blink is started again in onServiceConnected when the service is still paused.
		stopBlinking();
		
        // These views are looked up again later; refreshPlaybackState and the Stopped broadcast do
        // so for the seek bar.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
	}
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    	// -1 means no swatch; the control bar background is then left as it is, while the text
    	// color is still applied.
    	if (swatchColor != -1)
    	{
    		LinearLayout bar;
    		
    		toolbarColor = swatchColor;
    		bar = (LinearLayout)findViewById(R.id.music_controls);
    		if (bar != null)
    			bar.setBackgroundColor(toolbarColor);
    	}
    	
    	this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
	    @Override
	    public final void onServiceConnected(ComponentName className,
	            IBinder rawBinder)
	    {
	        // The service instance is taken from the binder's serviceReference; it can be null,
	        // which the checks below handle.
	        audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
	        audioBound = true;
	
	        /*
	         * Create a new UI atop the audio service state.
	         */
	        refreshPlaybackState();
			
	        // A paused service on this playlist starts the blinking current time.
	        if (audioService != null)
	        	if (isPlayingThisPlaylist())
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
	                	if (blinkController != null)
	                    	blinkController.start();
					}
			
			if ((playlist != null) && (audioService != null))
			{
				/*
				 * Compare the service playlist with ours, or hand ours to the service
				 * if it has none.
				 */
				Playlist current = audioService.getPlaylist();
				// When the service already holds a non-empty playlist with the same content, this
				// activity adopts the service's instance so both share its index and state; a
				// different playlist in the service is left untouched.
				if ((current != null) && (current.size() != 0))
				{
					if (playlist.isSameAs(current))
		        	{
			        	playlist = current;
			        	audioService.startIndex = 0;
			        	audioService.setAutoPlay(false);
	            		PlaylistAdapter adapter;
			        	adapter = (PlaylistAdapter)recyclerView.getAdapter();
			        	if (adapter != null)
			        	{
			        		adapter.setPlaylist(current);
			        	}
		        	}
				}
				else
				{
		        	// A service with no playlist, or an empty one, receives this activity's
		        	// playlist.
		        	audioService.setPlaylist(playlist);
		        	audioService.startIndex = 0;
		        	audioService.setAutoPlay(false);
				}
				
				// A track may start only when the service is stopped, or is paused on a different
				// playlist; the start track takes priority over the fresh-start autoplay of track
				// 0.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canStart)
						playTrackAt(autoPlayTrack);
					autoPlayTrack  = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	        audioBound = false;
	    }
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
	    @Override
	    public final void onServiceConnected(ComponentName className,
	            IBinder rawBinder)
	    {
	        audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
	        cacheServiceBound = true;
	
	        // The cache service switches to the shared cache file and then asks to load this
	        // activity's own cache file.
	        audioCacheService.switchTo("audio_cache.dat");
	        audioCacheService.requestLoad("Audio151791_cache.dat");
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	    	cacheServiceBound = false;
	    	cacheServiceHolder = null;
	    }
	};
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /*
     * savePlaybackPosition - remember the list position and the player state.
     */
	private void savePlaybackPosition()
	{
		if (this.layoutManager == null)
			return;
		
		// The first fully visible row is stored, with -1, meaning no fully visible row, saved as
		// 0; setupTrackList scrolls back to it.
		int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topPosition == -1)
			topPosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		
		editor.putInt("listIndex", topPosition);
    	if (playlist != null)
    	{
    		/*
    		 * Save the last state of the player, as
    		 * well as the current track index.
    		 */
    		editor.putString("playerState", playlist.playbackState.name());
    		editor.putInt("currentTrack", playlist.getCurrentIndex());
    	}
		editor.commit();
	}
}
