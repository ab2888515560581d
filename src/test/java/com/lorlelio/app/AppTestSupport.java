package com.lorlelio.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlelio.app.util.Sdk;
import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement backend on 127.0.0.1. The backend starts
 * before the first Application of a class is created, and restarts with fresh state after each
 * test, so every test begins with a new install and a new server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @After
    public void freshBackend() {
        StubServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        StubServer.stop();
    }

    /** Runs the main looper until cond holds; the backend answers on OkHttp's threads meanwhile. */
    protected static void waitFor(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper's clock run, for the screens' postDelayed refresh and paging. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Pulls ptr down to refresh, with no header animation: under Robolectric its clock stands still while the looper runs. */
    protected static void pullDown(PtrFrameLayout ptr) {
        ptr.setDurationToCloseHeader(0);
        ptr.autoRefresh(true, 0);
    }

    /** Brings the load-more row at pos into view and lets its delayed page request go out. */
    protected static void loadMore(RecyclerView list, int pos) {
        row(list, pos);
        idleFor(0);
        idleFor(1000);
    }

    /** Loads the page behind the load-more row at pos, which the test made the backend fail: the row offers a retry and pull-down is back. */
    protected static void failedPage(final RecyclerView list, final int pos, PtrFrameLayout ptr) {
        loadMore(list, pos);
        waitFor("failed page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(row(list, pos)).contains("加载失败，点击重试");
            }
        });
        assertTrue(ptr.isPullToRefresh());
    }

    /** Taps the load-more row at pos to retry its page. */
    protected static void retry(RecyclerView list, int pos) {
        row(list, pos).performClick();
        idleFor(0);
        idleFor(1000);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Signs in through the app's own login (the sign-in stand-in, then User.Create), which ends by
     * starting MainActivity; the activities started before it are taken off the queue.
     */
    protected static void signIn(final Activity activity) {
        Sdk.login(activity, null);
        started(activity, MainActivity.class);
    }

    /** Waits for the app to start cls; the latest start is taken each time, older ones (guide, login) dropped. */
    protected static Intent started(final Activity activity, final Class<?> cls) {
        final Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = nextStarted(activity);
                return started[0] != null && started[0].getComponent().getClassName().equals(cls.getName());
            }
        });
        return started[0];
    }

    /**
     * Taps target inside list the way a finger would: down and up at target's centre, dispatched
     * to the RecyclerView, so the adapters' item and child-click listeners see it.
     */
    protected static void tap(RecyclerView list, View target) {
        int[] l = new int[2];
        int[] t = new int[2];
        list.getLocationInWindow(l);
        target.getLocationInWindow(t);
        float x = t[0] - l[0] + target.getWidth() / 2f;
        float y = t[1] - l[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at adapterPosition, scrolled into view first; null while the row does not exist. */
    protected static View row(RecyclerView list, int adapterPosition) {
        if (adapterPosition >= list.getAdapter().getItemCount()) {
            return null;
        }
        list.scrollToPosition(adapterPosition);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(adapterPosition);
        return h == null ? null : h.itemView;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Waits for a screen that restarts itself (finish, then a start of its intent) and returns that intent. */
    protected static Intent restarted(final Activity old) {
        waitFor(old.getClass().getSimpleName() + " restarted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return old.isFinishing() && shadowOf(old.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return nextStarted(old);
    }

    /** Fails if cls is among the activities started and not yet taken off the queue. */
    protected static void assertNotStarted(Activity activity, Class<?> cls) {
        for (Intent i; (i = nextStarted(activity)) != null; ) {
            assertNotEquals(cls.getName(), i.getComponent().getClassName());
        }
    }

    /** The texts of the shown TextViews under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    protected static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? new ArrayList<String>() : texts(d.getWindow().getDecorView());
    }

    protected static List<String> signedCalls(String method) {
        List<String> out = new ArrayList<>();
        for (StubServer.SignedCall c : StubServer.calls()) {
            if (c.method.equals(method)) {
                out.add(c.da.toJSONString());
            }
        }
        return out;
    }
}
