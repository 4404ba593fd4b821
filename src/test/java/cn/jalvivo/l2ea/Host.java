package cn.jalvivo.l2ea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.jalvivo.l2ea.source.MC;

import java.io.File;
import java.lang.reflect.Method;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.jalvivo.l2ea.source.BlocksManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/**
 * Does the host's part for the tests and the launcher: starts the stub servers, creates
 * ResourcesService and binds it as Android would, and runs the main looper while other threads work.
 */
public class Host {

    public static ResourcesService startService() {
        StubServers.start();
        BlocksManager.blocksFolder = null;
        Application app = RuntimeEnvironment.getApplication();
        ResourcesService service = Robolectric.buildService(ResourcesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ResourcesService.class), service.onBind(new Intent(app, ResourcesService.class)));
        return service;
    }

    /** Runs the main looper, letting the fake clock follow real time, until cond holds (at most 20 s). */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The file the service keeps block i of hash in. */
    public static File block(String hash, int i) {
        return new File(BlocksManager.blocksFolder + hash + "/" + MC.encrypt(hash, i));
    }

    /**
     * Pulls a SwipeRefreshLayout down. The host draws no frames, so once the spinner's animation has
     * run it ends it as the last frame would; that tells the refresh listener.
     */
    public static void pull(ViewGroup refresh) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {10, 60, 600, 600};
        for (int i = 0; i < 4; i++)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
        View spinner = refresh.getChildAt(1);
        until(() -> spinner.getAnimation() == null);
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
