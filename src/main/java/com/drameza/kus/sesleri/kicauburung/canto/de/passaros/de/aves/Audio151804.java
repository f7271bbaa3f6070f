/*
 * Drives the audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and reflects the service's local broadcasts in the seek bar, the time labels, the
 * title and the play/pause buttons. The playlist is either built from bundled resource arrays or,
 * when expandable, obtained from Audio151804_PlaylistManager. That manager answers LOAD, EXPAND
 * and SAVE requests with broadcasts, which PlaylistManagerReceiver turns into a new playlist
 * pushed to the service through syncServicePlaylist. onStart binds and registers receivers and
 * onStop undoes both, while onServiceConnected and setupPlaylistView each check for a pending
 * one-time auto-play once both playlist and service exist. Long-press menus start track info
 * lookups through two managed dialogs, cache actions on AudioCacheService, and ringtone assignment
 * through a chain of settings and storage permission checks whose state lives in
 * pendingPermissionRequest and pendingRingtoneType.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

public class Audio151804 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared static checker; in this class it is used only by isParentReachable, which asks it
     * about reachability under the "material" key.
     */
    private static ActivityChecker helper = new ActivityChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId; it is later passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int themeStyle = -1;
    private static boolean enabledByDefault = true;

    /**
     * Background colour from the last palette swatch, painted onto the music controls bar; it
     * stays 0 until onToolbarSwatchReady delivers a value other than -1.
     */
    private int toolbarColor;

    /**
     * Second step of the ringtone flow, reached once WRITE_SETTINGS is available: requestCode is
     * the long-press menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
     * playlist position. Both are stored first so the asynchronous paths, the rationale dialog and
     * the system prompt, can finish in onRequestPermissionsResult. For an alarm on track 5 with
     * storage already granted, the call goes straight to requestSetRingtone(5, 4); without the
     * grant the system is asked under request code 3 and the callback later calls
     * requestSetRingtone(5, 4) from the stored values.
     */
    private void ensureStoragePermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after an earlier refusal; the explanation dialog then
            // issues the request itself on OK, and any other button or a cancel drops the pending
            // values so no later callback acts on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE: {
                                                 ActivityCompat.requestPermissions(
                                                         Audio151804.this,
                                                         new String[]{ Manifest
                                                                 .permission.WRITE_EXTERNAL_STORAGE },
                                                         pendingPermissionRequest);
                                                 break;
                                             }
                                             case DialogInterface.BUTTON_NEGATIVE:
                                             default: {
                                                 pendingPermissionRequest = -1;
                                                 pendingRingtoneType = -1;
                                             }
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         pendingPermissionRequest = -1;
                                         pendingRingtoneType = -1;
                                     }
                                 });
            }
            else {
                // No rationale is due, so the system prompt opens directly and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else {
            // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
            switch (requestCode) {
                case 1: {
                    requestSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    requestSetRingtone(trackIndex, 2);
                    break;
                }
                // Group 3 maps to ringtone type 4, not 3, so the group number cannot be passed
                // through as the type.
                case 3: {
                    requestSetRingtone(trackIndex, 4);
                    break;
                }
            }
            // Cleared after the synchronous path so onActivityResult and
            // onRequestPermissionsResult find no request in flight.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Background pass that reconciles each playlist item's AudioCacheService record with the files
     * on disk and with what AudioService is doing, returning whether any record changed. The
     * activity field must be assigned before execute, because doInBackground dereferences it at
     * once. The raw AsyncTask types only carry a Boolean result, and a true result makes
     * onPostExecute redraw the list so each row's cache state matches the corrected records.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio151804 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the pass
            // returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean wiFiOnlyDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Need to check for stopped streams and streams we should be playing.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Later checks always pair isTrackToPlay with isPlaylistPlaying, so when the
                    // service holds another playlist no item of this one is treated as current,
                    // whatever isSameAs returns against AudioItem.empty().
                    AudioItem currentTrackToPlay = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every item so that onStop's cancel(true) ends the loop
                        // promptly; AsyncTask then completes through the empty onCancelled instead
                        // of onPostExecute, so no redraw follows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        // A null slot is skipped rather than ending the pass, so later items are
                        // still reconciled.
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean isTrackToPlay = item.isSameAs(currentTrackToPlay);
                        // Records are only corrected for URLs the cache already knows; the
                        // current-item block after this one runs whether or not the URL has an
                        // entry.
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Two inconsistent pairings are repaired here: a downloaded flag with
                            // no usable file behind it, and a DOWNLOADED state without the flag.
                            if (cacheItem.downloaded) {
                                // A cached record counts as intact only when caching is enabled,
                                // the file name is non-empty and the file exists. Turning caching
                                // off therefore clears downloaded on every record in the next pass.
                                boolean cacheIntact = enabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheIntact) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheIntact =  enabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cacheIntact) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState stateToCheck = cacheItem.state;

                            // Queued items are fetched only when the auto-download setting is on
                            // and the item is cacheable and not a live stream; otherwise a queued
                            // record is left waiting.
                            if (wiFiOnlyDownloads && stateToCheck == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((stateToCheck == CacheItem.CacheState.PLAYING ||
                                    stateToCheck == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isTrackToPlay)) {
                                // This item isn't playing, so mark it stopped.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If we're playing and this item is the current item, then make sure
                        // the state reflects that.
                        if (isPlaylistPlaying && isTrackToPlay) {
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change when the service
                            // is stopped.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service we only check that the cached files still exist.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Same integrity repair as in the loop above, without the
                            // playing-state bookkeeping that needs the audio service.
                            if (cacheItem.downloaded) {
                                boolean cacheIntact = enabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheIntact) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheIntact =  enabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cacheIntact) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can hand it to onPostExecute, which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // isCancelled is checked again here because a cancel can arrive after doInBackground
            // has returned.
            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives AudioService's local broadcasts, registered in onStart and removed in onStop, and
     * applies them to the player bar, but only while the service holds this activity's playlist;
     * broadcasts about another playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            // The state extra is an enum constant name that valueOf turns back into
            // AudioService.PlaybackState; after the state is handled the list is redrawn so row
            // icons follow it.
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track is starting: its title is shown, pause replaces play, any
                    // paused-time blink stops, and the position resets to 0:00 before the first
                    // POSITION_CHANGED arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // restarts the one-second progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayButtons(false);

                        // While paused, blink the current time.
                        startTimeBlink();
                        break;
                    }

                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();

                        // The title is cleared unless it already shows the no-track text, which
                        // then stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras read as 0; the value drives both the seek bar and the
                    // formatted time label, in the same unit as the duration used for the bar's
                    // maximum.
                    int progress = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track message. Text arriving while the
                // service is stopped is blanked instead, unless the no-track message is already
                // showing, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                // The error text replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio151804_PlaylistManager. The manager hands playlists over through
     * its static getCurrentPlaylist rather than through the intent, so each broadcast only signals
     * which outcome occurred.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new playlist. It is true when the service has no playlist
                // or holds one matching the old local playlist, meaning the service should follow
                // the new one.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle come from the saved preferences, not from the loaded file, so
                // a reload keeps the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio151804_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field assignment; syncServicePlaylist compares against the
                    // field, which is now the same object as its argument.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist back through the manager with
                    // the current modes applied.
                    savePlaylist();
                    if (playingCurrent) {
                        // The service gets the new playlist even when syncServicePlaylist returned
                        // early over a mismatched identity, as long as the service was following
                        // the old local playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as for PLAYLIST_LOADED: the comparison happens before the field is
                // replaced; unlike a load, an expansion is not saved here because the manager was
                // asked to save after expanding.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio151804_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager produced no playlist.
                stopRefreshSpin();
            }
            else if("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion failure needs UI work, stopping the spinner that
                    // expandPlaylist started; load and save failures leave the screen as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to AudioService while keeping the service on the track it is playing. Both
     * callers assign the playlist field first, so playlist and newPlaylist are the same object at
     * those calls. When the service's playlist already equals it, only the playback state is
     * copied; when the service's playlist has a different identity, the method returns without
     * touching the service; otherwise the current index is carried over before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // Returns before setPlaylist, so a service holding a playlist of another
                        // identity keeps it.
                        return;
                    }
                    // Move to the position in the new playlist that equals
                    // the currently-playing track in the old playlist.
                    int pos = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while it still points at the item the service
                    // is playing. Otherwise the current item is looked up in newPlaylist, first as
                    // an item and then by its uri.
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        // our index is invalid so maybe our audio service knows
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // An index that cannot be resolved (-1, or out of range for the new list)
                    // leaves newPlaylist's own current index unchanged. Example: the service plays
                    // item X, index 3 of the old list no longer holds X, and X sits at 5 in
                    // newPlaylist, so index 5 is set.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied only when the service had a playlist; a
                // service with none leaves newPlaylist's state untouched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-off of a playlist to the service in this class is followed by resetting
            // startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Content view of the metadata dialog, inflated in onCreateDialog and searched for its fields
     * in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the metadata dialog's scroll view; it is saved with the instance state,
     * reapplied after the dialog lays out, and reset to 0 by showTrackInfo for each new item.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the metadata dialog; showTrackInfo fills them and onSaveInstanceState
     * preserves them so a recreated activity can rebuild the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(PROGRESS_DIALOG_ID),
     * whose onPrepareDialog starts the fetch; finding it non-null after a restore means a fetch
     * was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * gates the load, save and refresh paths.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both playlist and service exist; set only on a fresh
     * launch that did not come from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands out a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so its action view can be swapped for a spinner; null until the
     * menu is built and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spin requested before the refresh item existed; onCreateOptionsMenu starts it, and
     * startRefreshSpin clears the flag once the spinner is applied.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the menu; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the metadata dialog is open; it makes onPrepareDialog fill the fields and
     * onSaveInstanceState record the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the list. It may be a different object from the service's, so isSameAs
     * decides throughout whether the two count as the same playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most paths check it for
     * null because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in the connection callback, while bindRequested is true from
     * bindService until onStop, so onStart does not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache service, assigned only by cacheConnection; the cache menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheHandle cacheHolder;
    /**
     * Reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * View references looked up lazily; onStop nulls trackTitleView and seekBar so the next use
     * searches the current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last title text set, also kept in the instance state; it is compared with the no-track
     * string to tell whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone request carried across dialogs and permission callbacks: the long-press menu group
     * (1, 2 or 3) and, in pendingRingtoneType, the track index. A value of -1 in either means no
     * request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; it takes precedence over
     * autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Player type preference, re-read in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon tints: the primary one for transport controls and active indicators, the secondary one
     * for inactive shuffle and repeat; applyToolbarColors recomputes both.
     */
    private int primaryIconColor = 0xDfFFFFFF;
    private int secondaryIconColor = 0xDfFFFFFF;

    /**
     * Enable flags for the long-press menu entries and the toolbar share action; the menu flags
     * are checked both when the menu is built and when an entry is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink, flipped on every tick of blinkTimer.
     */
    private boolean blinkVisible = false;

    /**
     * URL for which stream info is not requested: isNewBadHtml returns false for it and the dialog
     * opens with empty metadata. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connects to AudioService; bound in onStart and in playTrack, unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            // audioService is checked for null below because the value read from the binder's
            // reference is not assumed to be present.
            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;

            // Refreshing first lets the bar reflect a service that was already playing before this
            // activity started.
            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist matching ours wins: its copy carries the
                // live index and state, so the activity adopts it and gives it to the adapter. A
                // non-empty playlist of another identity is left in the service untouched.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        // playlist has been loaded. It is what we expect so set it.
                        playlist = loadedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else {
                    // The audio service has no playlist or an empty one, so configure it with ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack takes precedence over autoPlayPending. Both are
                // cleared, so auto-play happens at most once. As in setupPlaylistView, it plays
                // only when the service is stopped, or paused on a different playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // Auto-play has been requested through the launching intent.
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators show the saved modes whether or not the service could be configured
            // above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Builds share text for a track: the title, then a parenthesised list of album, artist and
     * year in that order with commas between those present, and the URI appended for remote items.
     * With no title the URI alone is used. For title Dawn, album Songs, artist Choir and no year,
     * the inner text is Dawn (Songs, Choir). The result is wrapped in the listening_to resource,
     * or is empty when neither title nor URI exists.
     */
    private String formatTrackLabel(AudioItem listenToTrack) {
        String listenTo = "";
        if (listenToTrack != null) {
            String name = listenToTrack.title;
            if (name != null && name.length() > 0) {
                String album = listenToTrack.album;
                String artist = listenToTrack.artist;
                String year = listenToTrack.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    listenTo = name + " (";
                    if (hasAlbum) {
                        listenTo += album;
                        if (hasArtist) {
                            listenTo += ", " + artist;
                        }
                        if (hasYear) {
                            listenTo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listenTo += artist;
                        if (hasYear) {
                            listenTo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listenTo += year;
                    }
                    listenTo += ")";
                }
                else {
                    listenTo = name;
                }

                // Remote items get their URI after a space so the shared text points at the
                // source.
                if (listenToTrack.isRemote()) {
                    if (listenTo.length() > 0) {
                        listenTo += " ";
                    }
                    listenTo += listenToTrack.uri;
                }
            }
            else {
                String url = listenToTrack.uri;
                if (url != null && url.length() > 0) {
                    listenTo = listenToTrack.uri;
                }
            }
        }

        // An empty label stays empty, letting callers substitute the app name.
        return listenTo.length() > 0 ? getString(R.string.listening_to, listenTo) : "";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151804_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a track info fetch was interrupted by recreation; it then makes the
        // playlist load below pass a maximum age of 0.
        boolean isOnResumeNeeded = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151804_activity_title);

        // The music controls are a ViewStub in the activity layout,
        // so inflate them here.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids from the inflated layout, so the buttons are still found by
            // their own ids below.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if unset, matching the lazy lookups in updatePlayButtons;
        // every control routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppInfo.getAppId(this);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a specific track to start; fromNotification marks a launch
            // from a notification, which gets no automatic play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track applies only to a fresh launch; recreation and notification
        // launches leave the service as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Restores the dialog state, title and refresh flags that onSaveInstanceState wrote, under
        // the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isOnResumeNeeded = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is started.
        if (!Audio151804_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio151804_track_types,
                                            R.array.Audio151804_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day.
                // While the metadata dialog is open or a fetch was interrupted, 0 is passed
                // instead.
                loadPlaylist((showingTrackInfo || isOnResumeNeeded) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Not expandable, so build the playlist from the built-in resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so playlists from both construction paths share
                // one identity.
                builder.id = "Audio151804/playlist_618547_341420_151804";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                     R.array.Audio151804_track_files,
                                     R.array.Audio151804_track_titles,
                                     R.array.Audio151804_track_descriptions,
                                     R.array.Audio151804_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistView();
            }
        }
        else {
            // Without saved state the flags are computed from the resource arrays; with saved
            // state they were restored above.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio151804_track_types,
                                            R.array.Audio151804_track_files);
            }
            // Restarts the spinner for an expansion still in progress; it is deferred until the
            // menu exists if needed.
            if (Audio151804_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Receives palette colours for the toolbar: a bg of -1 means no background colour is applied,
     * and fg is passed on, where -1 again means the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fg);
    }

    /**
     * Sets primaryIconColor from currentColor, or from the toolbar theme's text colour when
     * currentColor is -1, derives secondaryIconColor as the theme's inactive variant of it, and
     * tints the controls. If the theme attribute is missing and -1 was passed, primaryIconColor
     * keeps its previous value and secondaryIconColor becomes equal to it.
     */
    private void applyToolbarColors(int currentColor) {
        if (currentColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                currentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryIconColor = currentColor;
            }
        }
        else {
            primaryIconColor = currentColor;
        }

        currentColor = primaryIconColor;
        secondaryIconColor = currentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), currentColor);
        }

        // Transport buttons and time labels take the primary colour; shuffle and repeat start with
        // the secondary one until updateShuffleIndicator or updateRepeatIndicator retint them for
        // their mode.
        ImageView nowPlayingView = (ImageView) findViewById(R.id.play);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        nowPlayingView = (ImageView) findViewById(R.id.pause);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(primaryIconColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryIconColor);
        }

        nowPlayingView = (ImageView) findViewById(R.id.prev);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        nowPlayingView = (ImageView) findViewById(R.id.next);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        nowPlayingView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        nowPlayingView = (ImageView) findViewById(R.id.indicator_repeat);
        if (nowPlayingView != null) {
            nowPlayingView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryIconColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position and playback state each time the activity leaves the foreground, so
     * setupPlaylistView can restore the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight info fetch and drops the service reference, which onStop has
        // already unbound.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the background with an expandable playlist, the manager's persisted status is
     * re-read: EXPANDED triggers another expansion and SAVED reloads the saved file if it is older
     * than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio151804_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first has not yet connected. Both flags
        // are reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null,
                    Audio151804.this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows whatever the service already reports; before the first bind completes audioService
        // is null and the bar shows its idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because an expansion started by
        // expandPlaylist already saves its result.
        if (playlistExpandable && !Audio151804_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when only a bind was requested, since bindService registers the connection
        // as soon as it returns.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopTimeBlink();

        // These views are looked up again on next use after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs, created once per id by showDialog and reused until removeDialog;
     * onPrepareDialog fills them before each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case METADATA_DIALOG_ID: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                         .setView(trackInfoView)
                                         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 // Both ways of closing clear showingTrackInfo, so a
                                                 // later recreation does not reopen the dialog.
                                                 showingTrackInfo = false;
                                             }
                                         })
                                         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                                 showingTrackInfo = false;
                                             }
                                         })
                                         .create();
                break;
            }

            case PROGRESS_DIALOG_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling abandons the fetch; removeDialog discards the dialog so the next
                // request builds and prepares a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case METADATA_DIALOG_ID: {
                // Each of the five sections (artist, album, year, stream status, description)
                // shows its heading, divider and text only when its value is non-empty; the title
                // always shows, with a placeholder when empty.
                if (showingTrackInfo && trackInfoView != null) {

                    // This local shadows the field of the same name: this.trackInfoView is the
                    // dialog content, while the local holds whichever text view is being filled.
                    TextView trackInfoView = (TextView) this.trackInfoView
                            .findViewById(R.id.title_text);
                    if (trackInfoView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoView.setText(title);
                    }

                    View headingView =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView =
                            this.trackInfoView.findViewById(R.id.artist_line);
                    trackInfoView =
                            (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setText(trackInfoArtist);
                            trackInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            this.trackInfoView.findViewById(R.id.album_heading);
                    lineView =
                            this.trackInfoView.findViewById(R.id.album_line);
                    trackInfoView =
                            (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setText(trackInfoAlbum);
                            trackInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            this.trackInfoView.findViewById(R.id.year_heading);
                    lineView =
                            this.trackInfoView.findViewById(R.id.year_line);
                    trackInfoView = 
                            (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setText(trackInfoYear);
                            trackInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                            this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView =
                            this.trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoView = 
                            (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setText(trackInfoShoutcast);
                            trackInfoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setVisibility(View.GONE);
                        }
                    }
                    headingView =
                            this.trackInfoView.findViewById(R.id.description_heading);
                    lineView =
                            this.trackInfoView.findViewById(R.id.description_line);
                    trackInfoView = 
                            (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setText(trackInfoDescription);
                            trackInfoView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content, when the restored offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(trackInfoView != null) {
                            trackInfoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Showing the progress dialog starts the fetch for pendingItem; the failure paths here
            // call showTrackInfo with empty metadata, which removes this dialog and opens the
            // metadata one.
            case PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams query stream info, except for the URL held in lastBadHtml,
                    // which gets the dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isNewBadHtml(url)) {
                            pendingItem = item;
                            StreamInfoTask task =
                                    new StreamInfoTask(new Audio151804$16(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio151804$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                AssetManager assets = getAssets();
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder birds with uri a.mp3 opens birds/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = assets.openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are neither live streams nor assets are fetched by URI.
                            DownloadTask task = new DownloadTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio151804$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the sub-menu entries matching the saved shuffle and repeat
     * modes; ONE_TRACK and ALL_TRACKS map to their entries and any other repeat mode to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
            getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon, or removed from the menu
        // when disabled.
        if(showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if(mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set; keeping a reference lets a spin
        // requested earlier start now.
        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The default label comes first, but Java matches cases by value, so only unlisted ids
        // reach it.
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }

            // Share text prefers the service's now-playing text, skipping the no-track message,
            // and appends the current item's URI for remote items; without a service track it uses
            // the playlist's current item, and as a last resort the app name. For service text
            // Dawn on a remote item, the result is the listening_to text for Dawn, a space and the
            // item's URI.
            case R.id.share: {
                // share what's playing now
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // use the text in the service if it has any
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                            serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    // append the URI when the item has one to share
                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += i.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // use the data in the playlist.
                    nowPlayingText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Always answers with a toast; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio151804.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Shuffle entries leave handled false, so after the mode is set the item is also
            // offered to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries count as handled only when a playlist exists; otherwise the mode is
            // not changed and the item goes to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // Saves the list position, then starts an expansion that rebuilds and saves the
                // playlist; the spinner runs until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids select the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share), and every item id is the list position, which onContextItemSelected reads back as
     * the track index. The ringtone entry additionally requires a phone radio, and the info entry
     * needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; an id of -1 skips the dispatch and goes to super.
        int index = item.getItemId();
        if (index != -1) {
            boolean handled = true;
            int gid = item.getGroupId();
            switch (gid) {
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }

                case 1: {
                    /* ringtone (requires WRITE_SETTINGS) */
                    if (contextRingtoneEnabled) {
                        // WRITE_SETTINGS is settled first and storage permission only afterwards,
                        // in ensureStoragePermission; the group number travels on unchanged as the
                        // request code.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        }
                        else {
                            ensureSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    /* notification sound (requires WRITE_SETTINGS) */
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        }
                        else {
                            ensureSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    /* alarm sound (requires WRITE_SETTINGS) */
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        }
                        else {
                            ensureSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    // Shares the label of the long-pressed track, falling back to the app name
                    // when the track yields no label; a missing playlist or item shows a toast and
                    // shares nothing.
                    if (contextShareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String listenTo = formatTrackLabel(trackItem);
                                if (listenTo.length() == 0) {
                                    listenTo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeStyle));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listenTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            handled = true;
                        }
                    }
                    break;
                }

                case 6: {
                    /* info */
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = trackItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                case 11: {
                    // Cache and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps it from matching an
                            // earlier one for the same action and component, since PendingIntent
                            // matching ignores extras.
                            int notificationId = IdGenerator.nextId();
                            final Playlist pl = playlist;
                            String label = trackItem.title;
                            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null,
                                                    this, AudioService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
                                                pl.id);
                            }
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio151804_PlaylistManager.getActionPrefix());
                            if (label != null && !label.isEmpty()) {
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", label);
                            }
                            // add an intent to load the playlist
                            Intent loadPlaylistIntent =
                                    Audio151804_PlaylistManager.createLoadIntent(this,
                                                                                 "Audio151804_playlist.json");
                            PendingIntent loadPlaylist =
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                                             loadPlaylistIntent, 0);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                                            loadPlaylist);

                            // play is the intent handed to the cache service for auto-play once
                            // the download completes; it asks AudioService to play this track
                            // index and carries the playlist id, the manager prefix, the title and
                            // the load intent.
                            PendingIntent play =
                                    PendingIntent.getService(this, notificationId,
                                                             intent, 0);
                            if (play != null) {
                                // With a bound cache service the download is enqueued directly
                                // with auto-play; otherwise the DOWNLOAD action starts the service
                                // with the same URI and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri,
                                                                    false, true, play);
                                }
                                else {
                                    Intent cacheService =
                                            new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", trackItem.uri);
                                    cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                    cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
                                                          play);
                                    startService(cacheService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                    }
                    break;
                }

                case 14: {
                    // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 12: {
                    // Cache
                    if (playlist != null) {
                        AudioItem itemToCache = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded; without a
                        // bound service the DOWNLOAD action is sent with AUTOPLAY false.
                        if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToCache.uri);
                            }
                            else {
                                Intent cacheService =
                                        new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                                      itemToCache.uri);
                                cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                            handled = true;
                        }
                    }
                    break;
                }

                case 13: {
                    // Stop caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheStopItem = playlist.getItem(index);
                        if (cacheStopItem != null) {
                            audioCacheService.cancelDownload(cacheStopItem.uri);
                            handled = true;
                        }
                    }
                    break;
                }

                case 15: {
                    // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            index = playlist.isCurrentIndex(index) ? index : -1;
                            if (index != -1) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(audioService.getPauseAction(), null,
                                                Audio151804.this, audioService.getClass()));
                                handled = true;
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            index = playlist.isCurrentIndex(index) ? index : -1;
                            if (index != -1) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(audioService.getStopAction(), null,
                                                Audio151804.this, audioService.getClass()));
                                handled = true;
                            }
                        }
                    }
                    break;
                }

                case 18: {
                    // Rewinds a track: if it is the current track of the service's playlist it is
                    // sought to 0 and its cached progress reset; any other track only has its
                    // cached progress reset, which requires the cache service. The list is redrawn
                    // on success.
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            success = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            success = true;
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                handled = true;
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete from cache
                    if (playlist != null) {
                        // Deletes directly through the bound cache service, or sends the DELETE
                        // action with the URI when it is not bound.
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(deleteItem.uri);
                            }
                            else {
                                Intent cacheService =
                                        new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                                      deleteItem.uri);
                                startService(cacheService);
                            }
                            handled = true;
                        }
                    }
                    break;
                }
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Finishes a storage request from ensureStoragePermission: the request code is the menu group,
     * mapped to ringtone types 1, 2 and 4 as before, and the stored track index is used. A denial
     * or an empty result changes nothing. The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestSetRingtone(pendingRingtoneType, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestSetRingtone(pendingRingtoneType, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    requestSetRingtone(pendingRingtoneType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Return from the system write-settings screen. The result code is not consulted;
     * canWriteSettings is queried instead, and if it now passes the stored request continues with
     * the storage check, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHANGE_SYSTEM_PREFERENCES_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play always hands the local playlist to the service and asks it to start at the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, announcing the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the secondary tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences file
     * that getRepeatMode reads, then shows the message if one is given; menu callers pass null for
     * no toast. commit writes synchronously, so an immediate getRepeatMode sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String friendlyMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (friendlyMessage != null && friendlyMessage.length() > 0) {
            showToast(friendlyMessage);
        }
    }

    /**
     * SHUFFLE only retints the existing drawable in the primary colour; the other modes reset the
     * shuffle icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shuffles the local playlist when shuffle is turned on, then the service's playlist only when
     * its order differs from the local one or there is no local playlist, so a service playlist
     * whose order already matches is not reshuffled into another order. The mode is then shown and
     * saved like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String friendlyMessage) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (friendlyMessage != null && friendlyMessage.length() > 0) {
            showToast(friendlyMessage);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, sending refreshIfOlderThanMilliseconds as
     * the maximum age; the outcome arrives on PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long refreshIfOlderThanMilliseconds) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.LOAD", null,
                this, Audio151804_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151804_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIfOlderThanMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner class,
     * then asks it to expand the resource arrays into tracks and save the result to the file
     * loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio151804_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151804/playlist_618547_341420_151804";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The seed is in place before the EXPAND intent is sent.
        Audio151804_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio151804_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio151804_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio151804_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio151804_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151804_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Attaches the playlist to the list, reusing an existing adapter, restores the scroll position
     * saved by savePlaybackState, and performs the one-time auto-play when the service is already
     * bound. Auto-play starts only if the service is stopped, or paused on a different playlist,
     * so playback left paused on this playlist is not restarted.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio151804));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Marks index as current and asks the service to play it, provided the adapter has an item
     * there and the service reference exists. When the connection is not yet established, a bind
     * is made with the same intent and the method returns early, because onServiceConnected
     * refreshes the UI once connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Key names of the two mode preferences in the getPrefs file; each stores an enum constant
     * name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int METADATA_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int CHANGE_SYSTEM_PREFERENCES_REQUEST_CODE = 50;

    /**
     * Named preferences file for repeat and shuffle modes, separate from the activity's own
     * getPreferences file that holds list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved mode name, OFF when none is stored; the playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode =
            ((prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()))
                    : null);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                // the 'default' value
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode =
                ((prefs != null) ?
                        Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                                : null);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // the 'default' value
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Stores the first fully visible row, or 0 when none is, with the playlist's state name and
     * current index, in the activity's private preferences; nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so saved state and
     * no-track comparisons still see it.
     */
    private void setTrackTitle(String currentSong) {
        statusText = currentSong;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(currentSong);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Empty and null messages are ignored; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this playlist, the seek bar
     * is enabled and scaled to the track duration, position and total time are shown (0:00 for
     * -1), the title is replaced only if none is showing, and the one-second updates start while
     * playing. Otherwise everything resets to the idle state with the no-track title and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);

                    // A real title set earlier, such as an error message, is kept; only a missing
                    // view, no text or the no-track message is replaced.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // update nothing playing text
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String format = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        format = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(format);

                    progress = audioService.getDuration();
                    format = "0:00";
                    if (progress != -1) {
                        format = TimeFormatter.format(progress);
                    }
                    setTotalTime(format);
                    if (audioService.isPlaying()) {
                        // Starts the periodic update; progressRunnable keeps rescheduling itself
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // now update the controls
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                // only scrub when allowed
                                audioService.seekTo(progress);
                            }
                            String current = TimeFormatter.format(progress);
                            setCurrentTime(current);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while playing: copies the service position to the seek bar and time
     * label, then schedules itself again only if still playing, so pausing or stopping ends the
     * loop. onStop nulls seekBar, which also ends it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int ticksPlayed = audioService.getPosition();
            if (ticksPlayed != -1) {
                seekBar.setProgress(ticksPlayed);
                setCurrentTime(TimeFormatter.format(ticksPlayed));
            }
            else {
                seekBar.setProgress(ticksPlayed);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Places the current playlist with the manager, then asks it to save to the shared JSON file;
     * the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.SAVE", null,
                           this, Audio151804_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                                    "Audio151804_playlist.json");
        Audio151804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned; from API 23
     * on the user's per-app toggle decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; without a
     * manager it assumes a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    /**
     * Final step of the ringtone flow: column is the playlist position and ringtoneType is 1, 2 or
     * 4. It requires mounted external storage, a playlist, a valid item that is not a live stream,
     * and a phone radio when the type is 1; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void requestSetRingtone(int column, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                boolean valid = playlist.isValidIndex(column);
                if (valid) {
                    item = playlist.getItem(column);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
        }
        return getString(stringId);
    }

    /**
     * First step when WRITE_SETTINGS is missing: stores the request, explains it, and on OK opens
     * the system screen for this app's package; the answer returns through onActivityResult under
     * CHANGE_SYSTEM_PREFERENCES_REQUEST_CODE. Declining or cancelling clears the stored request.
     */
    private void ensureSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, CHANGE_SYSTEM_PREFERENCES_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clicker,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clicker)
               .setNegativeButton(android.R.string.cancel, clicker)
               .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Replaces the refresh action with an indeterminate ProgressBar; before onCreateOptionsMenu
     * has stored the item, the request is only remembered in refreshSpinning.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        }
        else {
            // Start spinning once the menu item exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Shows pause only when isPlaying is true and the service holds this playlist, and play in
     * every other case, so exactly one of the two found buttons is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True when the service holds a playlist matching the local one, whatever its playback state;
     * callers needing actual playback also ask the service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; only such URLs get a stream info
     * request.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time label visible, since the blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility =
                        blinkVisible ?
                                View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stores the cache service's instance from the binder, then calls switchTo and requestLoad in
     * that order, each with its own file name; a disconnect clears cacheBound and cacheHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestLoad("Audio151804_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Completion point for track info fetches: clears the fetch state, then on the main thread
     * removes the progress dialog and fills the dialog fields. With metadata, the title gains the
     * stream title after two line breaks and the stream status text lists online state, listeners,
     * peak, maximum and bitrate. Artist, album and year are cleared in both cases, and the
     * description always comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    boolean gotTrackInfo = metadata != null &&
                            metadata != TrackMetadata.empty();
                    String status = "";
                    if (gotTrackInfo) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline; the listener and
                        // bitrate lines follow, separated by the platform line separator.
                        status = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
