/*
 * A single Robolectric test that finds the launcher activities through the package manager, so a
 * new launcher screen is covered without changing the test. Each screen is brought up, laid out at
 * a fixed 480 by 800 pixels, and then walked twice: once for list rows printed to output and once
 * for a drawing saved as a PNG. The MediaServer stays open for all screens and is closed when the
 * loop ends.
 */
package com.mivorio.dev872461.app1010509;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would: the application from the manifest, then each launcher activity
 * created, started and resumed. Prints each screen's title and list rows and saves a PNG of it
 * under target/. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		ServiceHost host = new ServiceHost();
		try (MediaServer server = MediaServer.start(RuntimeEnvironment.getApplication())) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
			for (ResolveInfo screen : screens) {
				Class<? extends Activity> type;
				try {
					// An activity named in the manifest but without a built class is reported and
					// skipped, so the test doesn't fail on it.
					type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
				} catch (ClassNotFoundException e) {
					System.out.println("Not built yet: " + screen.activityInfo.name);
					continue;
				}
				// setup creates, starts and resumes the activity and makes it visible before its
				// views are read.
				Activity activity = Robolectric.buildActivity(type).setup().get();
				host.run();
				View root = activity.getWindow().getDecorView();
				// The view tree is measured and laid out by hand at a fixed size, so the printed
				// rows and the image don't depend on the emulated display.
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
				System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
				printRows(root);
				Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				// Overwrites target/<ActivityName>.png. The target folder must already exist, or
				// FileOutputStream throws and the test fails.
				try (FileOutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}

	/**
	 * Prints only the rows of RecyclerViews, numbered from 1. Only rows that are laid out are
	 * children, so rows outside the 800-pixel height are not printed.
	 */
	private static void printRows(View view)
	{
		if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i)).trim());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printRows(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Joins the text of every TextView under the view in depth-first order, each followed by two
	 * spaces. A view with no text gives an empty string.
	 */
	private static String texts(View view)
	{
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "  ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
