package com.mivorio.dev872461.app1010509;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form callbacks that record consentPersonalized on the application and show the form once
 * it has loaded.
 */
final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication val$application;

    MivorioApplication$1(MivorioApplication andromoapplication) {
        super();
        val$application = andromoapplication;
    }

    @Override
    public final void a(ConsentStatus status) {
        // Any status other than PERSONALIZED, unknown included, counts as non-personalized.
        if (status.equals(ConsentStatus.PERSONALIZED)) {
            val$application.consentPersonalized = true;
        }
        else {
            val$application.consentPersonalized = false;
        }
    }

    @Override
    public final void b() {
        val$application.consentPersonalized = false;
    }

    @Override
    public final void a() {
        ConsentForm consentform = val$application.consentForm;
        // Falls back to listener.b() when the form is not loaded, when the a(...).b() check is
        // true, or when the dialog fails to show.
        if (consentform.loadState != com.google.ads.consent.ConsentForm.LoadState.LOADED) {
            consentform.listener.b();
        } else if (ConsentInformation.a(consentform.context).b()) {
            consentform.listener.b();
        } else {
            // -1 is MATCH_PARENT for both sides, and ColorDrawable(0) is fully transparent.
            consentform.dialog.getWindow().setLayout(-1, -1);
            consentform.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            consentform.dialog.setOnShowListener(new ConsentForm$3(consentform));
            consentform.dialog.show();
            if (!consentform.dialog.isShowing())
            {
                consentform.listener.b();
                return;
            }
        }
    }
}
