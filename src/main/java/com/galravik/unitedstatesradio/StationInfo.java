package com.galravik.unitedstatesradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the stations. A station id is the resource id of the station's name.
 */
public final class StationInfo {
    private StationInfo() {
    }

    /** The station of a station screen: the name it has in the manifest; 0 for none. */
    public static int getDefaultStationId(Context context) {
        try {
            return (context instanceof Activity) ? context.getPackageManager()
                .getActivityInfo(((Activity)context).getComponentName(), 0).labelRes : 0;
        }
        catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The station's name, or the app's name for no station. */
    public static String getStationName(Context context, int stationId) {
        return context.getString((stationId > 0) ? stationId : R.string.app_name);
    }
}
