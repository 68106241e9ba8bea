/*
 * An Application subclass that enables multidex, keeps the application context in a static field,
 * and counts started activities so it can tell a static listener when the app becomes visible or
 * hidden. onCreate registers the lifecycle callbacks before it stores the static context and calls
 * the startup classes. A nested listener records the user's consent choice on the application and
 * decides whether the consent dialog is shown.
 */
package com.mivorio.dev872461.app1010509;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class MivorioApplication extends AirBopApplication
{
	public static interface VisibilityListener
	{
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * These static fields stay null until onCreate runs, so getAppContext returns null before
	 * then.
	 */
	private static Context appContext;
	private static Resources resources;

    /**
     * There is a single static listener, and setting it replaces any earlier one. While it is
     * null, transitions are still counted but not reported.
     */
    public static VisibilityListener visibilityListener;

    /**
     * This counts activities that are started but not yet stopped. On a switch, the next activity
     * starts before the previous one stops, so the count stays above zero and no
     * hidden-then-visible pair is reported.
     */
    public int startedActivityCount = 0;
    boolean consentPersonalized;
    ConsentForm consentForm;
    private final String nullText;

    public MivorioApplication() {
        nullText = "null";
    }

    public static Context getAppContext() {
        return appContext;
    }

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// MultiDex.install must run here, before any class held in a secondary dex file is loaded,
		// including any loaded from onCreate.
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
				// Only the change from 0 to 1 reports visible, and only the change back to 0
				// reports hidden.
				if(startedActivityCount == 1 && visibilityListener != null)
				{
					visibilityListener.onVisibilityChanged(true);
				}
            }

            @Override
            public void onActivityStopped(Activity activity) {
				startedActivityCount--;
				if(startedActivityCount == 0 && visibilityListener != null)
				{
					visibilityListener.onVisibilityChanged(false);
				}
            }
        });

		resources = getResources();
		appContext = getApplicationContext();
		AppInitializer.initialize();
		AppBootstrap.start(this);
	}

    /**
     * The hidden path passes the static context, which is still null if this is called before
     * onCreate.
     */
    static void applyVisibility(boolean visible) {
        if (visible) {
            AdSessionController.onAppVisible();
        } else {
            AdSessionController.onAppHidden(appContext);
        }
    }

    /**
     * This keeps the application so it can write consentPersonalized and read consentForm, which
     * must be assigned before a() runs.
     */
    static final class ConsentListener extends ConsentFormListener {
        final MivorioApplication application;

        ConsentListener(MivorioApplication application) {
            super();
            this.application = application;
        }

        @Override
        public final void a(ConsentStatus status) {
            // Only PERSONALIZED sets the flag to true, and any other status clears it.
            if (status.equals(ConsentStatus.PERSONALIZED)) {
                application.consentPersonalized = true;
            }
            else {
                application.consentPersonalized = false;
            }
        }

        @Override
        public final void b() {
            application.consentPersonalized = false;
        }

        @Override
        public final void a() {
            ConsentForm consentform = application.consentForm;
            if (consentform.loadState != ConsentForm.LoadState.LOADED) {
                consentform.listener.b();
            } else if (ConsentInformation.a(consentform.context).b()) {
                consentform.listener.b();
            } else {
                // The dialog window is made full-screen with a transparent background before it is
                // shown.
                consentform.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                consentform.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                consentform.dialog.setOnShowListener(new ConsentForm$3(consentform));
                consentform.dialog.show();
                // If show() did not leave the dialog showing, this makes the same listener call as
                // the two branches above.
                if (!consentform.dialog.isShowing())
                {
                    consentform.listener.b();
                }
            }
        }
    }
}
