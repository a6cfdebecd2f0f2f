/*
 * Checks MainActivity against PttServer. The first launch makes and keeps a user id, opens
 * Settings while no username is set, and turns the status from red once its first poll answers.
 * The file also covers the friends and settings actions and the notification that is shown on
 * pause and cancelled on resume. After destroy no polling stays scheduled.
 */
package lanmetro.walkietalkiepptalkvozzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startKeepsOneUserIdOpensSettingsWithoutUsernameAndShowsChannel() throws Exception {
        // Only created, so the red colour is read before start and resume run.
        ActivityController<MainActivity> starting = launcher().create();
        MainActivity first = starting.get();
        assertEquals(Color.RED, statusColor(first));
        starting.start().resume();
        String id = prefs().getString("UniqueUser", "");
        assertFalse(id.isEmpty());
        assertTrue(playedSound(R.raw.commence));
        assertEquals(Settings.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("DEFAULT CHANNEL", text(first, R.id.channel));
        // idleFor(2000) runs the looper tasks due in the next 2 s of fake time, and waitFor then
        // lets the network answer arrive.
        idleFor(2000);
        waitFor(() -> statusColor(first) != Color.RED);

        // A second launch on the same preferences: the id must survive, and with a username set no
        // Settings is started; Canal 999 is shown as public, where an unset Canal showed DEFAULT
        // CHANNEL.
        prefs().edit().putString("username", "Ana").putString("Canal", "999").commit();
        MainActivity again = launch().get();
        assertEquals(id, prefs().getString("UniqueUser", ""));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("Ana", text(again, R.id.username));
        assertEquals("999 PUBLIC CHANNEL", text(again, R.id.channel));
    }

    @Test
    public void friendsShowsComingSoonToast() throws Exception {
        MainActivity main = launch().get();
        main.FriendActivity(null);
        assertEquals("My Friends - Will be implemented in future releases...", toastText());
    }

    @Test
    public void settingsMenuOpensSettings() throws Exception {
        prefs().edit().putString("username", "Ana").commit();
        MainActivity main = launch().get();
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(playedSound(R.raw.next));
    }

    @Test
    public void pauseNotifiesResumeCancelsDestroyStopsPolling() throws Exception {
        ActivityController<MainActivity> controller = launch();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's pause notification is posted with id 0.
        controller.pause();
        Notification running = shadowOf(notifications).getNotification(0);
        assertEquals("Vozzy is running.", shadowOf(running).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        // Changed while paused, to show that resume reads the username again.
        prefs().edit().putString("username", "Bea").commit();
        controller.resume();
        assertNull(shadowOf(notifications).getNotification(0));
        assertEquals("Bea", text(controller.get(), R.id.username));

        controller.pause().stop().destroy();
        assertTrue(playedSound(R.raw.goodbye));
        // After destroy, 3 s of fake time runs any last tasks; Duration.ZERO then means nothing,
        // such as a poll, is still queued.
        idleFor(3000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
