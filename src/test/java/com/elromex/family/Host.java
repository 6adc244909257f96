package com.elromex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: runs the services that the app starts, one
 * instance a class as the system keeps them, and waits for their worker threads.
 */
final class Host {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Runs every service start that is recorded, and those they start, until all is idle. */
    static void runStartedServices() {
        idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            start(intent);
        }
    }

    /** Hands one intent to its service, creating the service when it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            running.put(name, controller);
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Lets the worker threads and then the main looper finish what they have been given. */
    static void idle() {
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
