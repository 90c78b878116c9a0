package com.galravik.unitedstatesradio;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content, its toolbar and title, and the up button
 * that leads back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells which theme families this device offers. */
    public static class MaterialChecker {
        /** "material" themes exist from API 21 on. */
        public boolean isThemeEnabled(Context context, String theme) {
            return "material".equals(theme) && (Build.VERSION.SDK_INT >= 21);
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** Class names of the screen's parent; the first is opened by the up button. */
    public abstract String[] getParentClassNamesArray();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called when ads may be loaded again; no ads are shown (see AdManager). */
    public void onDelayedAdLoad() {
    }

    /** Called with colors for the toolbar and its text; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the options menu; the screen has inflated its own items. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(parent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
