package host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import backend.BackendServer;

import com.norroto.R;
import com.norroto.activity.main.MainActivity;
import com.norroto.server.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The start command: starts the backend stand-in, then the app on the Device stand-in under
 * Robolectric, and keeps both running until stopped (Ctrl-C, "quit" on standard input, or
 * --seconds N). Options: --uri URI (a deep link for MainActivity, e.g. SSO with ?token=),
 * --large (large-screen resources), --shots DIR (PNGs of the screens, default target/screens).
 * Standard input takes: shot (a PNG of the screen on top), back, start (the home screen's icon:
 * MainActivity again, in the same process), backend stop, backend start, quit, and, to press the
 * app's own views by id name: click ID, text ID TEXT (a SearchView submits it), item ID POSITION
 * (a list row), bridge ID NAME METHOD [ARG ...] (a page's script calling the web view's JavaScript
 * interface NAME; the last argument takes the rest of the line).
 */
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // App runs in Robolectric's class loader, where this class's statics are fresh: the
        // arguments go through a system property.
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String option(String name, String otherwise) {
        String[] arguments = System.getProperty("launcher.args", "").split("\n");
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].equals(name)) {
                return i + 1 < arguments.length ? arguments[i + 1] : "";
            }
        }
        return otherwise;
    }

    /** The view with that id name, in the window on top first (a popup or dialog, then the activity). */
    @SuppressWarnings("unchecked")
    private static View find(String idName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        Class<?> windows = Class.forName("android.view.WindowManagerGlobal");
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(windows.getMethod("getInstance").invoke(null), "mViews"));
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = id == 0 ? null : roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** Calls a @JavascriptInterface method of a web view's bridge with string arguments, as a page's script does. */
    private static void bridge(String command) throws Exception {
        String[] parts = command.split(" ", 5);
        View view = parts.length < 4 ? null : find(parts[1]);
        Object bridge = view instanceof WebView ? Shadows.shadowOf((WebView) view).getJavascriptInterface(parts[2]) : null;
        if (bridge == null) {
            System.out.println("no bridge " + command);
            return;
        }
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(parts[3]) && method.isAnnotationPresent(JavascriptInterface.class)) {
                int count = method.getParameterCount();
                String[] arguments = count == 0 || parts.length < 5 ? new String[0] : parts[4].split(" ", count);
                try {
                    System.out.println("bridge answers " + method.invoke(bridge, (Object[]) Arrays.copyOf(arguments, count)));
                } catch (InvocationTargetException e) {
                    System.out.println("bridge throws " + e.getCause());
                }
                return;
            }
        }
        System.out.println("no method " + parts[3]);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {

        @Test
        public void run() throws Exception {
            if (option("--large", null) != null) {
                RuntimeEnvironment.setQualifiers("+large");
            }
            Context context = RuntimeEnvironment.getApplication();
            // The backend stand-in listens where the websiteUrl setting points.
            int port = Uri.parse(context.getString(R.string.websiteUrl)).getPort();
            File data = new File("stubs/backend/data");
            BackendServer backend = BackendServer.start(port, data);
            System.out.println("app files: " + context.getFilesDir());
            Device.giveRealFreeSpace(context.getFilesDir());
            Device device = new Device(System.out, new File(option("--shots", "target/screens")));

            Intent intent = new Intent(context, MainActivity.class);
            String uri = option("--uri", null);
            if (uri != null) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
            }
            device.launch(MainActivity.class, intent);
            System.out.println("web UI: http://127.0.0.1:" + HttpServer.getPort() + "/index.html");

            Queue<String> commands = new ConcurrentLinkedQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        commands.add(line.trim());
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();

            long end = Device.realTime() + 1000L * Long.parseLong(option("--seconds", "31536000"));
            while (Device.realTime() < end) {
                device.step();
                String command = commands.poll();
                if ("quit".equals(command)) {
                    break;
                } else if ("shot".equals(command) && device.top() != null) {
                    device.screenshot(device.top());
                } else if ("back".equals(command) && device.top() != null) {
                    device.top().onBackPressed();
                } else if ("start".equals(command)) {
                    device.launch(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                } else if (command != null && command.startsWith("bridge ")) {
                    bridge(command);
                } else if (command != null && command.matches("(click|text|item) \\S+.*")) {
                    String[] parts = command.split(" ", 3);
                    View view = find(parts[1]);
                    if (view == null) {
                        System.out.println("no view " + parts[1]);
                    } else if (parts[0].equals("click")) {
                        view.performClick();
                    } else if (parts[0].equals("item")) {
                        ((AdapterView<?>) view).performItemClick(null, Integer.parseInt(parts[2]), 0);
                    } else if (view instanceof SearchView) {
                        ((SearchView) view).setQuery(parts.length > 2 ? parts[2] : "", true);
                    } else {
                        ((TextView) view).setText(parts.length > 2 ? parts[2] : "");
                    }
                } else if ("backend stop".equals(command)) {
                    backend.stop();
                    System.out.println("backend stopped");
                } else if ("backend start".equals(command)) {
                    backend = BackendServer.start(port, data);
                    System.out.println("backend started");
                }
                Thread.sleep(20);
            }
            backend.stop();
        }
    }
}
