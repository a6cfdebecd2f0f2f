/*
 * Robolectric shadow of MediaRecorder for the push-to-talk test. NetworkJobsTest waits for the
 * level bar to reach 12000 and then fall to 0. The 0 comes from level being reset after the first
 * read, not from release.
 */
package lanmetro.walkietalkiepptalkvozzy;

import android.media.MediaRecorder;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** The test's microphone: a started recorder writes VOICE to its output file, at a level read once; a released one throws. */
@Implements(MediaRecorder.class)
public class MicShadow extends ShadowMediaRecorder {

    static final byte[] VOICE = "#!AMR\n test voice".getBytes();
    private int level;
    /**
     * volatile because release and getMaxAmplitude may run on different threads.
     */
    private volatile boolean released;

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            // The output path must be set before start, or this fails with IllegalStateException.
            Files.write(Paths.get(getOutputPath()), VOICE);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        level = 12000;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        released = true;
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (released) {
            throw new IllegalStateException("released"); // as a phone's recorder does
        }
        int sampled = level;
        level = 0;
        return sampled;
    }
}
