package com.mivorio.dev872461.app1010509;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

/**
 * Application class that tracks whether any activity is started and reports foreground and
 * background changes to the static visibilityListener.
 */
public class MivorioApplication extends AirBopApplication
{
	public static interface VisibilityListener
	{
		void onVisibilityChanged(boolean visible);
	}

	private static Context appContext;
	private static Resources resources;

    public static VisibilityListener visibilityListener;

    /**
     * Started minus stopped activities. Android starts the next activity before stopping the
     * previous one, so switching screens keeps this above zero.
     */
    public int startedActivityCount = 0;
    boolean consentPersonalized;
    ConsentForm consentForm;
    private final String nullText;

    public MivorioApplication() {
        nullText = "null";
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Has to come after super.attachBaseContext, before classes outside the primary dex are
		// touched.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityStarted(Activity activity) {
				startedActivityCount++;
				// Only the 0 to 1 step counts as becoming visible.
				if(startedActivityCount == 1 && visibilityListener != null)
				{
					visibilityListener.onVisibilityChanged(true);
				}
            }

            @Override
            public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				// Only the 1 to 0 step counts as hidden.
				if(startedActivityCount == 0 && visibilityListener != null)
				{
					visibilityListener.onVisibilityChanged(false);
				}
            }
        });

		// Set before the initializer and bootstrap calls, so getAppContext returns a value from
		// here on.
		resources = getResources();
		appContext = getApplicationContext();
		AppInitializer.initialize();
		AppBootstrap.start(this);
	}

    static void applyVisibility(boolean visible) {
        if (visible) {
            AdSessionController.onAppVisible();
        } else {
            AdSessionController.onAppHidden(appContext);
        }
    }
}
