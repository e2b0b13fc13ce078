/*
 * Shows whether the companion app named by BRIEFLY_PACKAGE is installed and new enough, with a
 * button that either launches it or opens its store page. Each onResume asks the package manager
 * about that app and the two store packages, and keeps the answers in boolean fields. updateViews
 * turns those fields into an icon, texts and a store icon on the button. onClick reads the same
 * fields, so it acts on the state found at the last resume.
 */
package ru.lormenia.offline;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String BRIEFLY_PACKAGE = "ru.lormenia.web";
    private static final String PLAY_PACKAGE = "com.android.vending";
    private static final String PLAY_OLD_PACKAGE = "com.google.market";

    /**
     * Lowest versionCode of the companion app that counts as compatible; isInstalled compares with
     * >=, so 94 passes and 93 does not.
     */
    private static final int BRIEFLY_COMPAT_VERSION = 94;

    /**
     * Set only as a side effect of isInstalled(BRIEFLY_PACKAGE), so it keeps its previous value
     * when the app is not found; onClick therefore also checks isBrieflyInstalled.
     */
    private boolean isBrieflyCompat = false;
    private boolean isBrieflyInstalled = false;
    private boolean isPlayInstalled = false;
    private boolean isPlayOldInstalled = false;

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mDescription;
    private Button mAction;

    /**
     * Assigned in onCreate, so updateViews and openBriefly rely on onCreate having run first.
     */
    private PackageManager mPackageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPackageManager = getPackageManager();

        mIcon = (ImageView) findViewById(R.id.status_icon);
        mTitle = (TextView) findViewById(R.id.status_title);
        mDescription = (TextView) findViewById(R.id.status_description);
        mAction = (Button) findViewById(R.id.status_action);
        mAction.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Probing BRIEFLY_PACKAGE also refreshes isBrieflyCompat; repeating this on every resume
        // picks up installs or updates made while the user was in the store.
        isBrieflyInstalled = isInstalled(BRIEFLY_PACKAGE);
        isPlayInstalled = isInstalled(PLAY_PACKAGE);
        isPlayOldInstalled = isInstalled(PLAY_OLD_PACKAGE);

        updateViews();
    }

    /**
     * Chooses one of three states: installed and compatible, installed but too old, or not
     * installed. ownership names the package whose icon goes on the button: the companion app when
     * it can be launched, otherwise the store that the button will open.
     */
    private void updateViews() {
        int icon;
        String title;
        String description;
        String action;
        String ownership;
        Drawable storeIcon = null;

        if(isBrieflyInstalled) {

            if(isBrieflyCompat) {
                icon = R.drawable.ic_ok;
                title = getString(R.string.installed_title);
                description = getString(R.string.installed_description);
                action = getString(R.string.installed_action);
                ownership = BRIEFLY_PACKAGE;
            } else {
                icon = R.drawable.ic_download;
                title = getString(R.string.not_updated_title);
                description = getString(R.string.not_updated_description);
                action = getString(R.string.not_updated_action);
                // Falls back to the old store package whenever the current one is missing, even if
                // the old one is missing too; the icon lookup below then fails and the button gets
                // no icon.
                ownership = (isPlayInstalled) ? PLAY_PACKAGE: PLAY_OLD_PACKAGE;
            }

        } else {
            icon = R.drawable.ic_download;
            title = getString(R.string.not_installed_title);
            description = getString(R.string.not_installed_description);
            action = getString(R.string.not_installed_action);
            ownership = (isPlayInstalled) ? PLAY_PACKAGE: PLAY_OLD_PACKAGE;
        }

        // A failed lookup is only logged, leaving storeIcon null, so the button's left drawable is
        // cleared rather than left from an earlier state.
        try {
            storeIcon = mPackageManager.getApplicationIcon(ownership);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mIcon.setImageDrawable(getResources().getDrawable(icon));
        mTitle.setText(title);
        mDescription.setText(description);
        mAction.setText(action);
        mAction.setCompoundDrawablesWithIntrinsicBounds(storeIcon, null, null, null);
    }

    /**
     * Tries the market: URI first; if no activity can handle it, ActivityNotFoundException
     * switches to the web URL, which a browser can open. NEW_TASK starts the target in its own
     * task.
     */
    private void openProductPage(String packageName) {
        try {
            // First try to open in Market app
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            // Market app not installed. Try to open it in browser
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openBriefly() {
        Intent i = mPackageManager.getLaunchIntentForPackage(BRIEFLY_PACKAGE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Returns true when the package manager knows the package; NameNotFoundException is logged and
     * gives false. For BRIEFLY_PACKAGE it also sets isBrieflyCompat, e.g. versionCode 100 gives
     * true.
     */
    private boolean isInstalled(String packageName) {

        boolean isInstalled = false;

        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            if(BRIEFLY_PACKAGE.equals(packageName)) {
                isBrieflyCompat = info.versionCode >= BRIEFLY_COMPAT_VERSION;
            }
            isInstalled = true;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isInstalled;
    }

    private void request() {
        ContentResolver cr = this.getContentResolver();
        // The provider requires selectionArgs and reads its key from the first element, so the
        // page key goes there rather than in selection.
        Cursor c = cr.query(OfflineDataProvider.CONTENT_URI, null, null, new String[]{"/popular/"}, null);
        if(c != null) {
            // The provider's cursor has exactly one row, whose html value is null when no asset
            // matched the key.
            c.moveToFirst();
            Log.v("html", c.getString(c.getColumnIndexOrThrow("html")));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.status_action:
                // Launch Briefly only when it is installed and compatible, otherwise open its
                // store page to install or update it.
                if(isBrieflyInstalled && isBrieflyCompat) {
                    openBriefly();
                } else {
                    openProductPage(BRIEFLY_PACKAGE);
                }
                break;
        }
    }
}
