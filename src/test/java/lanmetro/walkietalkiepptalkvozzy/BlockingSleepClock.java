/*
 * Robolectric shadow of SystemClock, installed through @Config by one SettingsTest test. A
 * background thread calling SystemClock.sleep really waits that long before the fake clock moves.
 */
package lanmetro.walkietalkiepptalkvozzy;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** As on a phone, SystemClock.sleep blocks a background thread for that long, besides moving the clock. */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class BlockingSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // The main thread only moves the clock, as a real sleep there would stall the looper the
        // test drives.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
