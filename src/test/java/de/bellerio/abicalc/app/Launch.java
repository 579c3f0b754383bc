package de.bellerio.abicalc.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts activities as the system does. An activity that finishes in onCreate gets
 * no further lifecycle calls; follow() starts the activity it asked for in its place.
 */
public final class Launch {

    private Launch() {
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /**
     * Runs the main looper until it and the loaders' background threads (the overview's figures
     * are computed by an AsyncTaskLoader on a real thread) have nothing left to do.
     */
    public static void idle() {
        try {
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) pool.get(null);
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                while ((loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
                shadowOf(Looper.getMainLooper()).idle();
            } while ((loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that {@code from} started, or returns null if it started none. */
    public static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows finished activities to the screen the user ends up on. */
    public static Activity follow(Activity activity) {
        while (activity.isFinishing()) {
            Activity next = next(activity);
            if (next == null) {
                break;
            }
            activity = next;
        }
        return activity;
    }
}
