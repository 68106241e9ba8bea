package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 9 on the four screens: a track from a row's menu becomes the ringtone, notification or
 * alarm sound once WRITE_SETTINGS and the storage permission are held; a live stream is refused;
 * a track is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreensTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private ServiceHost host;
	private Application app;
	private MediaServer server;
	private RingtoneServiceTest.MediaStoreStandIn mediaStore;

	@Before
	public void setUp() throws Exception
	{
		host = new ServiceHost();
		app = host.app;
		server = MediaServer.start(app);
		mediaStore = Robolectric.setupContentProvider(RingtoneServiceTest.MediaStoreStandIn.class, "media");
		ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		T activity = Robolectric.buildActivity(screen).setup().get();
		host.run();
		return activity;
	}

	/** Long-presses the row and returns the groups of its menu's items. */
	private List<Integer> longPress(Activity activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		host.run();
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
		int index = longPress(activity, position).indexOf(group);
		if (index < 0) fail("No item of group " + group);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
		host.run();
	}

	/** Checks the permission dialog's message and presses one of its buttons. */
	private void answer(int message, int button)
	{
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		host.run();
	}

	/** The media entry that the default sound of the type points at. */
	private ContentValues sound(int type)
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		return uri == null ? null : mediaStore.rows.get(ContentUris.parseId(uri));
	}

	private void assertSound(int type, String title, String flag)
	{
		ContentValues row = sound(type);
		assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(flag));
	}

	@Test
	public void aBundledTrackBecomesTheRingtoneNotificationAndAlarmSound()
	{
		Audio570556 screen = open(Audio570556.class);
		choose(screen, 0, 1);
		assertSound(RingtoneManager.TYPE_RINGTONE, "Morning", MediaStore.Audio.AudioColumns.IS_RINGTONE);
		choose(screen, 1, 2);
		assertSound(RingtoneManager.TYPE_NOTIFICATION, "Evening", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
		choose(screen, 0, 3);
		assertSound(RingtoneManager.TYPE_ALARM, "Morning", MediaStore.Audio.AudioColumns.IS_ALARM);
		assertFalse(sound(RingtoneManager.TYPE_ALARM).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(3, mediaStore.rows.size());
	}

	@Test
	public void aRemoteRingtoneWaitsForWriteSettingsThenForStorage()
	{
		canWriteSettings(false);
		shadowOf(app).denyPermissions(STORAGE);
		Audio570558 screen = open(Audio570558.class);
		choose(screen, 1, 1);
		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		// Granted on the settings screen: the storage permission is asked for next.
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.run();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		assertNull(sound(RingtoneManager.TYPE_RINGTONE));

		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertSound(RingtoneManager.TYPE_RINGTONE, "Two", MediaStore.Audio.AudioColumns.IS_RINGTONE);
		assertTrue(sound(RingtoneManager.TYPE_RINGTONE).getAsString(MediaStore.MediaColumns.DATA).endsWith("/Ringtones/two.wav"));
	}

	@Test
	public void aRemoteEpisodeBecomesTheNotificationAfterTheStorageRationaleAndTheAlarm()
	{
		shadowOf(app).denyPermissions(STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Audioplayer_1606995202_febce7413b screen = open(Audioplayer_1606995202_febce7413b.class);
		choose(screen, 0, 2);
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		choose(screen, 0, 2);
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertSound(RingtoneManager.TYPE_NOTIFICATION, "Episode 1", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

		// Held now: the alarm is set at once.
		choose(screen, 1, 3);
		assertSound(RingtoneManager.TYPE_ALARM, "Episode 2", MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefusedAndTheRingtoneIsOfferedOnPhonesOnly()
	{
		phone(TelephonyManager.PHONE_TYPE_NONE);
		Audio570562 screen = open(Audio570562.class);
		assertEquals(List.of(6, 2, 3, 4), longPress(screen, 0));
		choose(screen, 0, 2);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(screen, 1, 3);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
		assertNull(sound(RingtoneManager.TYPE_ALARM));
		assertTrue(mediaStore.rows.isEmpty());
	}

	@Test
	public void sharingATrackSendsItsText()
	{
		Audio570562 screen = open(Audio570562.class);
		choose(screen, 1, 4);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Three " + server.url + "audio/three.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
