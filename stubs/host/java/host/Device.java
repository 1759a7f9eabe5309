package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Android device that runs the app under Robolectric: it launches the activities
 * and services that the app starts, hands activity results back to the activity that asked, keeps
 * the main looper turning, has its shared storage mounted, gives StatFs the real free space, and
 * reports each activity that starts, each URL and script that its web views are given, and each
 * toast and dialog shown.
 */
public class Device {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, IntentForResult> startedFor = new HashMap<>();
    private final Map<WebView, String> seenUrls = new HashMap<>();
    private final Map<WebView, Integer> seenScripts = new HashMap<>();
    private final PrintStream log;
    private final File shots;
    private int shotCount;
    private int toasts;
    private int dialogs;
    private long lastStep = realTime();

    /** log may be null (tests); shots, when not null, receives a PNG of each screen as it starts. */
    public Device(PrintStream log, File shots) {
        this.log = log;
        this.shots = shots;
        // A fixed ANDROID_ID, the same on every run; on a real device this value differs from one
        // device to another.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a7d51e04b68");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** StatFs answers with the real free space of the disk that holds folder. */
    public static void giveRealFreeSpace(File folder) {
        long total = folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE;
        long free = folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats("/", (int) Math.min(Integer.MAX_VALUE, total),
                (int) Math.min(Integer.MAX_VALUE, free), (int) Math.min(Integer.MAX_VALUE, free));
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        Activity top = top();
        if (top != null) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        stack.add(controller);
        T activity = controller.setup().get();
        print("activity " + activityClass.getSimpleName() + " " + intent);
        screenshot(activity);
        return activity;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            activities.add(controller.get());
        }
        return activities;
    }

    /** Runs what is due on the main looper, then plays the system's part once. */
    @SuppressWarnings("unchecked")
    public void step() {
        // The looper's clock follows the real one, so delayed tasks and animations run on time.
        long now = realTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> serviceClass = appClass(service.getComponent());
            print("service " + service);
            if (serviceClass != null) {
                // Each start builds and creates a new service instance and always passes start id
                // 1. Android keeps one running instance, calls onCreate only once, and gives each
                // later start a higher id.
                Robolectric.buildService((Class<? extends Service>) serviceClass, service).create().startCommand(0, 1);
            }
        }
        IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Class<?> activityClass = appClass(started.intent.getComponent());
            if (activityClass == null) {
                // Intents for classes outside the app are only printed and never run. On a device
                // the system would start another app's component for them.
                print("system handles " + started.intent + " " + started.intent.getExtras());
                continue;
            }
            Activity parent = top();
            Activity child = launch((Class<? extends Activity>) activityClass, started.intent);
            if (started.requestCode >= 0 && parent != null) {
                startedFor.put(child, started);
            }
        }
        while (top() != null && top().isFinishing()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            Activity child = controller.get();
            controller.pause().stop().destroy();
            print("finished " + child.getClass().getSimpleName());
            IntentForResult request = startedFor.remove(child);
            if (top() != null) {
                ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
                if (request != null) {
                    shadowOf(parent.get()).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                }
                parent.restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        reportWebViews();
        // Messages shown in windows of their own: toasts and dialogs.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getShownDialogs().size() > dialogs) {
            dialogs = ShadowDialog.getShownDialogs().size();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            print("dialog " + (message == null ? ShadowDialog.getLatestDialog() : message.getText()));
        }
    }

    /** Steps for the given time, with a short pause between steps so other threads can work. */
    public void run(long millis) throws InterruptedException {
        long end = realTime() + millis;
        do {
            step();
            Thread.sleep(10);
        } while (realTime() < end);
    }

    /** Steps until the condition holds, failing after the given time. */
    public void runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = realTime() + millis;
        step();
        while (!condition.getAsBoolean()) {
            if (realTime() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(10);
            step();
        }
    }

    public static List<WebView> webViews(View view) {
        List<WebView> found = new ArrayList<>();
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private void reportWebViews() {
        for (Activity activity : activities()) {
            for (WebView webView : webViews(activity.getWindow().getDecorView())) {
                String url = shadowOf(webView).getLastLoadedUrl();
                if (url != null && !url.equals(seenUrls.get(webView))) {
                    boolean first = seenUrls.put(webView, url) == null;
                    print(activity.getClass().getSimpleName() + " loads " + url);
                    // The page itself is shown in Chromium; here the web view reports it loaded:
                    // from now on each load (Robolectric posts the client's callbacks), and the
                    // one made before, which Robolectric would not report.
                    if (first) {
                        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
                        WebViewClient client = shadowOf(webView).getWebViewClient();
                        if (client != null) {
                            client.onPageStarted(webView, url, null);
                            client.onPageFinished(webView, url);
                        }
                    }
                }
                List<String> scripts = scripts(webView);
                for (int i = seenScripts.getOrDefault(webView, 0); i < scripts.size(); i++) {
                    print(activity.getClass().getSimpleName() + " evaluates " + scripts.get(i));
                }
                seenScripts.put(webView, scripts.size());
            }
        }
    }

    /** Every script the web view was given to evaluate, oldest first. */
    public static List<String> scripts(WebView webView) {
        return ((ShadowScriptedWebView) Shadow.extract(webView)).getEvaluatedScripts();
    }

    /** Saves a PNG of the activity's screen in the shots folder, if there is one. */
    public File screenshot(Activity activity) {
        if (shots == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shots.mkdirs();
        File file = new File(shots, String.format("%03d-%s.png", ++shotCount, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        print("screen " + file);
        return file;
    }

    /** The real time: Robolectric's System.currentTimeMillis in the app's classes is its own clock. */
    public static long realTime() {
        return Instant.now().toEpochMilli();
    }

    private Class<?> appClass(ComponentName component) {
        if (component == null) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void print(String line) {
        if (log != null) {
            log.println(line);
            log.flush();
        }
    }
}
