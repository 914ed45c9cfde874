package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.GameServer;

/**
 * README's start command (not part of the test run): does the host's part and no more. It starts the game
 * server stand-in on 127.0.0.1 and points the app at it, lets Robolectric start the Application from the
 * manifest, starts the MAIN/LAUNCHER activity, runs the main looper, taps the views whose id names are given
 * in -Dtaps="id1 id2#3 BACK ..." in order (id#N: the Nth view shown with that id, BACK: the back key,
 * id=text: types text into that field, id=@other: types the text view other shows, WAIT:N: runs N seconds,
 * HOME:N: N seconds in the background), and after each step writes target/launcher/step-N.png of the top window
 * and prints the activity, the texts shown and the requests to the server. It starts the services the app starts and allows the permissions it asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private Application app;

    @Test
    public void run() throws Exception {
        GameServer.start().printRequests = true;
        app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        launch(main.setClassName(app, launcher.activityInfo.name));
        settle();
        show(0);
        int step = 1;
        for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
            if (name.isEmpty()) continue;
            int toasts = ShadowToast.shownToastCount();
            if (name.equals("BACK")) {
                System.out.println("== back");
                List<View> roots = windows();
                View window = roots.get(roots.size() - 1);
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (name.startsWith("WAIT:")) {
                System.out.println("== wait " + name.substring(5) + " s");
                run(Integer.parseInt(name.substring(5)) * 10);
            } else if (name.startsWith("HOME:")) {
                home(Integer.parseInt(name.substring(5)));
            } else if (name.contains("=")) {
                String field = name.substring(0, name.indexOf('='));
                String text = name.substring(name.indexOf('=') + 1);
                if (text.startsWith("@")) text = textOf(text.substring(1));
                View view = find(field);
                System.out.println("== type " + text + " into " + field + (view instanceof EditText ? "" : ": no such field shown"));
                if (view instanceof EditText) {
                    view.requestFocus();
                    ((EditText) view).setText(text);
                }
            } else {
                View view = find(name);
                System.out.println("== tap " + name + (view == null ? ": no such view shown" : ""));
                if (view != null && view.isClickable()) view.performClick();
                else if (view != null) touch(view);
            }
            settle();
            if (ShadowToast.shownToastCount() > toasts) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            show(step++);
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) below.stop();
    }

    // A view that handles no click itself (a list row's text) gets a tap at its centre, as a finger would give it.
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // The home key: the app goes to the background for some seconds and comes back; prints what it notified meanwhile.
    private void home(int seconds) throws Exception {
        System.out.println("== home for " + seconds + " s");
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        List<Notification> before = new ArrayList<>(shadowOf(manager).getAllNotifications());
        top().pause().stop();
        run(seconds * 10);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (!before.contains(posted)) {
                System.out.println("   notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        System.out.println("== back to the app");
        top().restart().resume();
    }

    // Runs the main looper for about three seconds of real and simulated time, starting what the app starts.
    private void settle() throws Exception {
        run(30);
    }

    private void run(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                String cls = service.getComponent().getClassName();
                if (!services.containsKey(cls)) {
                    services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), service).create().get());
                }
                System.out.println("== service started: " + cls);
                services.get(cls).onStartCommand(service, 0, 1);
            }
            // the system's permission dialog, answered Allow
            ShadowActivity.PermissionsRequest asked = top() == null ? null : shadowOf(top().get()).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("== permission asked and allowed: " + String.join(" ", asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                top().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            }
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    launch(next);
                } else {
                    System.out.println("== started outside the app: " + next);
                }
            }
            while (top() != null && top().get().isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause();
                if (top() != null) top().restart().resume();
                done.stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<View> windows() throws Exception {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        for (View root : (List<View>) views.get(WindowManagerGlobal.getInstance())) {
            if (root.isShown()) shown.add(root);
        }
        return shown;
    }

    // "name" is the first view shown with that id name, "name#N" the Nth (a list's rows)
    private View find(String name) throws Exception {
        int nth = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 1;
        int id = idOf(name.contains("#") ? name.substring(0, name.indexOf('#')) : name);
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
            List<View> found = new ArrayList<>();
            collect(roots.get(i), id, found);
            if (found.size() >= nth) return found.get(nth - 1);
        }
        return null;
    }

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    // The text the view with that id name shows, or showed before it was hidden (a text view keeps it).
    private String textOf(String name) throws Exception {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(idOf(name));
            if (view instanceof TextView) return ((TextView) view).getText().toString();
        }
        return "";
    }

    private void collect(View view, int id, List<View> found) {
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private void show(int step) throws Exception {
        System.out.println("== step " + step + ": " + (top() == null ? "no activity" : top().get().getClass().getName()));
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        for (View root : roots) texts(root);
        // the windows laid out as the window manager would and drawn in order, a dialog centred on the screen
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        roots.sort((a, b) -> Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight()));
        for (View root : roots) {
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            root.measure(spec(lp.width, screen.widthPixels), spec(lp.height, screen.heightPixels));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/launcher");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "step-" + step + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int spec(int size, int screen) {
        return View.MeasureSpec.makeMeasureSpec(screen, size == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
    }

    private void texts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (Resources.NotFoundException e) {
                // an id made at run time has no name
            }
            System.out.println("   " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
