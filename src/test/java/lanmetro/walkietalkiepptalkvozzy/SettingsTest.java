/*
 * Drives the Settings screen opened from MainActivity. The tests cover the username saved at each
 * key and channel steps by Upper, Lower, long presses and Default. They also cover the camera
 * photo kept in preferences and shown again, and the sounds checkbox. Leaving by Exit, the back
 * key or the menu works only once a username is set.
 */
package lanmetro.walkietalkiepptalkvozzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsTest extends AppTestBase {

    /**
     * Each call launches a new MainActivity and opens Settings from the intent it started, so
     * earlier state comes only from preferences.
     */
    Settings settings() throws Exception {
        return openSettings(launch().get()).get();
    }

    @Test
    public void usernameIsSavedAtEachKeyAndShownOnResume() throws Exception {
        ActivityController<MainActivity> main = launch();
        Settings settings = openSettings(main.get()).get();
        EditText name = (EditText) settings.findViewById(R.id.editText);
        name.setText("An");
        // Stored while typing, without leaving the screen.
        assertEquals("An", prefs().getString("username", ""));
        name.append("a");
        assertEquals("Ana", prefs().getString("username", ""));
        main.pause().resume();
        assertEquals("Ana", text(main.get(), R.id.username));
    }

    /**
     * Holds the button until the shown channel changes at least once, then releases even on
     * timeout. The 200 ms real sleep lets the stepping thread see the release, and idleFor(0) runs
     * what it posted.
     */
    static void hold(Settings settings, int button) throws Exception {
        String before = text(settings, R.id.channeltype);
        View view = settings.findViewById(button);
        touch(view, MotionEvent.ACTION_DOWN);
        try {
            waitFor(() -> !before.equals(text(settings, R.id.channeltype)));
        } finally {
            touch(view, MotionEvent.ACTION_UP);
        }
        Thread.sleep(200);
        idleFor(0);
    }

    static int shownChannel(Settings settings) {
        String shown = text(settings, R.id.channeltype);
        // Takes the number after ": ", e.g. "PUBLIC CHANNEL: 999" gives 999. For "DEFAULT CHANNEL"
        // indexOf gives -1, so substring(1) is parsed and throws NumberFormatException.
        return Integer.parseInt(shown.substring(shown.indexOf(':') + 2));
    }

    /**
     * BlockingSleepClock makes the stepping thread's SystemClock.sleep calls take real time
     * between steps.
     */
    @Test
    @Config(shadows = BlockingSleepClock.class)
    public void channelStepsByOneByTenAndBackToDefault() throws Exception {
        Settings settings = settings();
        assertEquals("DEFAULT CHANNEL", text(settings, R.id.channeltype));
        // Upper from DEFAULT gives 1001, labelled hidden; two Lower steps give 999, labelled
        // public.
        settings.Upper(null);
        assertEquals("HIDDEN CHANNEL: 1001", text(settings, R.id.channeltype));
        settings.Lower(null);
        settings.Lower(null);
        assertEquals("PUBLIC CHANNEL: 999", text(settings, R.id.channeltype));

        hold(settings, R.id.upper);
        int up = shownChannel(settings);
        // A hold steps by 10, so the distance from 999 is a multiple of 10, e.g. 1029 after three
        // steps.
        assertTrue(up > 999 && (up - 999) % 10 == 0);
        hold(settings, R.id.lowerbtn);
        int down = shownChannel(settings);
        assertTrue(down < up && (up - down) % 10 == 0);

        settings.Default(null);
        assertEquals("DEFAULT CHANNEL", text(settings, R.id.channeltype));
    }

    @Test
    public void photoFromCameraIsShownSavedAndShownAgain() throws Exception {
        ActivityController<MainActivity> main = launch();
        Settings settings = openSettings(main.get()).get();
        settings.findViewById(R.id.userPhoto).performClick();
        // Tapping the photo asks for ACTION_IMAGE_CAPTURE for a result.
        Intent capture = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        Bitmap picture = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        // A result with a bitmap in data is shown at once and stored as a string in userPhoto; a
        // result without one leaves the stored photo as it was.
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(picture, ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.userPhoto)).getDrawable()).getBitmap());
        String saved = prefs().getString("userPhoto", "");
        assertFalse(saved.isEmpty());
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
        assertEquals(saved, prefs().getString("userPhoto", ""));

        // A new Settings reads userPhoto back, and the 20x30 size must survive the round trip.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Settings next = openSettings(main.get()).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) next.findViewById(R.id.userPhoto)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void soundsCheckboxSavesAndShowsTheSetting() throws Exception {
        Settings settings = settings();
        CheckBox audio = (CheckBox) settings.findViewById(R.id.audio);
        assertTrue(audio.isChecked());
        audio.performClick();
        assertFalse(prefs().getBoolean("audio", true));
        assertFalse(((CheckBox) settings().findViewById(R.id.audio)).isChecked());
    }

    @Test
    public void leavingNeedsAUsername() throws Exception {
        Settings settings = settings();
        // Without a username Exit shows a toast, plays error and keeps Settings open.
        settings.Exit(null);
        assertEquals("You should choose an username!", toastText());
        assertTrue(playedSound(R.raw.error));
        assertFalse(settings.isFinishing());

        prefs().edit().putString("username", "Ana").commit();
        settings.Exit(null);
        assertTrue(playedSound(R.raw.next));
        assertTrue(settings.isFinishing());

        Settings back = settings();
        // Back and the settings menu item are each tried on a new Settings, since the earlier ones
        // are already finishing.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());

        Settings done = settings();
        assertTrue(done.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertTrue(done.isFinishing());
    }

    @Test
    public void noticePlaysTheNoticeSound() throws Exception {
        settings().reproducirAviso("");
        assertTrue(playedSound(R.raw.aviso0));
    }
}
