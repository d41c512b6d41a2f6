package com.garrilia.mp3.lagu.sunda.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen tests' services: AudioService bound as the app binds it, and the intents the app starts delivered. */
class ScreenServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Class<?>> others;
    final ServiceController<AudioService> audio;
    private int startId;

    /** Every track the player opens lasts a minute. The IntentServices given run too, as the PlaylistManagers do. */
    ScreenServices(Class<?>... others) {
        this.others = Arrays.asList(others);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    /** Delivers the intents the app sent to its services, as Android would, until all is quiet. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), service);
                if (service.endsWith("_PlaylistManager") || others.contains(type))
                    handle(type.asSubclass(IntentService.class), intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs an IntentService on an intent the app sent and waits until it has handled it. */
    void handle(Class<? extends IntentService> type, Intent intent) {
        ServiceController<? extends IntentService> service = Robolectric.buildService(type).create();
        service.withIntent(intent).startCommand(0, ++startId);
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as started by the intent (null: its own), then runs what it started. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        run();
        return screen;
    }

    <T extends Activity> ActivityController<T> open(Class<T> type) {
        return open(type, null);
    }

    /** Taps the home screen's row and opens the screen it starts. */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> type, int position) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        return open(type, shadowOf(home).getNextStartedActivity());
    }

    static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row; returns the titles of the track menu it shows. */
    static List<String> trackMenu(Activity screen, int position) {
        row(screen, position).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses the row and picks the track menu entry with that title. */
    static void trackMenu(Activity screen, int position, String title) {
        List<String> titles = trackMenu(screen, position);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(title));
    }
}
