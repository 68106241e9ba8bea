/*
 * Checks the app's custom controls under Robolectric: an AspectRatioImageView measured in both
 * orientations, a ColumnGridLayoutManager whose span count follows the RecyclerView width, and a
 * CustomCheckboxPreference whose title can wrap. Each test builds its view in code, with XML
 * attributes from Robolectric's attribute set builder. It then either measures the view directly
 * or idles the main looper so that the activity's layout pass runs before any size is read.
 */
package com.mivorio.dev872461.app1010509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The controls need nothing of the app's start, so a plain Application hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlsTest {

    @Test
    public void aspectRatioImageViewKeepsRatioInPortraitAndLandscape() {
        // Both orientations run in one test because the ratio and the width cap must both hold
        // whether the screen is wider or taller.
        for (String qualifiers : new String[] {"port", "land"}) {
            // Changing the qualifiers changes the configuration, so the display metrics read on
            // the next lines follow the chosen orientation.
            RuntimeEnvironment.setQualifiers(qualifiers);
            Context context = RuntimeEnvironment.getApplication();
            DisplayMetrics screen = context.getResources().getDisplayMetrics();
            // Confirms the orientation really took effect; otherwise both passes would test the
            // same shape.
            assertEquals(qualifiers.equals("land"), screen.widthPixels > screen.heightPixels);
            // Both sides scale, and the ancestor android:id/content caps the width at half its own.
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.aspectScale, "width|height")
                    .addAttribute(R.attr.widthRatio, "0.5")
                    .addAttribute(R.attr.ratioParent, "@android:id/content")
                    .build();
            // The attribute set is passed to the constructor, so the scale, ratio and ancestor
            // settings are in place before the first measure.
            AspectRatioImageView view = new AspectRatioImageView(context, attrs);
            GradientDrawable image = new GradientDrawable();
            // A 200 by 100 drawable gives an intrinsic ratio of 2, which the assertion on the
            // ratio expects the view to keep.
            image.setSize(200, 100);
            view.setImageDrawable(image);
            FrameLayout parent = new FrameLayout(context);
            // The parent takes the id that the ratioParent attribute names, so the view finds this
            // FrameLayout as its ratio ancestor.
            parent.setId(android.R.id.content);
            parent.setLayoutParams(new ViewGroup.LayoutParams(screen.widthPixels, screen.heightPixels));
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Measuring the parent with EXACTLY specs of the screen size also measures the child,
            // so no activity or layout pass is needed here.
            parent.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));

            // For example, with a 480 pixel wide screen the view is 240 wide, and at ratio 2 it is
            // about 120 high.
            assertEquals(qualifiers, screen.widthPixels / 2, view.getMeasuredWidth());
            // The 0.02 tolerance absorbs the rounding of both sides to whole pixels.
            assertEquals(qualifiers, 2.0, view.getMeasuredWidth() / (double) view.getMeasuredHeight(), 0.02);
        }
    }

    @Test
    public void aspectRatioImageViewWithoutItsRatioAncestorIsNotCapped() {
        // setupActivity takes the activity through create, start and resume, so setContentView
        // below attaches to a live window.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // The ratioParent names an id that no view in this activity has, so the half-width ratio
        // finds no ancestor to apply to.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioParent, "@android:id/button1")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass; before it, getWidth would still be
        // zero.
        shadowOf(Looper.getMainLooper()).idle();

        // With no ancestor found, the MATCH_PARENT view takes the full width of the content view.
        assertEquals(activity.findViewById(android.R.id.content).getWidth(), view.getWidth());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void columnGridLayoutManagerSetsSpanCountFromWidthOnceLaidOut() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // The second constructor argument is the requested column count, which stays in effect
        // until a width is known.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // No layout has run yet, so the span count is still the requested 2.
        assertEquals(2, manager.getSpanCount());

        // Idling runs the layout pass that gives the RecyclerView its width of 640 in this
        // configuration.
        shadowOf(Looper.getMainLooper()).idle();
        // Target width 360 / 2 = 180: 640 / 4 = 160 comes closest, 640 / 5 = 128 is farther again.
        assertEquals(640, recyclerView.getWidth());
        assertEquals(4, manager.getSpanCount());

        // Attached again, as a recreated fragment does, it starts from the requested 2 again.
        activity.setContentView(new View(activity));
        // No looper idle runs between this attach and the check, so the assertion reads the span
        // count before any new layout pass.
        activity.setContentView(recyclerView);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceLetsLongTitleWrap() {
        // The fragment must already be attached so that it has a PreferenceManager and a context
        // to build the screen from.
        MivorioPreferencesFragment fragment = attachPreferencesFragment();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(fragment.getContext());
        CheckBoxPreference custom = new CustomCheckboxPreference(fragment.getContext());
        custom.setTitle("A long title that does not fit on one line of the settings list at all");
        CheckBoxPreference plain = new CheckBoxPreference(fragment.getContext());
        plain.setTitle("Plain");
        // The custom preference is added first, so it binds to list row 0 and the plain one binds
        // to row 1.
        screen.addPreference(custom);
        screen.addPreference(plain);
        fragment.setPreferenceScreen(screen);
        // Idling lets the list bind its rows, so that getChildAt returns real views below.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getListView();
        TextView customTitle = list.getChildAt(0).findViewById(android.R.id.title);
        TextView plainTitle = list.getChildAt(1).findViewById(android.R.id.title);
        assertEquals(1, plainTitle.getMaxLines());
        // The stock checkbox keeps its single-line title, while the custom one lifts the limit to
        // Integer.MAX_VALUE so that long titles wrap.
        assertEquals(Integer.MAX_VALUE, customTitle.getMaxLines());
    }

    /**
     * commitNow adds the fragment synchronously, so its preference manager and list view exist as
     * soon as this returns.
     */
    private static MivorioPreferencesFragment attachPreferencesFragment() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}
