/*
 * Tests the catalogue served by the local server: first fetched from the test backend with force
 * update, then answered from storage once the backend stops, with text and category filters,
 * paging and a downloaded-only count. The second test edits a copy of the backend data, first to
 * make the backend forget the session and then to make it refuse the stored password.
 */
package com.norroto;

import static org.junit.Assert.assertEquals;

import com.norroto.managers.PublicationManager;

import host.Device;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The bookshelf's catalogue (fetched, stored, filtered, paged) and a book's details. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * Holds the copy of the backend data that a test may edit.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs after every test, also after a failed assertion, so no backend is left running.
     */
    @After
    public void stopBackend() {
        Fixture.stopBackend();
    }

    private static List<String> titles(JSONObject answer) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray publications = answer.getJSONArray("publications");
        for (int i = 0; i < publications.length(); i++) {
            titles.add(publications.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void listsFiltersAndPagesTheCatalogue() throws Exception {
        new Device(null, null);
        Fixture.startBackend();
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);

        // Arguments follow the raw publications query used elsewhere: text filter, categories
        // JSON, starting page, total of items, force update and download status.
        JSONObject all = Fixture.publications("", "{}", 1, 0, true, false);
        assertEquals(List.of("Atlas do Bairro", "Contos da Beira do Rio", "Viagem pelas Águas"), titles(all));
        assertEquals("UNLOADED", all.getJSONArray("publications").getJSONObject(0).getJSONObject("downloadUnit").getString("status"));
        // From here on the stored catalogue answers.
        Fixture.stopBackend();
        // Searching aguas finds the title spelt Águas, so matching ignores case and accents, as
        // the count for Águas confirms.
        assertEquals(List.of("Viagem pelas Águas"), titles(Fixture.publications("aguas", "{}", 1, 0, false, false)));
        assertEquals(1, PublicationManager.countPublications("Águas"));
        assertEquals(List.of("Atlas do Bairro"), titles(Fixture.publications("", "{\"disciplina\":\"Geografia\"}", 1, 0, false, false)));
        assertEquals(List.of("Atlas do Bairro", "Contos da Beira do Rio"), titles(Fixture.publications("", "{\"ano\":\"7º ano\"}", 1, 0, false, false)));
        // With totalOfItems 2, page 2 holds only the third title, while size still counts all 3.
        JSONObject secondPage = Fixture.publications("", "{}", 2, 2, false, false);
        assertEquals(List.of("Viagem pelas Águas"), titles(secondPage));
        assertEquals(3, secondPage.getInt("size"));
        // Nothing is downloaded yet, so the downloaded-only list is empty.
        assertEquals(0, Fixture.publications("", "{}", 1, 0, false, true).getInt("size"));

        assertEquals("016BCAF6947EC48AC071C513BC98B132", Fixture.details("viagem-pelas-aguas").getString("id"));
        assertEquals("016BCAF6947EC48AC071C513BC98B132",
                new JSONObject(Fixture.call("publicationSummaryByFriendlyId/viagem-pelas-aguas", null).body).getString("id"));
    }

    @Test
    public void refreshLogsInAgainWhenTheBackendForgotTheSessionOrAnswers401() throws Exception {
        File data = temp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/backend/data"), data);
        new Device(null, null);
        Fixture.startBackend(data);
        Fixture.login(Fixture.LOGIN, Fixture.PASSWORD);
        // A restart makes the backend forget the session, and the forced refresh must still
        // succeed by logging in again.
        Fixture.stopBackend();
        Fixture.startBackend(data);
        assertEquals(3, Fixture.publications("", "{}", 1, 0, true, false).getInt("size"));

        // The password was changed elsewhere: the stored one no longer logs in, and the bookshelf is told so.
        File users = new File(data, "users.json");
        // Replacing the password in the backend's users.json makes the app's saved one wrong, and
        // a forced refresh then answers 401.
        FileUtils.writeStringToFile(users, FileUtils.readFileToString(users, StandardCharsets.UTF_8).replace(Fixture.PASSWORD, "Giz2025"), StandardCharsets.UTF_8);
        Fixture.stopBackend();
        Fixture.startBackend(data);
        assertEquals(401, Fixture.call("publications", "stringFilter=&categories=%7B%7D&startingPage=1&totalOfItems=0&forceUpdate=true&downloadStatus=false").status);
    }
}
