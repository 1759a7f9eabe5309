/*
 * Downloads a unit that has only index.html and a book chapter that has a page per profile. It
 * opens a file of each through action/openHtml5View. The first file falls back to index.html even
 * when the teacher profile is asked for. The second file gets index_alu.html for the student
 * profile. Each URL loaded is also fetched from the local server, which must answer 200.
 */
package com.norroto.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.norroto.Fixture;
import com.norroto.activity.html5.Html5ViewActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** action/openHtml5View opens Html5ViewActivity on the unit's page for the profile, or its index.html. */
@RunWith(RobolectricTestRunner.class)
public class OpenHtml5ViewTest {

    @Test
    public void opensTheProfilePageOrElseIndex() throws Exception {
        Device device = new Device(null, null);
        Fixture.startLoggedIn(device);
        // ESSIA "Contos da Beira do Rio" (unit with index.html only) and chapter 1 of the MAKER book (index_alu/prof.html).
        Fixture.download(device, "contos-da-beira-do-rio", "4F0A281B576CE010A2C7471585D7A19D", "4F0A281B576CE010A2C7471585D7A19D");
        // The book's chapter 1 holds index_alu.html and index_prof.html.
        Fixture.download(device, "viagem-pelas-aguas", "016BCAF6947EC48AC071C513BC98B132", "6FB1F46D452002CCA67EA84D3031C249");

        // "prof" is asked for, but this unit has only index.html, so that file is the fallback.
        assertEquals("/file/B4E581DB31D9F329232C4B4C857C02EF/index.html", open(device, "B4E581DB31D9F329232C4B4C857C02EF", "prof"));
        assertEquals("/file/1FFA5F28F6B5DD1D00165440F1F6B64D/index_alu.html", open(device, "1FFA5F28F6B5DD1D00165440F1F6B64D", "alu"));
    }

    /**
     * Records the activity count first, then waits until a new activity is on top, so that
     * activity must be the Html5ViewActivity the call opened.
     */
    private static String open(Device device, String fileId, String profile) throws Exception {
        int before = device.activities().size();
        Fixture.call("action/openHtml5View?fileId=" + fileId + "&profile=" + profile, null);
        device.runUntil(() -> device.activities().size() > before, 5000);
        Html5ViewActivity view = (Html5ViewActivity) device.top();
        // The URL is taken from the first WebView under the activity's decor view.
        String url = shadowOf(Device.webViews(view.getWindow().getDecorView()).get(0)).getLastLoadedUrl();
        assertEquals(200, Fixture.call(url.replaceFirst("http://127.0.0.1:\\d+/", ""), null).status);
        // Keeps the leading slash, so the result can be compared as a path like
        // "/file/<id>/index.html".
        return url.replaceFirst("http://127.0.0.1:\\d+", "");
    }
}
