/*
 * The constructor sets up the fake decoder durations and binds AudioService; the bound instance is
 * also recorded as running, so later start intents reach that same instance. run alternates
 * between idling the main looper and delivering the next started intent, and deliver builds or
 * reuses the target service. open records the controller that view, click, menu, text, visible,
 * list, marked and tapRow all read, so open must come before any of them. Every helper that acts
 * on the screen ends with run, so callers see the result of what it started.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the system's part for the tests and the start: the AudioService that the screens bind is
 * created on binding, each intent the app starts goes to its service (an IntentService handles it
 * at once), and every media source gets a minute's duration, as the device's decoder would give.
 * For the screen tests it also opens a screen and works its views, running what each step starts.
 */
public final class ServiceHost
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final AudioService audio;
	/**
	 * Long-lived services by class name; an IntentService is never kept, and each of its intents
	 * gets a new instance.
	 */
	private final Map<String, Service> running = new HashMap<>();
	/**
	 * One counter shared by all services; the first start command gets id 1.
	 */
	private int startId;
	private ActivityController<? extends Activity> screen;

	public ServiceHost()
	{
		// Every source, whatever its path, reports a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent bind = new Intent(app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create().get();
		// Recorded so that a start intent for AudioService reaches this bound instance instead of
		// a second one.
		running.put(AudioService.class.getName(), audio);
		// A bindService call for AudioService gets the binder of this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
	}

	/** Runs the main looper and hands the started intents to their services until none is left. */
	public void run()
	{
		// At most 200 rounds of 50 ms each, so posts delayed by up to 10 s of looper time can run;
		// after that it returns even if intents remain.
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
			// A started intent must name its component explicitly.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				Service service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
				// getDeclaredMethod searches only the class itself, so the service must declare
				// onHandleIntent rather than inherit it; setAccessible allows the call.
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
			// Turns a reflection failure into a failed test.
			throw new AssertionError(e);
		}
	}

	/** Creates, starts and resumes the screen, then runs what it started. */
	public <T extends Activity> ActivityController<T> open(Class<T> type)
	{
		return open(type, new Intent(app, type));
	}

	public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Later view helpers act on the last screen opened here.
		screen = controller;
		run();
		return controller;
	}

	public View view(int id)
	{
		return screen.get().findViewById(id);
	}

	public void click(int id)
	{
		view(id).performClick();
		run();
	}

	public void menu(int id)
	{
		shadowOf(screen.get()).clickMenuItem(id);
		run();
	}

	public String text(int id)
	{
		return text(screen.get().getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public boolean visible(int id)
	{
		return view(id).getVisibility() == View.VISIBLE;
	}

	public String pref(String key)
	{
		// A named preferences file, separate from the default preferences that MediaServer writes.
		return app.getSharedPreferences("com.mivorio.dev872461.app1010509.AudioActivity", 0).getString(key, null);
	}

	/** Lays the screen's list out at the given height, so that its rows exist. */
	public RecyclerView list(int height)
	{
		RecyclerView list = (RecyclerView) view(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	/** Whether the row shows its track as the current one, in bold. */
	public boolean marked(int position)
	{
		TextView title = (TextView) list(800).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.track_row_title);
		// A title without a typeface counts as not marked.
		return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
	}

	public void tapRow(int position)
	{
		list(800).findViewHolderForAdapterPosition(position).itemView.performClick();
		run();
	}

	public void assertPlaying(String title)
	{
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(title, audio.getCurrentItem().title);
		assertEquals(title, text(R.id.track_title));
		assertTrue(visible(R.id.pause) && !visible(R.id.play));
	}

	/** Gives the list (and, through use, the screen) a layout manager that keeps in [0] the row it is scrolled to, else -1. */
	public static int[] recordScrolls(RecyclerView list, Consumer<LinearLayoutManager> use)
	{
		// A one-element array, so the anonymous layout manager can write into it.
		final int[] scrolledTo = { -1 };
		LinearLayoutManager recording = new LinearLayoutManager(list.getContext())
		{
			@Override
			public void scrollToPositionWithOffset(int position, int offset)
			{
				scrolledTo[0] = position;
				// The scroll still happens; the override only records the position.
				super.scrollToPositionWithOffset(position, offset);
			}
		};
		list.setLayoutManager(recording);
		// Lets the caller hand the same manager to the screen before the scroll under test.
		use.accept(recording);
		return scrolledTo;
	}
}
