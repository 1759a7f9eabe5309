package com.norroto.server;

import com.norroto.Fixture;
import com.norroto.activity.main.MainActivity;

import host.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the app, logs in and downloads a unit through the app's server, as the web UI does. */
final class Books {

    private Books() {
    }

    static void start(Device device) throws Exception {
        Fixture.startBackend();
        device.launch(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        Fixture.call("publications", "stringFilter=&categories=%7B%7D&startingPage=1&totalOfItems=20&forceUpdate=true&downloadStatus=false");
    }

    /** Downloads the unit (the publication's id: all of it) and waits until the download page shows it downloaded. */
    static void download(Device device, String friendlyId, String publicationId, String unitId) throws Exception {
        Fixture.call("downloadDownloadUnit?downloadUnitId=" + unitId + "&publicationId=" + publicationId, null);
        device.runUntil(() -> "DOWNLOADED".equals(status(friendlyId, unitId)), 20000);
    }

    private static String status(String friendlyId, String unitId) {
        try {
            JSONObject unit = new JSONObject(Fixture.call("publicationDetailsByFriendlyId/" + friendlyId, null).body).getJSONObject("downloadUnit");
            JSONArray children = unit.getJSONArray("downloadUnits");
            for (int i = 0; i < children.length(); i++) {
                if (children.getJSONObject(i).getString("id").equals(unitId)) {
                    unit = children.getJSONObject(i);
                }
            }
            return unit.optString("status");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
