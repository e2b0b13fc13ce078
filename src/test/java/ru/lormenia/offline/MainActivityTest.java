/*
 * Robolectric tests for the main screen, which reports whether the companion app is installed and
 * up to date and sends the user to that app or to its store page. Each test sets up fake installed
 * packages through the shadow package manager, drives the activity through its lifecycle, and then
 * checks the status icon, texts and button, or the intent that a button tap starts. A status
 * change shows only after a pause and resume, because the tests expect the package check to run on
 * resume.
 */
package ru.lormenia.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String BRIEFLY = "ru.lormenia.web";
    private static final String MARKET_PAGE = "market://details?id=" + BRIEFLY;

    /**
     * Robolectric builds a fresh application for each test, so packages installed here do not
     * carry over between tests.
     */
    private final ShadowPackageManager mPackages =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    /**
     * Only the package name and version code are set, which is all the activity's checks read in
     * these tests.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        mPackages.installPackage(info);
    }

    /** Starts the screen as the launcher does, and returns the started intent after a tap. */
    private Intent clickAction() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.status_action).performClick();
        // Returns the first activity intent recorded by Robolectric since the activity started,
        // without actually launching it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Compares the icon by the resource id it was inflated from, and the title and button texts
     * against the given string resources.
     */
    private static void assertState(MainActivity activity, int icon, int title, int action) {
        ImageView iconView = (ImageView) activity.findViewById(R.id.status_icon);
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(title),
                ((TextView) activity.findViewById(R.id.status_title)).getText().toString());
        assertEquals(activity.getString(action),
                ((Button) activity.findViewById(R.id.status_action)).getText().toString());
    }

    @Test
    public void statusFollowsCompanionAppOnEveryResume() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.getSupportActionBar());
        assertState(activity, R.drawable.ic_download, R.string.not_installed_title,
                R.string.not_installed_action);

        // Version code 93 is expected to show the not-updated state, and 94 the ready state.
        install(BRIEFLY, 93);
        // Without this pause and resume the views keep their earlier state, because the status is
        // recomputed on resume.
        controller.pause().resume();
        assertState(activity, R.drawable.ic_download, R.string.not_updated_title,
                R.string.not_updated_action);

        install(BRIEFLY, 94);
        controller.pause().resume();
        assertState(activity, R.drawable.ic_ok, R.string.installed_title,
                R.string.installed_action);
    }

    @Test
    public void actionIconIsTheAppTheButtonLeadsTo() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Button action = (Button) controller.get().findViewById(R.id.status_action);
        // Index 0 is the left compound drawable; with neither a store app nor the companion app
        // installed, the button has none.
        assertNull(action.getCompoundDrawables()[0]);

        Drawable oldStore = new ColorDrawable(Color.GRAY);
        Drawable store = new ColorDrawable(Color.GREEN);
        Drawable briefly = new ColorDrawable(Color.BLUE);
        install("com.google.market", 1);
        mPackages.setApplicationIcon("com.google.market", oldStore);
        controller.pause().resume();
        // With only the older store package present, its icon is used while the companion app is
        // absent.
        assertSame(oldStore, action.getCompoundDrawables()[0]);

        install("com.android.vending", 1);
        mPackages.setApplicationIcon("com.android.vending", store);
        install(BRIEFLY, 93);
        mPackages.setApplicationIcon(BRIEFLY, briefly);
        controller.pause().resume();
        // When both store packages are installed, the icon of com.android.vending wins over
        // com.google.market, because the companion app is still outdated at version 93.
        assertSame(store, action.getCompoundDrawables()[0]);

        install(BRIEFLY, 94);
        controller.pause().resume();
        // Once the companion app is current, the button shows that app's own icon instead of the
        // store's.
        assertSame(briefly, action.getCompoundDrawables()[0]);
    }

    @Test
    public void actionLaunchesReadyCompanionApp() throws Exception {
        install(BRIEFLY, 94);
        // The activity is registered with a MAIN and LAUNCHER filter so that a launcher query for
        // the package resolves to it.
        ComponentName launcher = new ComponentName(BRIEFLY, BRIEFLY + ".Main");
        mPackages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        mPackages.addIntentFilterForActivity(launcher, filter);

        Intent started = clickAction();
        assertEquals(launcher, started.getComponent());
        // Masking keeps only the new-task bit, so other flags the activity may add do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void actionOpensStorePageWhenAbsentOrOutdated() {
        Intent started = clickAction();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(MARKET_PAGE, started.getDataString());

        install(BRIEFLY, 93);
        // An outdated install still leads to the same store page as a missing one.
        assertEquals(MARKET_PAGE, clickAction().getDataString());
    }

    @Test
    public void actionFallsBackToWebPageWithoutMarketApp() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        mPackages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        mPackages.addIntentFilterForActivity(browser, filter);
        // With activity checks on, starting an intent that nothing handles fails; the market URI
        // has no handler here, so the activity must fall back to the http page that the fake
        // browser accepts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertEquals("http://play.google.com/store/apps/details?id=" + BRIEFLY,
                clickAction().getDataString());
    }
}
