package com.norroto.activity.viewermaker;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norroto.Fixture;
import com.norroto.R;

import host.Device;

import java.util.List;

/** The MAKER book "Viagem pelas Águas" (pages 1-3 in chapter 1, 4-6 in chapter 2), opened from the bookshelf. */
final class Book {

    static final String ID = "016BCAF6947EC48AC071C513BC98B132";
    static final String FRIENDLY_ID = "viagem-pelas-aguas";
    static final String CHAPTER_1 = "6FB1F46D452002CCA67EA84D3031C249";
    static final String CHAPTER_2 = "B668D882EFEB31EF13F34319168BCC19";
    /** The files of chapters 1 and 2, as the viewer's page URLs name them. */
    static final String FILES_1 = "/file/1FFA5F28F6B5DD1D00165440F1F6B64D/";
    static final String FILES_2 = "/file/B8C1D85272A9A417465BB28294912103/";

    private Book() {
    }

    /**
     * Starts the app as the launcher does, logs helena.prado in, downloads the unit (the book's id:
     * all of it), opens the book as the bookshelf does and waits for its first page.
     */
    static ViewerActivity open(Device device, String unitId) throws Exception {
        String user = Fixture.startLoggedIn(device);
        Fixture.download(device, FRIENDLY_ID, ID, unitId);
        Fixture.call("action/openMakerPublication?friendlyId=" + FRIENDLY_ID + "&userId=" + user + "&label=undefined", null);
        device.runUntil(() -> device.top() instanceof ViewerActivity, 5000);
        ViewerActivity viewer = (ViewerActivity) device.top();
        waitFor(device, viewer, FILES_1 + "index_alu.html#pagina-1");
        return viewer;
    }

    /** Waits until the viewer's page has loaded the URL ending so and the viewer has set the page up (initTools). */
    static void waitFor(Device device, ViewerActivity viewer, String urlEnd) throws InterruptedException {
        WebView page = viewer.findViewById(R.id.book);
        int before = Device.scripts(page).size();
        device.runUntil(() -> url(viewer).endsWith(urlEnd) && Device.scripts(page).lastIndexOf("norroto.prepareExternalPdf();") >= before, 5000);
    }

    static String url(ViewerActivity viewer) {
        return String.valueOf(shadowOf((WebView) viewer.findViewById(R.id.book)).getLastLoadedUrl());
    }

    /** A script the viewer's page was given: 0 the last, 1 the one before, ... */
    static String script(ViewerActivity viewer, int back) {
        List<String> scripts = Device.scripts(viewer.findViewById(R.id.book));
        return scripts.size() > back ? scripts.get(scripts.size() - 1 - back) : "";
    }
}
