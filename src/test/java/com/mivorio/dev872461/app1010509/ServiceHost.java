package com.mivorio.dev872461.app1010509;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the tests and the start: the AudioService that the screens bind is
 * created on binding, each intent the app starts goes to its service (an IntentService handles it
 * at once), and every media source gets a minute's duration, as the device's decoder would give.
 */
public final class ServiceHost
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final AudioService audio;
	private final Map<String, Service> running = new HashMap<>();
	private int startId;

	public ServiceHost()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent bind = new Intent(app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create().get();
		running.put(AudioService.class.getName(), audio);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
	}

	/** Runs the main looper and hands the started intents to their services until none is left. */
	public void run()
	{
		for (int n = 0; n < 200; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
	}

	private void deliver(Intent intent)
	{
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				Service service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				Service service = running.get(type.getName());
				if (service == null) {
					service = Robolectric.buildService(type, intent).create().get();
					running.put(type.getName(), service);
				}
				service.onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
