/*
 * Runs each test once for every activity class in SCREENS, driving the screen through its views
 * and menus while a real AudioService instance handles playback. setUp registers every .ogg asset
 * with Robolectric's media shadows, giving each a one-minute duration and artist, album and year
 * tags. It also makes AsyncTasks run inline, binds a fresh service and opens the screen. pump
 * keeps activity and service in step: it drains the main looper and delivers each started service
 * intent by hand, so every interaction is followed by a pump before state is checked. Expected
 * titles come from each screen's own string arrays.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job a screen offers, run on every screen in the build against the real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/** The screens in the build; a screen that comes in adds itself here. */
	static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.<Class<? extends AndromoActivity>>asList(
			Audio151778.class, Audio151779.class, Audio151780.class, Audio151781.class, Audio151782.class, Audio151784.class,
			Audio151785.class, Audio151787.class, Audio151788.class, Audio151789.class, Audio151791.class, Audio151795.class,
			Audio151796.class, Audio151797.class, Audio151798.class, Audio151799.class, Audio151801.class, Audio151804.class,
			Audio151805.class, Audio151808.class, Audio151811.class, Audio151812.class, Audio151814.class, Audio151815.class);

	/**
	 * Each class becomes one parameter row, and its name labels the run.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Class<? extends AndromoActivity> screen : SCREENS)
			screens.add(new Object[] {screen});
		return screens;
	}

	private final Class<? extends AndromoActivity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;
	private String[] titles;

	public ScreenJobsTest(Class<? extends AndromoActivity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// The placeholder assets last a minute each and carry tags; a descriptor is known by its
		// offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list("")) {
			if (!name.endsWith(".ogg"))
				continue;
			AssetFileDescriptor asset = app.getAssets().openFd(name);
			DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
			// 60000 is the duration in milliseconds and 0 the preparation delay, which is why the
			// seek bar test expects a maximum of 60000.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + name);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + name);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		}
		// AsyncTasks run on the calling thread, so the work they start finishes before the next
		// assertion without extra looper steps.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Titles are looked up by a resource name built from the screen's simple class name, so
		// each screen needs an array named that way.
		titles = app.getResources().getStringArray(app.getResources().getIdentifier(
				screen.getSimpleName() + "_track_titles", "array", app.getPackageName()));
		startService();
		open();
	}

	/** A fresh AudioService that every bindService of the screen reaches. */
	private void startService() {
		// create() runs only onCreate. The binder is then registered so that any bindService for
		// AudioService gets this same instance, which has to happen before a screen is opened.
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	private void open() {
		// setup() takes the activity through create, start, resume and visible. pump then lets the
		// screen's binding and first updates arrive.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		pump();
	}

	/** Runs the main looper and hands every intent the screen started to its service. */
	private void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		// Handling one intent can start more, so the loop idles after each and ends only when no
		// started-service intent is left. Intents for other services are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String target = intent.getComponent().getClassName();
			if (target.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
			else if (target.equals(SetRingtoneService.class.getName()))
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// A fixed 480 by 1600 measure and layout makes the RecyclerView bind holders for the
		// visible positions. Without it, findViewHolderForAdapterPosition returns null.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 1600);
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	/** Picks an entry of a row's context menu by its label. */
	private void contextMenu(int position, int label) {
		// The row fills the menu through createContextMenu. Entries are matched by their localized
		// title and the chosen item is passed to onContextItemSelected; the test fails if no entry
		// matches.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(label))) {
				activity.onContextItemSelected(menu.getItem(i));
				pump();
				return;
			}
		}
		fail("no context menu entry " + activity.getString(label));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String texts(View view) {
		// Only visible text views contribute, each followed by a newline, so a check for a title
		// plus newline matches the end of a shown text.
		if (view instanceof TextView)
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	private void assertPlaying(int position) {
		// A row counts as playing only when the service state, its current item, the title view
		// and the toggle (pause shown, play gone) all agree on it.
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles[position], service.getCurrentItem().title);
		assertEquals(titles[position], text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void openShowsTheTitleAndTheRows() throws Exception {
		// The window title must be the activity's label from the manifest.
		assertEquals(app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0).loadLabel(
				app.getPackageManager()).toString(), activity.getTitle().toString());
		// Every screen is expected to list exactly three tracks.
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 3; i++)
			assertTrue(texts(row(i)).contains(titles[i] + "\n"));
	}

	@Test
	public void aRowPlaysItsTrack() {
		row(2).performClick();
		pump();
		assertPlaying(2);
		// Only the playing row shows its state marker; the other rows use INVISIBLE rather than
		// GONE.
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void openingTheScreenAgainKeepsTheTrackThatPlays() {
		row(2).performClick();
		pump();
		// Tearing the activity down leaves the service playing. The reopened screen binds again
		// and must show row 2 as playing.
		controller.pause().stop().destroy();
		open();
		assertPlaying(2);
	}

	@Test
	public void thePlayButtonPlaysTheCurrentTrack() {
		row(1).performClick();
		// No pump follows the row click here. The pump inside menu delivers both the play and the
		// stop before play is pressed, and play must then resume row 1.
		menu(R.id.stop);
		click(R.id.play);
		assertPlaying(1);
	}

	@Test
	public void pausePausesAndShowsPlay() {
		row(1).performClick();
		pump();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		row(0).performClick();
		pump();
		click(R.id.next);
		assertPlaying(1);
		click(R.id.prev);
		assertPlaying(0);
	}

	@Test
	public void theSeekBarSeeks() {
		row(0).performClick();
		pump();
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's maximum is the 60000 ms duration set in setUp. A user change to 5000 must seek
		// the service and show 0:05 as minutes and seconds.
		assertEquals(60000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		pump();
		assertEquals(5000, service.getPosition());
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void stopStopsAndClearsTheTitle() {
		row(0).performClick();
		pump();
		// Stop leaves the play button showing and clears the title text.
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
		// One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		controller.pause().stop().destroy();
		// The service is destroyed and a new one bound, so the modes can only come back from saved
		// state, not from the old instance.
		serviceController.destroy();
		startService();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The options menu is built and prepared by hand so that its checked items reflect the
		// restored modes.
		Menu menu = new ContextMenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheTrack() {
		// Sharing starts an ACTION_SEND whose text is the listening_to string formatted with the
		// row's title.
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() {
		contextMenu(0, R.string.audio_context_menu_track_info);
		// The latest dialog is the track info. Its scroll view must show the title and the tag
		// values registered in setUp for the screen's first file.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String shown = texts(info.findViewById(R.id.scrollview));
		String file = app.getResources().getStringArray(app.getResources().getIdentifier(
				screen.getSimpleName() + "_track_files", "array", app.getPackageName()))[0];
		assertTrue(shown, shown.contains(titles[0] + "\n"));
		assertTrue(shown, shown.contains("Artist of " + file + "\n") && shown.contains("Album of " + file + "\n")
				&& shown.contains("2001\n"));
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationAndAlarm() {
		// Permissions and mounted external storage are set first. Rows 0 to 2 are then each set as
		// one sound type, and that type's default URI must no longer be null.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			contextMenu(i, labels[i]);
			assertNotNull(activity.getString(labels[i]), RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
	}

	@Test
	public void upGoesToTheStartScreen() {
		// Up must start the package's launcher activity and finish this screen.
		menu(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(launcher.getComponent(), up.getComponent());
		assertTrue(activity.isFinishing());
	}
}
