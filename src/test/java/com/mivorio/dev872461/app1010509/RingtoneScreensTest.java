/*
 * Drives each screen through the menu that a long press on a row opens. A ServiceHost stands in
 * for the system and a MediaServer serves the remote tracks. Outcomes are read from
 * RingtoneManager's default URIs, the media-store rows and bytes, dialogs, toasts and started
 * intents. setUp gives each test mounted storage, a GSM phone, WRITE_SETTINGS allowed and the
 * storage permission granted; a test that needs something else changes it before opening its
 * screen or between steps. Every step that can start work is followed by host.run, so that started
 * services have finished before the next assertion.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * On the four screens, a track from a row's menu becomes the ringtone, notification or
 * alarm sound, in the host's own media store, once WRITE_SETTINGS and the storage permission are
 * held; a live stream is refused; a track is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreensTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private ServiceHost host;
	private Application app;
	private MediaServer server;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
		app = host.app;
		// Started after the host, so the server URL is already in the app's preferences when a
		// screen is opened.
		server = MediaServer.start(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any phone type other than PHONE_TYPE_NONE keeps the ringtone item (group 1) in the row
		// menus.
		phone(TelephonyManager.PHONE_TYPE_GSM);
		canWriteSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private void phone(int type)
	{
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(type);
	}

	/** Settings.System.canWrite reads the app op, as the switch on the system's settings screen sets it. */
	private void canWriteSettings(boolean allowed)
	{
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private <T extends Activity> T open(Class<T> screen)
	{
		// Unlike host.open, this does not record the screen in the host, so the host's view
		// helpers are not used with these screens.
		T activity = Robolectric.buildActivity(screen).setup().get();
		host.run();
		return activity;
	}

	/** Long-presses the row and returns the groups of its menu's items. */
	private List<Integer> longPress(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A RecyclerView creates its row holders only after measure and layout; the tests use rows
		// 0 and 1, which this size lays out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// performLongClick returns false when no listener handled the press, so the row must have
		// a long-press handler.
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		host.run();
		// The menu shows as a platform AlertDialog whose list adapter holds the MenuItems. Going
		// by the tests, group 1 is the ringtone item, 2 the notification item, 3 the alarm item, 4
		// sharing and 6 track info.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			groups.add(((MenuItem) items.getAdapter().getItem(i)).getGroupId());
		}
		return groups;
	}

	/** Chooses the item of the group in the row's menu. */
	private void choose(Activity activity, int position, int group)
	{
		// The position comes from the menu as it is now; for example, on a device without
		// telephony [6, 2, 3, 4] puts group 2 at index 1.
		int index = longPress(activity, position).indexOf(group);
		if (index < 0) fail("No item of group " + group);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
		host.run();
	}

	/** Checks the permission dialog's message and presses one of its buttons. */
	private void answer(int message, int button)
	{
		// The permission prompts are support-library AlertDialogs, unlike the platform dialog that
		// holds the row menu, so the cast differs.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		host.run();
	}

	private Uri[] defaults()
	{
		// Index 0 is the ringtone, 1 the notification and 2 the alarm, the same numbering as
		// assertSound's type.
		return new Uri[] {RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)};
	}

	private int entries()
	{
		// Counts every audio entry on external storage; each sound that is set adds one.
		try (Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return all.getCount();
		}
	}

	/**
	 * Chooses the row's ringtone, notification and alarm items in turn: each makes its type's default
	 * a new media-store entry with the track's title and bytes, and leaves the other types' defaults.
	 */
	private void setsEachSound(Activity screen, int position, String title, InputStream track) throws IOException
	{
		byte[] bytes = track.readAllBytes();
		// For type 1, group 2 is chosen; the notification default must change while the ringtone
		// and alarm defaults stay as they were.
		for (int type = 0; type < 3; type++) {
			Uri[] before = defaults();
			choose(screen, position, type + 1);
			Uri[] after = defaults();
			for (int other = 0; other < 3; other++) {
				if (other != type) assertEquals(before[other], after[other]);
			}
			// Every choice must give a new URI, even when the same track already holds that type.
			assertNotEquals(before[type], after[type]);
			assertSound(after[type], type, title, bytes);
		}
	}

	/** The entry is in the folder of the type (0 ringtone, 1 notification, 2 alarm), flagged as that type only. */
	private void assertSound(Uri uri, int type, String title, byte[] bytes) throws IOException
	{
		String[] columns = {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(0));
			// For type 1 the entry must sit in Notifications/.
			assertEquals(new String[] {"Ringtones/", "Notifications/", "Alarms/"}[type], row.getString(1));
			for (int flag = 0; flag < 3; flag++) {
				// Columns 2 to 4 hold IS_RINGTONE, IS_NOTIFICATION and IS_ALARM; for type 2, only
				// IS_ALARM may be nonzero.
				assertEquals(flag == type, row.getInt(2 + flag) != 0);
			}
		}
		// The stored file must hold exactly the bytes of the source track.
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	private InputStream served(String path)
	{
		// The same classpath file that the server sends for audio/<path>, read here to compare
		// bytes.
		return getClass().getResourceAsStream("/media/audio/" + path);
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneNotificationAndAlarmSound() throws IOException
	{
		Audio570556 screen = open(Audio570556.class);
		setsEachSound(screen, 0, "Morning", app.getAssets().open("Audio570556/playlist_0/morning.wav"));
		// Again: the older entry of the same name in Ringtones gives way to the new one.
		choose(screen, 0, 1);
		// One entry for each of the three types; a fourth would mean the replaced ringtone entry
		// was kept.
		assertEquals(3, entries());
	}

	@Test
	public void aRemoteRingtoneWaitsForWriteSettingsThenForStorage() throws IOException
	{
		canWriteSettings(false);
		// With both permissions missing, WRITE_SETTINGS must be settled first.
		shadowOf(app).denyPermissions(STORAGE);
		Audio570558 screen = open(Audio570558.class);
		choose(screen, 1, 1);
		// The positive button leads to the system screen where the app can be given
		// WRITE_SETTINGS.
		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this package only.
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		// Granted on the settings screen: the storage permission is asked for next.
		canWriteSettings(true);
		// The app op is switched on before the result arrives, because the screen checks it again
		// when the result comes back.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.run();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		// Still waiting for storage, so no ringtone is set yet.
		assertNull(defaults()[0]);

		shadowOf(app).grantPermissions(STORAGE);
		// The recorded request is answered by hand, with the grant already in place so that a
		// check of the permission agrees with the answer.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		// The ringtone choice made before the prompts is carried out now, without choosing it
		// again.
		assertSound(defaults()[0], 0, "Two", served("two.wav").readAllBytes());
		setsEachSound(screen, 1, "Two", served("two.wav"));
	}

	@Test
	public void aRemoteEpisodeBecomesTheNotificationAfterTheStorageRationale() throws IOException
	{
		shadowOf(app).denyPermissions(STORAGE);
		// With the rationale flag set, an explanation is shown before the system request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Audioplayer_1606995202_febce7413b screen = open(Audioplayer_1606995202_febce7413b.class);
		choose(screen, 0, 2);
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
		// Declining the explanation sends no permission request.
		assertNull(shadowOf(screen).getLastRequestedPermission());

		choose(screen, 0, 2);
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		// The pending notification choice for row 0 ("Episode 1") is carried out once storage is
		// granted.
		assertSound(defaults()[1], 1, "Episode 1", served("episode1.wav").readAllBytes());
		setsEachSound(screen, 1, "Episode 2", served("episode2.wav"));
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefusedAndTheRingtoneIsOfferedOnPhonesOnly() throws IOException
	{
		Audio570562 screen = open(Audio570562.class);
		setsEachSound(screen, 1, "Three", served("three.wav"));
		// Snapshot of the defaults; the refusals below must leave it unchanged.
		Uri[] set = defaults();
		phone(TelephonyManager.PHONE_TYPE_NONE);
		// Without telephony the ringtone item is gone; row 0 is the live stream, whose menu still
		// lists notification, alarm and share.
		assertEquals(List.of(6, 2, 3, 4), longPress(screen, 0));
		choose(screen, 0, 2);
		// Choosing the notification item for the live stream only shows a toast naming the sound
		// type.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Row 1 can be set, but with storage unmounted the alarm choice is refused.
		choose(screen, 1, 3);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(set, defaults());
		// Still the three entries from setsEachSound; the refused choices added none.
		assertEquals(3, entries());
	}
	@Test
	public void sharingATrackSendsItsText()
	{
		Audio570562 screen = open(Audio570562.class);
		// Group 4 is the share item.
		choose(screen, 1, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The text joins the track's title with its URL on the local server.
		assertEquals("Listening to Three " + server.url + "audio/three.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
