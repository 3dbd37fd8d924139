package com.quaviren.rezpectordev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: one instance of each service, reached by the
 * screens' bindService calls, and the intents that startService queues delivered to it.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class name, created on first use.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Intents that the screens only bind with: Robolectric lists their binds among the started services. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Start ids count up from 1 across all delivered intents.
     */
    private int startId;

    ServiceHost() {
        // START and the cache intent are bind-only. PLAY is bindable but also delivered to
        // onStartCommand, because it is not in bindOnly.
        bindOnly.add(bindable(new Intent("com.quaviren.rezpectordev.audio.action.START", null, app, AudioService.class)));
        bindable(new Intent("com.quaviren.rezpectordev.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
    }

    private Intent.FilterComparison bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        // onBind runs once per intent here, and its binder answers every matching bindService
        // call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        // FilterComparison compares action, data, type, class, package, component and categories
        // but not extras, so bindOnly matches regardless of extras.
        return new Intent.FilterComparison(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // create() runs the service's onCreate before it is stored.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
        });
    }

    /**
     * Delivers the queued service intents and runs the main looper, until the condition holds.
     *
     * @param condition What to wait for.
     * @param timeoutMillis How long to wait at most.
     * @return Whether the condition came to hold.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            Intent intent;
            // The queue is drained before the looper runs, so work posted from onStartCommand runs
            // in the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                // Intents without a component are skipped.
                if (component != null && !bindOnly.contains(new Intent.FilterComparison(intent))) {
                    service(component.getClassName()).onStartCommand(intent, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep gives background threads time to progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        // A final check counts a condition that came true during the last sleep.
        return condition.getAsBoolean();
    }

    /** Creates a screen from its launcher intent, as Android starts the app. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen)).setup();
    }

    /** Destroys the services, as the end of the app's process would, so that none outlives the test. */
    void stop() {
        services.values().forEach(Service::onDestroy);
        // Cleared so that a later service() call builds a fresh instance.
        services.clear();
    }

    /** Delivers the queued service intents and runs the main looper for a while. */
    void settle(long millis) {
        // The condition never holds, so this always runs for the full time.
        runUntil(() -> false, millis);
    }
}
