/*
 * Reads this app's own activities from the PackageManager, keeps every one except this class as a
 * station, and shows their labels in a list; a tap starts the station at the same list position.
 */
package com.galravik.unitedstatesradio;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the station screens of the manifest and opens the one chosen.
 */
public class MainActivity extends ListActivity {
    /**
     * Filled in the same loop as the adapter's names, so list position i always refers to
     * stations.get(i).
     */
    private final List<ActivityInfo> stations = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> names = new ArrayList<CharSequence>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Skips this activity so that the list holds only the station screens.
                if (!info.name.equals(getClass().getName())) {
                    stations.add(info);
                    names.add(info.loadLabel(getPackageManager()));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Looking up the running app's own package is expected to succeed; wrapping the
            // checked exception stops startup instead of showing an empty list.
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // Starts the chosen activity by its class name within this package.
        startActivity(new Intent().setClassName(this, stations.get(position).name));
    }
}
