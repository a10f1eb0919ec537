package com.ixmenia.ixmenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.solbetec.fragments.FragmentEntry;
import com.solbetec.fragments.NavigationFragment;

import stub.server.StubBackend;

/** Starts the app as Android does, against the stand-in backend, and drives it for the tests. */
public final class AppHarness {
    private AppHarness() {
    }

    /** Points the app's server settings at the stand-in backend. */
    public static void pointAt(StubBackend backend) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit()
                .putString("api_base_url", backend.baseUrl())
                .putString("web_base_url", backend.baseUrl())
                .putString("quotes_base_url", backend.baseUrl() + "quotes/")
                .putString("wechat_base_url", backend.baseUrl())
                .commit();
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Closes the launched apps, as a user leaving them does, so their timers stop before the next test. */
    public static void closeAll() {
        for (ActivityController<?> controller : launched) {
            controller.close();
        }
        launched.clear();
    }

    /** Has closeAll close an app started otherwise than by launch(), as the splash test's. */
    public static <C extends ActivityController<?>> C closeAfterTest(C controller) {
        launched.add(controller);
        return controller;
    }

    /** Launches the manifest's launcher activity. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        main.setClassName(app, info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /**
     * Starts the activity an intent names, after passing the intent through a Parcel as Android
     * does. As on a device, the window is shown before any background task started on the way
     * (e.g. a request from onCreate) can answer.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A follow(Intent intent) throws Exception {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        A activity;
        try {
            activity = (A) Robolectric.buildActivity((Class<A>) Class.forName(copy.getComponent().getClassName()), copy)
                    .setup().get();
        } finally {
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable task : held) {
            android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the background HTTP tasks, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Runs the main looper, with the background tasks, for at least the given time, both on the
     * looper's clock (animations end however slow the machine is) and in real time.
     */
    public static void settle(long millis) throws Exception {
        for (long run = 0; run < millis; run += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the background tasks have all answered, then for the given time. */
    public static void settleAfterTasks(long millis) throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        settle(millis);
    }

    /** The navigation stack's fragment on top, in the activity's navigation_fragment. */
    public static android.app.Fragment top(Activity activity) {
        NavigationFragment nav = (NavigationFragment) activity.getFragmentManager()
                .findFragmentById(R.id.navigation_fragment);
        FragmentEntry entry = nav.fragmentStack.get(nav.fragmentStack.size() - 1);
        return nav.getCurrentManager().findFragmentByTag(entry.tag);
    }

    /**
     * Waits until the navigation stack's top fragment is of the given class and its slide-in has
     * ended (the navigation ignores back taps while it slides), and returns it.
     */
    @SuppressWarnings("unchecked")
    public static <F extends android.app.Fragment> F waitForTop(final Activity activity, final Class<F> type)
            throws Exception {
        waitFor(() -> type.isInstance(top(activity)) && top(activity).getView() != null
                && !((NavigationFragment) activity.getFragmentManager()
                        .findFragmentById(R.id.navigation_fragment)).moving);
        return (F) top(activity);
    }

    /** The first shown view whose text is the given text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable view around it, and runs what the click posts. */
    public static void click(View view) {
        View target = view;
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target == null ? view : target).performClick();
        idle();
    }

    /**
     * Logs in with a password through the app's login screen (the activity the app opens for a
     * member-only job) and waits until the app holds the member.
     */
    public static void logIn(String mobile, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = Robolectric.buildActivity(com.ixmenia.login.LoginOverlayerActivity.class).setup().get();
        idle();
        View root = waitForTop(login, com.ixmenia.login.LoginFragment.class).getView();
        ((android.widget.EditText) root.findViewById(R.id.edt_username)).setText(mobile);
        waitFor(() -> root.findViewById(R.id.editor) != null && root.findViewById(R.id.btn_login) != null);
        ((android.widget.EditText) root.findViewById(R.id.editor)).setText(password);
        click(root.findViewById(R.id.btn_login));
        waitFor(() -> ((MyApplication) app).member.memberId > 0);
    }

    /** The class names of the adapter's rows, in order, each followed by a space. */
    public static String rowKinds(com.solbetec.flexibleadapter.FlexibleAdapter<?> adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.append(adapter.getItem(i).getClass().getSimpleName()).append(' ');
        }
        return rows.toString();
    }

    /** Texts of the shown views, in drawing order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A finger drag by dx, dy pixels from the view's middle, in steps, dispatched to the activity's window. */
    public static void drag(Activity a, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /**
     * Loads Robolectric's native graphics on this thread, before anything runs in the background:
     * loaded from another thread first, they abort the JVM now and then.
     */
    public static void loadNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    /** Renders the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
