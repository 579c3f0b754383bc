package de.bellerio.abicalc.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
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
