/*
 * Stand in for the system's service handling in Robolectric tests. bindable connects the app's
 * bind intents to one live instance. startAll drains the shadow application's queue of started
 * services: it delivers each start to a bound instance of the same class, or otherwise to one
 * ServiceController per class kept in static maps together with the last start id given. settle
 * alternates looper idling with startAll until a condition holds or ten seconds pass, while await
 * only idles the looper. The static maps and the broadcast manager's singleton outlive a test,
 * which is why reset must run first in each setup.
 */
package com.mivorio.dev459376.app973202;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: runs the services the app starts, as the system would, and records local
 * broadcasts.
 */
final class TestServices {

    private TestServices() {
    }

    /**
     * Forgets the process-wide state an earlier test left: the local broadcast manager with its
     * receivers, and the registered audio caches.
     */
    static void reset() throws ReflectiveOperationException {
        // Nulling the singleton makes the next getInstance build a fresh manager, so receivers
        // registered by earlier tests receive nothing.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static audioCaches field is cleared in the same way, so the cache service starts the
        // test with no registered caches.
        java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("audioCaches");
        caches.setAccessible(true);
        caches.set(null, null);
        started.clear();
        lastStartIds.clear();
    }

    /** Starts the next service the app asked for, of the given class, with the app's Intent. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // The next queued start must exist and name the requested class; otherwise the test fails
        // here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no service started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        // A fresh instance is built for every call and always receives start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Creates the service and makes the app's binds to it, with the service's START action,
     * connect to its binder, as the system does.
     */
    static <T extends Service> T bindable(Class<T> type, String startAction) {
        Context context = RuntimeEnvironment.getApplication();
        // Each call creates exactly one instance, and every later bind that matches the START
        // action and component returns this instance's binder.
        T service = Robolectric.buildService(type).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(startAction, null, context, type), new ComponentName(context, type), service.onBind(new Intent()));
        return service;
    }

    /** The services started so far, by class, as the system keeps one of each running. */
    private static final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * The last start id handed to each class's started instance, so the first start after creation
     * gets id 1.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();

    /**
     * Hands each service start the app asked for to the bound service of its class, or to the
     * started one, as the system does, until none is left. As on the system, a service that
     * stopped itself with its last start id, or with stopSelf(), is destroyed, its pending starts
     * with it, and the next start creates it anew.
     */
    static void startAll(Service... bound) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service target = null;
            for (Service service : bound) {
                // If two bound services share a class, the last one in the array receives the
                // start.
                if (service.getClass().getName().equals(name)) target = service;
            }
            if (target != null) {
                // Bound services always receive start id 1 and are never destroyed here, whatever
                // stopSelf they call.
                target.onStartCommand(intent, 0, 1);
                ShadowLooper.idleMainLooper();
                continue;
            }
            ServiceController<? extends Service> controller = started.get(name);
            // An instance whose stopSelf id equals the last id it was given has finished, as on
            // the system. For example, after starts 1 and 2, stopSelf(2) destroys it, but
            // stopSelf(1) does not.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(name)) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
                started.put(name, controller);
                lastStartIds.put(name, 0);
            }
            boolean stoppedBefore = shadowOf(controller.get()).isStoppedBySelf();
            int stopIdBefore = shadowOf(controller.get()).getStopSelfId();
            // Start ids rise by one for each start of the same instance and begin again at 1 when
            // the class is created anew.
            int startId = lastStartIds.get(name) + 1;
            lastStartIds.put(name, startId);
            controller.withIntent(intent).startCommand(0, startId);
            // If this start newly sets the stopped-by-self flag while the recorded stop id stays
            // the same, the class comment treats it as stopSelf(). The instance is then destroyed
            // at once and removed from the map. This check is skipped when the flag was already
            // set before this start.
            if (!stoppedBefore && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(controller.get()).getStopSelfId() == stopIdBefore) {
                controller.destroy();
                started.remove(name);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time, and sleeping between checks lets the server and
        // download threads make progress. Queued service starts are not delivered here.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Runs the services the app starts, and the main looper, until the condition holds. */
    static void settle(BooleanSupplier condition, Service... running) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before startAll, so posted work that queues starts runs first
            // and those starts are delivered in the same pass.
            ShadowLooper.idleMainLooper();
            startAll(running);
            if (condition.getAsBoolean()) return;
            // The timeout is checked only after the condition, so a condition that first holds at
            // the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        Context context = RuntimeEnvironment.getApplication();
        // The list is returned while still live; it grows as the main looper delivers broadcasts.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        // Reports whether any recorded broadcast has the action.
        for (Intent intent : received) if (intent.getAction().equals(action)) return true;
        return false;
    }

    static Intent last(List<Intent> received, String action) {
        Intent found = null;
        // Keeps overwriting found, so it returns the latest match, or null if none was recorded.
        for (Intent intent : received) if (intent.getAction().equals(action)) found = intent;
        return found;
    }
}
