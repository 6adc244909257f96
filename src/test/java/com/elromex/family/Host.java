package com.elromex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs the services that the app starts, one
 * instance a class as the system keeps them, and waits for their worker threads.
 */
final class Host {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;
    private static Application app;

    private Host() {
    }

    /** Runs every service start that is recorded, and those they start, until all is idle. */
    static void runStartedServices() {
        idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; idle()) {
            // Robolectric records the player's bind as a start too; a bind reaches only onBind
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                start(intent);
            }
        }
    }

    /** Hands one intent to its service, creating the service when it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        newRunIfNeeded();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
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

    /**
     * A test is a new run of the app, as a new process: the services of the last one are gone, and
     * with them the receivers in LocalBroadcastManager, whose instance lives as long as a process.
     */
    private static void newRunIfNeeded() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            running.clear();
            shadowOf(app).clearStartedServices();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    /** Runs AudioCacheService and hands its binder to bindService, as the system does. */
    static AudioCacheService bindAudioCache() {
        newRunIfNeeded();
        AudioCacheService service = start(new Intent("com.elromex.family.AudioCache.action.START", null, app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Records the local broadcasts of the given actions, in the order they come. */
    static List<Intent> listen(String... actions) {
        newRunIfNeeded();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter(actions));
        return received;
    }

    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Idles until the condition holds, for work on threads that no looper waits for. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Lets the worker threads and then the main looper finish what they have been given. */
    static void idle() {
        for (int round = 0; round < 2; round++) {
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the worker threads finish what they have been given, leaving the main looper's tasks. */
    static void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
