/*
 * Runs the app inside Robolectric and drives it like a phone: run boots the application, launches
 * its launcher activity, then performs each whitespace-separated step and prints a report of the
 * screen after it. Activities live on a private stack of controller entries that mirrors a task:
 * launch pauses and stops the current top and pushes the new one, while pump, run after every step
 * and every launch, idles the main looper, starts whatever the app asked for, and pops and
 * destroys activities that finished, handing results back and resuming the one below. Step names
 * not handled here, and the app's services and intents that leave the app, go to Host, which also
 * gets the step string before the application is first fetched.
 */
package com.lanvobex.jabraassist;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: boots the app through its manifest under Robolectric, then carries out the steps
 * given in the system property "steps" (see README), printing the screen after each.
 * Run through ./start.sh; it is no test (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start
{
    /** The app's activities, the top last. */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * How many toasts the reports have already printed, so each report prints a toast only when a
     * new one appeared since the last; when several arrived in between, only the latest text is
     * shown.
     */
    private int toastsSeen;
    private Application app;

    @Test
    public void run() throws Exception
    {
        String steps = System.getProperty("steps", "").trim();
        // Host sees the steps before getApplication, because with lazy application loading the
        // application object is only created on that first access.
        Host.beforeStart(steps);
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app, steps);
        // The package's launch intent starts the stack; a request code of -1 marks an activity
        // whose result nobody waits for.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        report("start");
        // An empty property gives no steps; each token splits at its first '=' only, so
        // "type=note:a=b" is step "type" with argument "note:a=b", and a token without '=' gets an
        // empty argument.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            String[] kv = step.split("=", 2);
            step(kv[0], kv.length > 1 ? kv[1] : "");
            report(step);
        }
    }

    private void step(String name, String arg) throws Exception
    {
        switch (name) {
            case "open": {
                // The first comma-separated part is the activity's class name and each further
                // part is a string extra "key:value" split at its first colon, e.g.
                // "open=com.x.Detail,id:7" starts com.x.Detail with extra id="7".
                String[] parts = arg.split(",");
                Intent intent = new Intent().setClassName(app, parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] extra = parts[i].split(":", 2);
                    intent.putExtra(extra[0], extra[1]);
                }
                launch(intent, -1);
                break;
            }
            case "click": {
                View view = find(arg);
                // A disabled or hidden view is reported and left alone, as a real tap on it would
                // do nothing.
                if (!view.isEnabled() || !view.isShown()) {
                    System.out.println("   (" + arg + " is " + (view.isShown() ? "disabled" : "not shown") + ": the tap does nothing)");
                    break;
                }
                View row = view;
                // Climbs to the ancestor that sits directly in an AdapterView, i.e. the list row,
                // or to the root when the view is in no list.
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                    row = (View) row.getParent();
                }
                // A plain view inside a list row clicks the row through the list, so its item
                // click listener gets the row's position and id; any other view hands the tap to
                // its nearest clickable ancestor, or to the root when none is clickable.
                if (!view.isClickable() && row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else {
                    while (!view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    view.performClick();
                }
                break;
            }
            case "type": {
                // "type=name:text" replaces the field's text with underscores turned into spaces,
                // e.g. "type=query:two_words" gives "two words"; without a colon the field is
                // cleared.
                String[] parts = arg.split(":", 2);
                ((TextView) find(parts[0])).setText(parts.length > 1 ? parts[1].replace('_', ' ') : "");
                break;
            }
            case "touch": {
                // A finger at screen pixels x,y (as in the PNGs), moved through the further points.
                String[] points = arg.split(":");
                // The loop sends one more event than there are points: DOWN at the first point,
                // MOVE at each later one, and UP repeating the last, e.g. "10,20:30,40" gives DOWN
                // 10,20, MOVE 30,40, UP 30,40, and a single point gives DOWN and UP at the same
                // spot.
                for (int i = 0; i <= points.length; i++) {
                    String[] xy = points[Math.min(i, points.length - 1)].split(",");
                    int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                    // Events go to the top activity's window only, so a dialog shown above it does
                    // not receive them.
                    top().getWindow().getDecorView().dispatchTouchEvent(event);
                    event.recycle();
                }
                break;
            }
            case "scroll": {
                // scroll=<list id name>:<position> brings that row of a list into view.
                String[] parts = arg.split(":");
                // find searches the topmost showing dialog first, so the list is looked up there
                // when a dialog is open.
                View list = find(parts[0]);
                if (list instanceof RecyclerView) {
                    ((RecyclerView) list).scrollToPosition(Integer.parseInt(parts[1]));
                } else {
                    ((AbsListView) list).setSelection(Integer.parseInt(parts[1]));
                }
                break;
            }
            case "menu":
                // The menu item is found by its id name through id, so platform items take the
                // "android:" prefix.
                shadowOf(top()).clickMenuItem(id(arg));
                break;
            case "back": {
                // Back goes to the topmost showing dialog before the activity, as on a phone.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "wait":
                // Time moves on in slices of at most 100 ms of looper clock, e.g. "wait=250" idles
                // 100, 100 and 50 ms; each slice also sleeps a tenth of it in real time (10, 10, 5
                // ms) so background threads get to run, then pumps and draws a frame so scrolls
                // and animations advance.
                for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    Thread.sleep(Math.min(100, left) / 10);
                    pump();
                    if (top() != null) frame();
                }
                break;
            case "png":
                png(arg);
                break;
            case "rotate":
                // The phone turns: the top activity is recreated, as on a configuration change.
                stack.get(stack.size() - 1).controller.recreate();
                break;
            default:
                Host.step(app, name, arg);
        }
        // Whatever the step made the app do (new activities, services, finished activities) is
        // carried out before the report.
        pump();
    }

    /** Runs what the app asked for: started activities and services, finished activities. */
    private void pump()
    {
        // At most one started activity is taken per round and each round idles the looper again;
        // rounds repeat while anything changed, capped at 50 so activities that keep starting one
        // another cannot loop forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            // A start through startActivityForResult on the top activity carries its request code,
            // which is later used to hand back the result.
            ShadowActivity.IntentForResult started = top() == null ? null
                    : shadowOf(top()).getNextStartedActivityForResult();
            // Robolectric logs each start in both lists: it is taken from both, or it would run twice.
            Intent startedByApp = shadowOf(app).getNextStartedActivity();
            if (started != null || startedByApp != null) {
                Intent intent = started != null ? started.intent : startedByApp;
                // An intent counts as outside the app when it names no component, or names another
                // package for which no activity resolves; such intents go to Host instead of the
                // stack.
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())
                        && app.getPackageManager().resolveActivity(intent, 0) == null) {
                    System.out.println("   (intent to outside the app: " + intent + (intent.getData() != null ? " " + intent.getData() : "") + ")");
                    Host.outside(top(), intent);
                } else {
                    launch(intent, started != null ? started.requestCode : -1);
                }
                more = true;
            }
            // Work reported by Host.runServices also counts as a change, so another round follows.
            more |= Host.runServices(app);
            Entry removedTop = null;
            // Walking from the top down keeps the lower indices valid while entries are removed;
            // removedTop holds the old top only when that top itself finished, since an entry
            // lower down never sits at the last index when reached.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (!entry.controller.get().isFinishing()) continue;
                if (i == stack.size() - 1 && removedTop == null) removedTop = entry;
                stack.remove(i);
                // Each finished entry is unwound only through the stages it reached: an activity
                // that finished in onCreate is just destroyed.
                if (entry.resumed) entry.controller.pause();
                if (entry.started) entry.controller.stop();
                entry.controller.destroy();
                more = true;
            }
            if (removedTop != null && top() != null) {
                // A result goes back only when the finished top was started for one (request code
                // 0 or more): its intent, result code and result data reach the new top.
                if (removedTop.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(removedTop.controller.get());
                    shadowOf(top()).receiveResult(removedTop.controller.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                Entry below = stack.get(stack.size() - 1);
                // The activity now on top is restarted and resumed once, unless it already is.
                if (!below.resumed) {
                    below.controller.restart().resume();
                    below.started = below.resumed = true;
                }
            }
            if (!more) return;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> Class<T> load(String name)
    {
        try {
            // An unknown class name becomes an IllegalStateException, which ends the run.
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void launch(Intent intent, int requestCode)
    {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An intent without a component is resolved to the matching activity and given that
            // component, so the new entry and any later CLEAR_TOP match know its class.
            component = app.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName();
            intent.setComponent(component);
        }
        // CLEAR_TASK empties the stack; CLEAR_TOP finishes what lies above an earlier instance.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && activity.getClass().getName().equals(component.getClassName())) {
                // Only marked as finishing here; the pump at the end of launch pops and destroys
                // them after the new entry is pushed. With CLEAR_TOP the earlier instance itself
                // is finished too, so a new one takes its place.
                activity.finish();
            }
        }
        // The current top is paused and stopped only if it is resumed, so an entry already stopped
        // is not stopped twice.
        if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
            Entry below = stack.get(stack.size() - 1);
            below.controller.pause().stop();
            below.resumed = below.started = false;
        }
        // The activity is created with the intent, and the request code is kept so the result can
        // be delivered when it finishes.
        Entry entry = new Entry(Robolectric.buildActivity(Start.<Activity>load(component.getClassName()), intent).create(), requestCode);
        // As on a phone, an activity that finishes in onCreate is neither started nor resumed.
        if (!entry.controller.get().isFinishing()) {
            entry.controller.start().postCreate(null).resume().visible();
            entry.started = entry.resumed = true;
        }
        // The entry is pushed even when it finished in onCreate, so pump unwinds it and resumes
        // the activity below.
        stack.add(entry);
        pump();
    }

    /**
     * One activity on the stack; started and resumed record which lifecycle stages it has reached,
     * so pausing, stopping, restarting and destroying call only the matching controller steps.
     */
    private static final class Entry
    {
        final ActivityController<Activity> controller;
        final int requestCode;
        boolean started;
        boolean resumed;

        Entry(ActivityController<Activity> controller, int requestCode)
        {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    Activity top()
    {
        // Null when the stack is empty, which callers read as the app having closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private static Dialog topDialog()
    {
        // The shadow's list can still hold dismissed dialogs, so the newest one that is still
        // showing is taken, or null when none is.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** An id by its name in the app, or in the platform with an "android:" prefix. */
    private int id(String name)
    {
        // The eight-character "android:" prefix selects the platform's ids; without it the app's
        // own ids are tried first and the platform's second, giving 0 when neither has the name.
        if (name.startsWith("android:")) return app.getResources().getIdentifier(name.substring(8), "id", "android");
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** A view by its id name, or by its text when the name starts with @ (underscores for spaces). */
    private View find(String name)
    {
        Dialog dialog = topDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        // "@sign_in" finds a view whose text is "Sign in", ignoring case and surrounding spaces;
        // any other name is an id name. A name that matches nothing stops the run with an
        // exception.
        View view = name.startsWith("@") ? byText(root, name.substring(1).replace('_', ' ')) : root.findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("No view " + name + " on the screen");
        return view;
    }

    private static View byText(View view, String text)
    {
        // Views laid out off the screen (e.g. a pager's neighbouring pages) can't be clicked.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        // Depth-first in child order, so the first matching view in layout order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out)
    {
        // A hidden view hides its whole subtree; texts are trimmed, empty ones skipped and line
        // breaks flattened so each stays one entry.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void report(String step)
    {
        System.out.println("== " + step);
        Activity top = top();
        System.out.println("   top: " + (top == null ? "(none: the app has closed)" : top.getClass().getName()));
        if (top != null) {
            List<String> out = new ArrayList<>();
            texts(top.getWindow().getDecorView(), out);
            System.out.println("   texts: " + out);
        }
        // The set drops dialogs listed more than once while keeping their order, so each showing
        // dialog is printed once.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (!dialog.isShowing()) continue;
            List<String> out = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), out);
            System.out.println("   dialog: " + out);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification still posted is printed in each report, not only new ones.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Host adds its own lines after the screen's.
        Host.report(app);
    }

    private void png(String path) throws Exception
    {
        Bitmap bitmap = frame();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png: " + path);
    }

    /** Draws the screen, as a phone does every frame (scrolls and animations move on as it draws). */
    private Bitmap frame()
    {
        View root = top().getWindow().getDecorView();
        // Both sides are at least 1 pixel, as a bitmap cannot be created with a zero size, e.g.
        // before the window is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            // The topmost showing dialog is drawn centred over the activity, e.g. a 300-pixel-wide
            // dialog on a 360-pixel-wide screen starts 30 pixels in.
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        return bitmap;
    }
}
