/*
 * Tests NorrotoContext's choice of storage folder for books. The strategy comes from
 * R.string.sdcard, which configure() replaces by swapping NorrotoApplication's static context
 * through reflection. The default and SHARED strategies fall back to the app's data dir, and
 * EXTERNAL falls back to shared storage when no removable card is mounted. card() turns the app's
 * external files dir into a removable card in a given state. The stored preference, the
 * confirmSDCard dialogs and MainActivity's low-space dialog are checked in the same way.
 */
package com.norroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.norroto.activity.main.MainActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Where the books go (NorrotoContext's strategies and paths), confirmSDCard, and MainActivity's low-space warning. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's internal data dir, where the default strategy and every fallback end up.
     */
    private final String data = app.getApplicationInfo().dataDir;

    @Test
    public void configuredStrategyFallsBackToTheMountedStorage() {
        String id = "4F0A281B576CE010A2C7471585D7A19D";
        assertEquals(data, NorrotoContext.getFileFolder(false));
        // sliceFileName reverses the name and cuts it into two-character folders, at most four
        // levels deep. The reversed id starts D91A7D58, giving D9/1A/7D/58/, while abcdef reverses
        // to fedcba, giving only three levels.
        assertEquals("D9/1A/7D/58/", NorrotoContext.sliceFileName(id));
        assertEquals("fe/dc/ba/", NorrotoContext.sliceFileName("abcdef"));
        // The file path is the folder, then /data/, then the slices, then the name itself.
        assertEquals(data + "/data/D9/1A/7D/58/" + id, NorrotoContext.getFilePath(id));
        File kept = new File(data, "files/" + id);
        kept.mkdirs();
        // Once a files/<id> folder exists in the data dir, that older location wins over the
        // sliced path.
        assertEquals(kept.getPath(), NorrotoContext.getFilePath(id));

        configure("SHARED");
        // SHARED with shared storage not mounted still gives the data dir.
        assertEquals(data, NorrotoContext.getFileFolder(false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(shared + "/Norroto", NorrotoContext.getFileFolder(false));
        // The second argument true answers the storage root without the /Norroto folder.
        assertEquals(shared, NorrotoContext.getFileFolder(false, true));

        configure("EXTERNAL");
        // EXTERNAL with no removable card falls back to shared storage.
        assertEquals(shared + "/Norroto", NorrotoContext.getFileFolder(false));
        String card = card(Environment.MEDIA_MOUNTED);
        assertEquals(card + "/Norroto", NorrotoContext.getFileFolder(false));
        assertEquals(card, NorrotoContext.getFileFolder(false, true));
    }

    @Test
    public void oddLengthNamesGetWholeTwoCharacterLevels() {
        assertEquals("ed/cb/", NorrotoContext.sliceFileName("abcde"));
        // With an odd length the last character is dropped: a.txt reverses to txt.a, giving
        // tx/t./.
        assertEquals(data + "/data/tx/t./a.txt", NorrotoContext.getFilePath("a.txt"));
    }

    @Test
    public void storedPreferenceWinsUntilRemoved() {
        configure("EXTERNAL");
        NorrotoContext.removeSDCardStrategyPreference();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With no stored preference, true stores the strategy actually used, which is SHARED here
        // because no card is mounted yet.
        assertEquals(shared + "/Norroto", NorrotoContext.getFileFolder(true));
        assertEquals(NorrotoContext.PERSIST_MODE_SHARED, NorrotoContext.getSDCardStrategyPreference());
        String card = card(Environment.MEDIA_MOUNTED);
        NorrotoContext.setSDCardStrategyPreference(NorrotoContext.PERSIST_MODE_EXTERNAL);
        // Setting EXTERNAL does not displace the stored SHARED, so the folder stays on shared
        // storage even though a card is now mounted.
        assertEquals(shared + "/Norroto", NorrotoContext.getFileFolder(false));

        NorrotoContext.removeSDCardStrategyPreference();
        assertNull(NorrotoContext.getSDCardStrategyPreference());
        // Once the preference is removed, the configured EXTERNAL reaches the mounted card.
        assertEquals(card + "/Norroto", NorrotoContext.getFileFolder(true));
        card(Environment.MEDIA_UNMOUNTED);
        // Unmounting the card by itself shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The path stays on the card, but asking for it while the card is unmounted shows the
        // toast.
        assertEquals(card + "/Norroto", NorrotoContext.getFileFolder(true));
        assertEquals("SDCard não instalado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmSDCardAsksStopsOrGoesOn() {
        configure("EXTERNAL");
        NorrotoContext.removeSDCardStrategyPreference();
        int[] ran = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorrotoContext.confirmSDCard(activity, () -> ran[0]++);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noSdCardContinue), shadowOf(ask).getMessage());
        // Going on with no card runs the action once and stores SHARED.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran[0]);
        assertEquals(NorrotoContext.PERSIST_MODE_SHARED, NorrotoContext.getSDCardStrategyPreference());

        NorrotoContext.removeSDCardStrategyPreference();
        NorrotoContext.setSDCardStrategyPreference(NorrotoContext.PERSIST_MODE_EXTERNAL);
        NorrotoContext.confirmSDCard(activity, () -> ran[0]++);
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noSdCard), shadowOf(stop).getMessage());
        // The neutral button of the noSdCard dialog finishes the activity without running the
        // action.
        stop.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, ran[0]);

        card(Environment.MEDIA_MOUNTED);
        NorrotoContext.confirmSDCard(activity, () -> ran[0]++);
        assertEquals(2, ran[0]);
        // With the card mounted, the action runs at once and no new dialog appears.
        assertEquals(stop, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainActivityWarnsBelow500MegabytesFree() {
        Device device = new Device(null, null);
        // ShadowStatFs blocks are 4096 bytes, so 128000 free blocks is 524,288,000 bytes (500
        // MiB), and no dialog appears.
        ShadowStatFs.registerStats(data, 400000, 128000, 128000);
        device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertNull(ShadowDialog.getLatestDialog());
        // 127999 blocks is one block under 500 MiB, so the second launch shows the warning.
        ShadowStatFs.registerStats(data, 400000, 127999, 127999);
        device.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Espaço em disco insuficiente!!", message.getText().toString());
        // The warning leaves the activity running.
        assertFalse(device.top().isFinishing());
    }

    /** The build's strategy setting (R.string.sdcard), as a build with another setting has it. */
    private void configure(String strategy) {
        Resources real = app.getResources();
        // Shares the real assets and configuration, so every string except R.string.sdcard reads
        // as before.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.sdcard ? strategy : super.getString(id);
            }
        };
        // NorrotoContext reads its resources through this static field, so swapping it changes the
        // strategy without a rebuild.
        ReflectionHelpers.setStaticField(NorrotoApplication.class, "context", new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
    }

    /** Makes the app's external files dir a removable card in the given state; answers the card's root. */
    private String card(String state) {
        // Entry 0 of getExternalFilesDirs is the volume that gets marked removable here.
        File dir = app.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        ShadowEnvironment.setExternalStorageState(dir, state);
        // The card's root is the part of the path before /Android/data/.
        return dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data/"));
    }
}
