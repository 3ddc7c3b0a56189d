package com.alrotix.discocakmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Does the system's part for the app under Robolectric: creates the services that screens bind
 * to, runs each service start that the app records, and idles the main looper in between.
 */
final class Host {

    /**
     * Only the test thread uses this application object, which every helper below reaches.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use and kept for the whole test. The
     * screens' bindings and non-intent starts share these instances. Intent services are never
     * stored here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * While set, run() leaves an intent service's worker busy, as the system does while the user
     * goes on using the screen; a run() without it waits for the worker.
     */
    boolean background;
    /**
     * Intent services whose start has been handed over but whose worker has not been run yet. Each
     * one is destroyed and dropped in finishBusy().
     */
    private final List<ServiceController<? extends Service>> busy = new ArrayList<>();

    Host() {
        // Statics outlive a test in Robolectric's sandbox: the screens of earlier tests must not
        // receive this test's broadcasts, and no list or cache of theirs may be taken for this one's.
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("cacheMaps");
            caches.setAccessible(true);
            caches.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The loaded list is also static, so an earlier test's list would otherwise be seen as
        // already loaded.
        Audio582159_PlaylistManager.setLoadedPlaylist(null);
        // AsyncTasks run at once on the caller's thread; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // AudioService is created first because one of its bindable actions comes from the
        // instance itself.
        AudioService audio = service(AudioService.class);
        bindable(new Intent("com.alrotix.discocakmad.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(audio.getStartAction(), null, app, AudioService.class));
        bindable(new Intent("com.alrotix.discocakmad.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Creates the service, as binding would, and hands its binder to whoever binds with this intent. */
    private void bindable(Intent intent) {
        // The inner call resolves the class from the component; the outer one creates or reuses
        // the shared instance. The binder is registered for this exact intent.
        Service service = service(service(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> service(Intent intent) {
        try {
            // The intent must name a component. A bare action would fail here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            // The service is only created, never started or destroyed. Starts reach it through
            // onStartCommand in start().
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Long-presses the row and picks its context menu's entry of that group, as a user would. */
    void pickContextItem(View row, int groupId) {
        row.performLongClick();
        // Idles the main looper so the long press's context menu is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the newest dialog is the context menu and is an AlertDialog. Anything else fails
        // the cast.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == groupId) {
                // Only the first entry of the group is picked.
                entries.performItemClick(null, i, i);
                // Picks usually start services, so they are run before the test checks anything.
                run();
                return;
            }
        }
        throw new AssertionError("The context menu has no entry of group " + groupId);
    }

    /** Runs the started services until none is left to start, and their workers unless background is set. */
    void run() {
        // Posted work may queue starts, so it runs before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Queued starts always go first. Busy workers are run only once the queue is empty. A
        // worker may queue new starts, so the loop repeats until neither is left. With background
        // set, only the queue is drained.
        while (((intent = shadowOf(app).getNextStartedService()) != null) || (!background && finishBusy())) {
            if (intent != null) {
                start(intent);
            }
            // Each start may post work that queues more starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for each busy worker to finish, then destroys its service; false when none was busy. */
    private boolean finishBusy() {
        if (busy.isEmpty()) {
            return false;
        }
        try {
            // The framework keeps the worker's looper in this private field. Its name must match.
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            for (ServiceController<? extends Service> controller : busy) {
                // Idling the worker's looper runs the onHandleIntent call that onStartCommand
                // queued there.
                shadowOf((Looper) worker.get(controller.get())).idle();
                // Destroyed once its work is done.
                controller.destroy();
            }
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        busy.clear();
        return true;
    }

    private void start(Intent intent) {
        Class<? extends Service> serviceClass = service(intent);
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // An intent service gets the start and does the work on its own thread; the host
            // waits for that thread to finish, then destroys the service; while background is
            // set, it waits only in a later run().
            ServiceController<? extends Service> controller =
                Robolectric.buildService(serviceClass, intent).create();
            IntentService service = (IntentService) controller.get();
            // Flags 0 and start id 1 for every start.
            service.onStartCommand(intent, 0, 1);
            busy.add(controller);
            if (!background) {
                finishBusy();
            }
        }
        else {
            // Other services get the start on the same instance that bindings use.
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, 1);
        }
    }
}
