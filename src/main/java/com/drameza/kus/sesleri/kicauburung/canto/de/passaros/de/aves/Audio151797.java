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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio151797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request codes for the storage permission flow; setAsSound maps each one to a RingtoneManager
	 * type, and onRequestPermissionsResult dispatches on the same values, so a new sound type
	 * needs an entry in both switches.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * sound request held in pendingRequestCode and pendingPosition.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills; showDialog
	 * and removeDialog calls elsewhere use these same ids.
	 */
	private static final int DIALOG_IDX_CONTEXT_MENU_INFO_DIALOG = 2;
	private static final int DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Starts at -1 so onCreate looks the app id up once; the id is later passed to
	 * AppInfo.getAppName to name the app in fallback share text.
	 */
	int appInfoId = -1;
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

	/**
	 * Sound request held across permission dialogs and the settings screen: the request code and
	 * the playlist position. Both are -1 when nothing is pending, and the cancel, refusal and
	 * completion paths reset both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean sActive = true;

	//////////////////////////////////////////////////////////////

	private Toast toast = null;

	/**
	 * Reuses one Toast so that rapid messages replace the text already shown instead of queuing a
	 * toast each; null or empty strings show nothing.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

	//////////////////////////////////////////////////////////////

	private int toolbarColor;
	/**
	 * Tints for the controls: primaryColor for active icons and text, secondaryColor for
	 * indicators in their off state. applyThemeColors overwrites both, and primaryColor keeps this
	 * start value only when it gets -1 and the toolbar theme attribute resolves to 0.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state, and
	 * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether a
	 * real title is showing.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. audioBound marks a live connection and
	 * bindRequested a bindService call not yet undone, so onStart never binds twice and onStop
	 * unbinds in either case.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Non-null only between onStart and onStop, when it is registered with the local broadcast
	 * manager.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Filled by cacheConnection. Each use of cacheService checks it for null, and the download,
	 * delete and cache-play paths fall back to sending intents to AudioCacheService when it is
	 * null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheHandle cacheHandle;

	/**
	 * Switches for the long-press entries and the share action; onCreateItemContextMenu adds an
	 * entry only when its switch is on, and onContextItemSelected checks the switch again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Local receivers for ringtone results and playlist manager results, registered in onStart and
	 * released in onStop together with audioServiceReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance in
	 * onServiceConnected when isSameAs matches, and by the manager's playlist when a load or
	 * expand broadcast arrives.
	 */
	private Playlist playlist;

	/**
	 * Views looked up lazily and cached; onStop clears trackTitleView and seekBar, so they are
	 * looked up again when the activity comes back.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Posts track-info results so the dialog work in showTrackInfo runs on the thread that created
	 * this handler.
	 */
	private final Handler handler = new Handler();

	//////////////////////////////////////////////////////////////

	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are saved in onSaveInstanceState and read back in onCreate,
	 * so the dialog can be refilled after recreation; trackInfoItem is the item being looked up
	 * and is non-null while a lookup runs or waits to start.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The lookup task currently running; cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored with the instance state. isNewBadUrl treats a URI equal to it as not new,
	 * and for live streams that means no StreamInfoTask is started and empty metadata is shown
	 * instead.
	 */
	volatile String lastBadHtml;

	//////////////////////////////////////////////////////////////

	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first track then
	 * plays once both a playlist and a service are present, and the flag is cleared after that one
	 * attempt.
	 */
	private boolean playFirstOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	///////////////////////////////////////////////////////////////

	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * starts the spinner as soon as it finds refreshItem.
	 */
	private boolean progressPending;

	//////////////////////////////////////////////////////////////

	private boolean needRefresh;
	/**
	 * True while the track-info dialog is shown; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, -1 when absent. It is
	 * consumed once, either in refreshPlaylistView or in onServiceConnected, whichever first has
	 * both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rotation of the default display at creation time, -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the parent activity classes, read from a resource array for the base activity.
		return getResources().getStringArray(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.activity_000_classes);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Broadcasts to and from the services and the playlist manager go through this in-process
		// manager, not system-wide broadcasts.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.Audio151797_activity_title);

		// The controls bar is inflated from a ViewStub. setInflatedId(-1) passes View.NO_ID, so
		// the inflated root keeps the id from its own layout, which onToolbarSwatchReady later
		// looks up as music_controls.
		ViewStub stub = (ViewStub)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each control is wired to this activity's onClick, which dispatches on view id; every
		// lookup tolerates a layout that lacks that control.
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The list rows come from PlaylistAdapter, set up in refreshPlaylistView once a playlist
		// exists.
		recyclerView = (RecyclerView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appInfoId == -1)
			appInfoId = AppInfo.getAppId(this);

		// restoringTrackInfo becomes true when the saved state had the info dialog showing or a
		// lookup in progress; it then makes loadPlaylist get a max age of 0 instead of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before any service connection can supply one.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launcher start has no saved state and no fromNotification extra, giving true;
		// after a rotation, or when opened from the notification, the result is false and nothing
		// autoplays.
		playFirstOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the flags and the spinner are set here; otherwise the playlist is set
		// up now.
		if (!Audio151797_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the playlist must be expanded is decided from the track types and track
			// files resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_types,
					com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; the manager receives it as the
				// MAX_AGE_MILLISECS extra.
				long maxAge;
				if (!showingTrackInfo && !restoringTrackInfo)
					maxAge = 86400000L; // 1 day
				else
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Static case: the playlist is built straight from the four parallel resource
				// arrays with the saved shuffle and repeat modes and shown at once; its id string
				// is the same one expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio151797/playlist_618547_341420_151797";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_files, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_titles, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_descriptions, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation the restored flags are kept; on a fresh start they are computed here
			// so the refresh menu entry matches the playlist type.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_types, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_files);

			if (Audio151797_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.Audio151797_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A background of -1 means no swatch color: the controls bar keeps its background, but the
	 * text color is still applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * Passing -1 takes the text color from the toolbar theme; any other value is used directly.
	 * The inactive variant of that color then tints the shuffle and repeat indicators. Example:
	 * with -1 and a toolbar theme attribute of 0, primaryColor keeps its current value and
	 * secondaryColor equals it.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int textTheme = ThemeUtils.getAttrResourceId(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.attr.toolbar_theme);
			if (textTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
				primaryColor = textColor;
			}
		}
		else
			primaryColor = textColor;

		// Starting secondaryColor at primaryColor means both tints match when no toolbar theme is
		// defined.
		secondaryColor = primaryColor;
		int textTheme = ThemeUtils.getAttrResourceId(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.attr.toolbar_theme);
		if (textTheme != 0)
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textTheme), primaryColor);

		ImageView playImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);

		TextView timeText = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);

		ImageView prevImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalText = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(primaryColor);
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches it
	 * by isSameAs. UI updates, seeking, next/previous routing and the whole AudioServiceReceiver
	 * are gated on this.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Replaces the refresh action with a spinner. Before the menu exists, the request is only
	 * recorded in progressPending, and onCreateOptionsMenu honours it later.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Clears progressPending even with no menu, so a recreated menu does not show a stale spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/**
	 * Re-reads the seek bar on every call. With the service playing this playlist, it syncs seek
	 * bar range and position, both time labels, the title and the buttons, and starts the
	 * one-second updater while playing; otherwise everything returns to the idle state. A position
	 * or duration of -1 from the service shows as 0:00.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the label was never looked up or shows nothing
				// or the no_track placeholder, so an error message or stream title set by a
				// broadcast stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");
				// seekBarUpdater reposts itself each second for as long as the service keeps
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, 1000);
			}
			else
				seekBar.setProgress(0);

			// A fresh listener is installed on every refresh. It acts only on user drags: the
			// service seeks only when this playlist is the playing one, while the time label
			// follows the drag whenever the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.no_track));
			stopBlinking();
			// The list is redrawn so row indicators drop any playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when the caller says playing and
	 * this playlist is the service's; buttons are looked up again if onCreate did not find them.
	 */
	private void updatePlayButtons(boolean playing)
	{
		if (playing && isPlayingThisPlaylist())
		{
			playButton = (playButton == null) ? ((ImageButton) findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.play)) : playButton;
			if (playButton != null)
				playButton.setVisibility(View.GONE);

			pauseButton = (pauseButton == null) ? ((ImageButton) findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.pause)) : pauseButton;
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			playButton = (playButton == null) ? ((ImageButton) findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.play)) : playButton;
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			pauseButton = (pauseButton == null) ? ((ImageButton) findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.pause)) : pauseButton;
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Scroll position and playback state are written on every pause, so refreshPlaylistView
		// can restore the scroll position on the next build.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		// An expandable playlist is refreshed on return from the background: status EXPANDED
		// starts a new expansion and SAVED a load that accepts a saved file up to one day old; any
		// other status leaves the playlist as it is.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio151797_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L); // 1 day
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll index saved by savePlaylistState (0 when absent). Finally it consumes any pending
	 * auto-play, which needs both a playlist and a bound service.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.layout.audio_list_row_audio151797));
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			boolean isSourcePlaylistPlaying = false;
			// Auto-play from the intent takes precedence over play-first, and each branch clears
			// both flags after one attempt. Playback starts only when the service is stopped, or
			// paused on another playlist. Example: AutoPlayTrack 3 while the service is paused on
			// another playlist calls playTrack(3); while it plays anything, nothing is started.
			if (autoPlayTrack >= 0)
			{
				isSourcePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSourcePlaylistPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				playFirstOnStart = false;
			}
			else if (playFirstOnStart)
			{
				isSourcePlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSourcePlaylistPlaying))
					playTrack(0);
				playFirstOnStart = false;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with primaryColor
	 * and OFF with secondaryColor, so the tint tells the two repeat modes that share an icon apart
	 * from off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
	 * drawable and only switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the modes through getShuffleMode and getRepeatMode, so the indicators follow the
	 * stored preference rather than the service.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Each tick applies blinkVisible and then flips it, so the time label alternates while
	 * playback is paused. Example: starting from false, the first tick hides the label and the
	 * second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Started when playback is paused on this playlist, by the receiver, onServiceConnected or a
	 * playlist load.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Leaves the label visible when blinking stops. The timer stops even before the label has
	 * been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Separate preferences file that holds the shuffle and repeat modes; the list scroll position
	 * and playback state go to getPreferences(MODE_PRIVATE) instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Before Android 6.0 (API 23) the system-settings permission is granted at install, so the
	 * check only runs from M onward.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Reports a phone unless the telephony manager says PHONE_TYPE_NONE; a missing telephony
	 * manager also counts as a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The stored name wins, with OFF as its default, and Enum.valueOf never returns null, so the
	 * playlist and service fallbacks run only when getPrefs returns null. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the last saved mode.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			// Use whatever is set for the current playlist.
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the stored name with SEQUENTIAL as default, then the playlist,
	 * then the service, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the last saved mode.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			// Use whatever is set for the current playlist.
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on both the activity playlist and the service playlist. The service playlist
	 * is shuffled separately only when its order differs from the activity playlist; when both are
	 * the same object, the first shuffle has already reordered it. The mode is then shown,
	 * committed synchronously and optionally toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The service gets the repeat mode through its setter and the activity playlist through its
	 * field; the stored preference makes the choice survive restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * statusText is recorded even when the label cannot be found, so onSaveInstanceState still
	 * keeps the latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Looks the seek bar up again when onStop cleared it, then returns both bar and label to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Runs on the UI thread through postDelayed. It stops rescheduling once the service is not
	 * playing or the seek bar has been cleared in onStop. A position of -1 is passed to
	 * setProgress unchanged while the label shows 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}
	};

	/**
	 * Checks the storage permission before setting the selected track as a sound.
	 */
	private void setAsSound(int requestCode, int position)
	{
		// The request is stored first so the permission dialog, the permission result or
		// onActivityResult can resume it. Example: ringtone for row 5 stores 1 and 5, and a
		// granted result then calls setAsRingtone(5, TYPE_RINGTONE).
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Without storage permission, either a rationale dialog or the system request runs and the
		// result arrives in onRequestPermissionsResult; with it, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK requests the permission under the stored request code; the negative button
				// falls through to the default branch and drops the pending request.
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							ActivityCompat.requestPermissions(Audio151797.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				// Dismissing the dialog without a button also drops the pending request.
				DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.file_save_permission_request), ocl, ocl2);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// An unrecognised request code sets nothing, but the pending request is still cleared
			// below.
			switch (requestCode)
			{
			case RINGTONE_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Only the first result is checked because a single permission is requested. The pending
	 * request is cleared after every result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * On return from the write-settings screen the result code is ignored and canWriteSettings is
	 * asked instead. If the permission now holds, the request resumes through setAsSound, which
	 * still checks storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					setAsSound(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		// The request is stored before the dialog so onActivityResult can resume it after the user
		// returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					{
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the settings page for this application.
						writeSettingsIntent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
						startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.write_settings_permission_request), ocl, ocl2);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone for ringtones; the first failure shows a long toast and returns. SetRingtoneService
	 * does the work with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null)
		{
			Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(Audio151797.this, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException, and the callers in this class pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		int strId;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			strId = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strId = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			strId = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strId);
	}

	private static String getEventName()
	{
		// Lower-cases "Audio", giving "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Created in an instance initializer, so the connection exists before onStart first binds with
	 * it.
	 */
	private ServiceConnection playbackConnection = null;
	{
		playbackConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				audioBound = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The following checks allow audioService to be null even after connecting.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				audioBound = true;
				// The UI is refreshed first so updatePlayButtons and the blink see the service's
				// state.
				refreshPlaybackUi();
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();

				// If the audio service doesn't have playlist info, use what's in this Activity
				if (playlist != null && audioService != null)
				{
					// An empty or missing service playlist receives this one without autoplay. A
					// matching one is adopted instead, so the activity and the service share one
					// instance, its order and its current index; a different non-empty playlist is
					// left in the service.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (playlistAdapter != null)
								playlistAdapter.setPlaylist(servicePlaylist);
						}
					}

					// Auto-play requests are consumed here or in refreshPlaylistView, whichever
					// first has both a playlist and a service, and each is cleared after one use.
					// Playback starts only when the service is stopped, or paused on another playlist.
					if (autoPlayTrack >= 0)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnStart = false;
					}
					else if (playFirstOnStart)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
							playTrack(0);
						playFirstOnStart = false;
					}
				}

				updateModeIndicators();
			}
		};
	}

	/**
	 * On connect it switches the cache service to the shared cache file and asks it to load this
	 * activity's own cache file; disconnect drops the binding and the cache handle.
	 */
	private ServiceConnection cacheConnection = null;
	{
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheHandle = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;
				cacheService.switchTo("audio_cache.dat");
				cacheService.requestLoad("Audio151797_cache.dat");
			}
		};
	}

	/**
	 * Sets the current index, then needs both an adapter item at that index and a service; without
	 * them only the index changes. The service gets this playlist and a PLAY intent carrying
	 * TRACK_INDEX, and is bound with the same intent when no connection exists yet.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// The audio service controls the playing playlist, so hand it this Activity's playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached label makes setTrackTitle look it up again for the new track.
			trackTitleView = null;
			if (!audioBound)
			{
				// Establish the connection with AudioService
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	@Override
	protected void onStart()
	{
		// Binding once here covers a service started by playTrack or by another screen;
		// bindRequested stops a second onStart from binding again before the connection arrives.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent bindIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value the play intents carry.
			bindIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when none is held, so repeated onStart calls do not
		// register duplicates.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Until the service connects, this shows the idle state.
		refreshPlaybackUi();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent can be reached is decided by the shared activity checker with the
		// "material" key.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The content ad is loaded again into the same layout onCreate used.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys written here must match those read in onCreate. The scroll offset is written only
		// while the info dialog is showing with its view inflated; otherwise onCreate falls back
		// to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved before the Activity goes to the background, unless the
		// manager is saving or expanding it already.
		if (playlistExpandable && !Audio151797_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (audioBound || bindRequested)
		{
			// Unbinding also covers a bind that has not connected yet, since bindRequested is set
			// before the connection arrives.
			unbindService(playbackConnection);
			audioBound = false;
			bindRequested = false;
		}

		// Clean up receivers
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blink is started again in onServiceConnected when the service is still paused.
		stopBlinking();
		// Cleared views are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;

		// Removes the spinner so it does not linger on a menu rebuilt later.
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its result does not arrive after the activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs before the menu is shown, checking the submenu entries that match the current
		// modes; any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem item;

		item = menu.findItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleMode = item.getSubMenu();
			if (shuffleMode != null)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int id = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shuffle_mode_off : com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shuffle_mode_on;
				item = shuffleMode.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatMode = item.getSubMenu();
			if (repeatMode != null)
			{
				Playlist.RepeatMode playlistMode = getRepeatMode();
				int id = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_off;
				switch (playlistMode)
				{
				case ONE_TRACK:
					id = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = repeatMode.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is shown as an action icon when enabled and removed otherwise; refresh stays only
		// for expandable playlists, and refreshItem is kept so the spinner can attach later. The
		// last call is the base class overload taking the inflater.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not handled here go to the base class. The shuffle entries leave handled false, so
		// the base class also receives them, and the repeat entries count as handled only with a
		// playlist.
		boolean handled = false;

		switch (item.getItemId())
		{
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.goto_current_track:
			{
				Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.refresh:
			{
				// The scroll position is saved before expanding so the rebuilt list can return to
				// it.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.share:
			{
				// Share text precedence: the service's now-playing text plus the URI of a remote
				// item, then the activity playlist's current item, and finally a line naming the
				// app.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Report what the audio service is playing: its playlist and track might be different than what is
					// displayed in this Activity.
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.no_track)))
						nowPlayingText = getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.listening_to, statusText);
					AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
					if (nowPlayingAudioItem != null && nowPlayingAudioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += nowPlayingAudioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.listening_to, AppInfo.getAppName(this, appInfoId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		default:
			handled = false;
			break;
		}

		if (handled)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts skipped, and appends the uri for web
	 * items; an untitled item falls back to its uri. A non-empty result goes through the
	 * listening_to string; an empty one is returned as is. For example, title "Dawn" with artist
	 * "Wren" gives "Dawn (Wren)", and adding album "Field" gives "Dawn (Field, Wren)".
	 */
	private String getNowPlayingText(AudioItem nowPlayingAudioItem)
	{
		String nowPlayingText = "";
		if (nowPlayingAudioItem != null)
		{
			String name = nowPlayingAudioItem.title;
			if (name != null && name.length() > 0)
			{
				String album = nowPlayingAudioItem.album;
				String artist = nowPlayingAudioItem.artist;
				String year = nowPlayingAudioItem.year;
				boolean isAlbum = (album != null && album.length() > 0);
				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isYear = (year != null && year.length() > 0);
				// A year alone gives "Dawn (1999)"; parts are comma-separated in the order album,
				// artist, year.
				if (isAlbum || isArtist || isYear)
				{
					name += " (";
					if (isAlbum)
					{
						name += album;
						if (isArtist)
							name += ", " + artist;
						if (isYear)
							name += ", " + year;
					}
					else if (isArtist)
					{
						name += artist;
						if (isYear)
							name += ", " + year;
					}
					else if (isYear)
						name += year;
					name += ")";
				}
				// Web items append the URI after a space, e.g. "Dawn (Wren) " followed by the
				// item's uri.
				if (nowPlayingAudioItem.isRemote())
				{
					if (name.length() > 0)
						name += " ";
					name += nowPlayingAudioItem.uri;
				}
				nowPlayingText = name;
			}
			else
			{
				String uri = nowPlayingAudioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = nowPlayingAudioItem.uri;
				}
			}
		}

		// An empty result is not wrapped, so callers can detect it and fall back to the app-name
		// text.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are playlist positions set by onCreateItemContextMenu, and group ids select the
		// action; ids of -1 and unknown groups go to the base class.
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		boolean handled = true;
		switch (item.getGroupId())
		{
		case 6:
			// Track info
			if (playlist != null)
			{
				// The item is recorded and the progress dialog shown; onPrepareDialog for that
				// dialog starts the lookup.
				AudioItem selectedTrack = playlist.getItem(itemId);
				if (selectedTrack != null)
				{
					selectedTrack.type.isLiveStream();
					trackInfoItem = selectedTrack;
					showDialog(DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1:
			// Ringtone
			if (ringtoneEnabled)
			{
				// Without write-settings permission the user is first sent to the settings screen,
				// and onActivityResult resumes the request afterwards.
				if (canWriteSettings())
					setAsSound(RINGTONE_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(RINGTONE_PERMISSION_REQUEST, itemId);
			}
			break;
		case 2:
			// Notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setAsSound(NOTIFICATION_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, itemId);
			}
			break;
		case 3:
			// Alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setAsSound(ALARM_PERMISSION_REQUEST, itemId);
				else
					requestWriteSettings(ALARM_PERMISSION_REQUEST, itemId);
			}
			break;
		case 4:
			// Share
			if (shareEnabled)
			{
				// msgId stays 0 when no error toast is needed.
				int msgId = 0;
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem selectedTrack = playlist.getItem(itemId);
					if (selectedTrack != null)
					{
						String nowPlayingText = getNowPlayingText(selectedTrack);
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.listening_to, AppInfo.getAppName(this, appInfoId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
						msgId = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_could_not_get_selected_item;
				}
				else
					msgId = com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_no_playlist;
				if (msgId != 0)
					Toast.makeText(Audio151797.this, msgId, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case 11:
			// Play through the cache
			if (playlist != null)
			{
				AudioItem selectedTrack = playlist.getItem(itemId);
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream())
				{
					// Builds a PLAY intent for this track, wrapped in a PendingIntent that the
					// cache service fires once the download allows playback, plus a pending load
					// intent for the saved playlist. Separate request codes from IdGenerator keep
					// these PendingIntents from matching earlier ones, since PendingIntent
					// matching ignores extras.
					int playRequestCode = IdGenerator.nextId();
					Playlist playlistForIntent = playlist;
					String itemTitle = selectedTrack.title;
					Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					if (playlistForIntent != null)
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlistForIntent.id);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151797_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty())
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", itemTitle);
					Intent extraLoadIntent = Audio151797_PlaylistManager.createLoadIntent(this, "Audio151797_playlist.json");
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), extraLoadIntent, 0));
					PendingIntent playActionPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (playActionPendingIntent != null)
					{
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY and the same pending play intent goes through
						// startService.
						if (cacheService != null)
							cacheService.enqueueDownload(selectedTrack.uri, false, true, playActionPendingIntent);
						else
						{
							Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedTrack.uri);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", playActionPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null)
			{
				AudioItem selectedTrack = playlist.getItem(itemId);
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream())
				{
					// Same bound-or-intent choice as the cache-play entry, without autoplay.
					if (cacheService != null)
						cacheService.download(selectedTrack.uri);
					else
					{
						Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedTrack.uri);
						intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Remove from cache
			if (playlist != null && cacheService != null)
			{
				// Cancels the download only through a bound cache service; with none bound,
				// nothing happens.
				AudioItem selectedTrack = playlist.getItem(itemId);
				if (selectedTrack != null)
					cacheService.cancelDownload(selectedTrack.uri);
			}
			break;
		case 14:
		case 15:
			// Play
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null)
			{
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 18:
			// Clear progress
			{
				// For the track now playing this also seeks to 0; for other tracks only the stored
				// progress is reset, which needs a bound cache service. The list is redrawn only
				// when something changed.
				boolean updateView = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemId), 0);
						updateView = true;
					}
					else
					{
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
							updateView = true;
						}
					}
					if (updateView)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete download
			if (playlist != null)
			{
				AudioItem selectedTrack = playlist.getItem(itemId);
				if (selectedTrack != null)
				{
					if (cacheService != null)
						cacheService.delete(selectedTrack.uri);
					else
					{
						Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedTrack.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			handled = false;
			break;
		}

		if (handled)
			return true;

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// Play hands this playlist to the service and starts at its current index (0 without a
		// playlist). Previous and next go through the service when this playlist is playing;
		// otherwise they move the local index and redraw the list without starting playback.
		if (v == null)
			return;

		Intent intent = null;
		switch (v.getId())
		{
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.pause:
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.stop:
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.prev:
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.next:
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio151797.this, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_shuffle:
			// Toggles between the two shuffle modes and toasts the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_shuffle_is_off));
			break;
		case com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.indicator_repeat:

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	private void expandPlaylist()
	{
		// Hands the manager a playlist shell carrying the id and modes, then asks it to expand it
		// from the resource arrays and save the result as JSON. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151797_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151797/playlist_618547_341420_151797";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio151797_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_files);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_titles);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_descriptions);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.array.Audio151797_track_types);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151797_playlist.json");
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead. The maxAge limit is passed to the manager as MAX_AGE_MILLISECS.
		Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.LOAD", null, this, Audio151797_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151797_playlist.json");
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistState()
	{
		// Stores the first fully visible row (0 when none is fully visible) and, with a playlist,
		// its playback state and current index; commit writes synchronously.
		if (layoutManager != null)
		{
			int visibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleItemPosition == -1)
				visibleItemPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", visibleItemPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through setCurrentPlaylist, because the intent itself
		// carries only the file name.
		Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.SAVE", null, this, Audio151797_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151797_playlist.json");
		Audio151797_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as item id and a group id that onContextItemSelected
		// maps to an action; ringtone also needs a phone. An item that is null gives a generic
		// header and no track-info entry.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_title);
		if (ringtoneEnabled && hasPhone())
			menu.add(1, position, 0, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.audio_context_menu_share);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless this playlist is the one the service is playing.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name from the extra is mapped through PlaybackState.valueOf.
				String state = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the pause button at once and resets progress before the track
				// starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// Stopped blanks the title unless it already shows the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// Paused blinks the elapsed time to mark the paused state.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// The list is redrawn after any state change so row indicators follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while the service is stopped and a real title
				// is shown, the title is blanked instead, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				// A non-null error message replaces the title.
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String error = null;
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or is on the old one. The new playlist gets the stored modes, is merged with the
				// service, shown and saved, and handed to the service in that case.
				boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio151797_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is written back through the manager straight away.
					savePlaylist();

					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist is usable, it is built again from resources.
				expandPlaylist();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio151797_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.ERROR".equals(action))
			{
				error = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// Only an expansion error needs action, stopping the spinner; load and save
					// errors leave the view as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Callers pass the playlist they just stored in the playlist field, so the isEqualTo check
	 * compares the service playlist with the new one. If they differ and are not isSameAs, nothing
	 * is handed over; otherwise the current track's position is carried over before the new
	 * playlist goes to the service.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			if (!servicePlaylist.isEqualTo((Object)playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// Playlists match, so carry the current track over into the new playlist.
				int position = servicePlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
				{
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						// Get the position in the new playlist that corresponds to the current audio item.
						position = newPlaylist.indexOf(audioItem);
						if (position == -1)
							position = newPlaylist.indexOfUri(audioItem.uri);
					}
					else
						position = -1;
				}

				if (newPlaylist.isValidIndex(position))
					newPlaylist.setCurrentIndex(position);
			}
			// The playback state is copied whenever the service has a playlist, including when no
			// position was carried over.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//////////////////////////////////////////////////////////////

	private boolean isCachedFileOnDisk(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback state in the background,
	 * returning whether anything changed; onPostExecute then redraws the list unless cancelled.
	 * The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio151797 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changes = (Boolean)result;
			if (!isCancelled() && changes && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changes = false;
			if (playlist != null && activity.cacheService != null)
			{
				// prefWifiOnly is taken from CacheSettings.isCacheEnabled and decides whether
				// downloaded entries are kept; prefAutomaticCaching decides whether queued entries
				// start downloading.
				boolean prefWifiOnly = CacheSettings.isCacheEnabled();
				boolean prefAutomaticCaching = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isSourcePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrent is compared against AudioItem.empty() when the service is playing
					// another playlist.
					AudioItem currentTrack = isSourcePlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changes = false;
					// The loop checks isCancelled each step, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String streamUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);

							if (activity.cacheService.hasEntry(streamUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(streamUrl);
								if (cacheItem.downloaded)
								{
									// A downloaded entry stays downloaded only when caching is
									// enabled and its file still exists on disk.
									if (!(prefWifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(streamUrl, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// DOWNLOADED entries get the flag under the same condition;
									// otherwise they are reset to NONE.
									if (prefWifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.cacheService.setDownloaded(streamUrl, true);
									else
										activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
									changes = true;
								}

								// Queued entries start downloading when automatic caching is on
								// and the item is cacheable and not live; PLAYING or STREAMING
								// entries that are not the current track are set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;

								if (prefAutomaticCaching && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSourcePlaylistPlaying || !isCurrent))
								{
									activity.cacheService.setState(streamUrl, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; any other state skips it, leaving
							// the entry unchanged.
							if (isSourcePlaylistPlaying && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(streamUrl, newState);
								changes = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-state reconciliation runs; the
					// continue statements skip entries that need no change, so they do not count
					// as changes.
					int count = activity.playlist.size();
					changes = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String streamUrl = item.uri;

							if (activity.cacheService.hasEntry(streamUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(streamUrl);
								if (cacheItem.downloaded)
								{
									if (prefWifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloaded(streamUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (prefWifiOnly && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.cacheService.setDownloaded(streamUrl, true);
									else
										activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
								}
								changes = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so onPostExecute receives it as an Object.
			return new Boolean(changes);
		}
	}

	//////////////////////////////////////////////////////////////

	private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo)
	{
		// With metadata, the title becomes the item title, a blank line and the stream title, and
		// a five-line status block lists online state, current and unique listeners, peak, max and
		// bitrate. Artist, album and year are set empty, so onPrepareDialog hides those sections.
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackMetadata.empty())
		{
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getStreamTitle().length() > 0) ? (item.title + nl + nl + trackInfo.getStreamTitle()) : item.title;
			shoutcast =
			getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
			getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + nl +
			getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + nl +
			getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + nl +
			getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_IDX_CONTEXT_MENU_INFO_DIALOG);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each section shows its heading, line and text only when its text is
		// non-empty; the description section also restores the saved scroll offset.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_IDX_CONTEXT_MENU_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.title_text);
				if (tv != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(text);
				}

				// Artist
				View button = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (button != null)
						button.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (button != null)
						button.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Album
				button = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.album_heading);
				line = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (button != null)
						button.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (button != null)
						button.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Year
				button = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.year_heading);
				line = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (button != null)
						button.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (button != null)
						button.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Shoutcast
				button = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (button != null)
						button.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (button != null)
						button.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Description
				button = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.description_heading);
				line = trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (button != null)
						button.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.id.scrollview);
						if (sv != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (button != null)
						button.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO:
			{
				// Preparing the progress dialog starts the lookup: StreamInfoTask for a new
				// live-stream URI, empty metadata for a live URI equal to lastBadHtml,
				// AssetInfoTask for assets and DownloadTask otherwise. The listeners report back
				// to this activity.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewBadUrl(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.DownloadListener listener = new Audio151797$16(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						TrackInfoCallback listener = new Audio151797$17(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Example: folder "birds" and uri "a.mp3" open the asset
								// "birds/a.mp3".
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the info dialog is still shown,
								// with the item's own title and description.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO);
											fillTrackInfo(item, TrackMetadata.empty());
											showingTrackInfo = true;
											showDialog(DIALOG_IDX_CONTEXT_MENU_INFO_DIALOG);
										}
									});
								}
							}
						}
						else
						{
							DownloadTask task = new DownloadTask(listener);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is closed and the user is told.
					if (handler != null)
					{
						handler.post(new Audio151797$19(this));
					}
				}
				break;
			}
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_IDX_CONTEXT_MENU_INFO_DIALOG:
			{
				// The view is inflated once each time the dialog is created and kept in
				// trackInfoView for onPrepareDialog and onSaveInstanceState.
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				String msg = getString(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.R.string.getting_track_info);
				dlg.setMessage(msg);
				dlg.setIndeterminate(true);
				// Cancelling aborts the running lookup and removes the dialog so the next lookup
				// starts from a new one; with no task running, cancelling only closes it.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_IDX_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = dlg;
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	private boolean isNewBadUrl(String url)
	{
		// True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null URI counts as new.
		return (url != null && !url.equals(lastBadHtml));
	}
}
