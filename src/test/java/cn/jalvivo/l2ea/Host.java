package cn.jalvivo.l2ea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
}
