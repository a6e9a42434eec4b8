/*
 * Drives the activity through Robolectric to check that its four volume bars, their percentage
 * labels and the stored preferences follow the live AudioManager stream levels, and that the boost
 * button raises every stream and every equalizer band to its top. The nested shadow replaces the
 * platform equalizer for the whole class, so tests can give it a usable band range, capture the
 * instance, or make its construction fail. Every test starts from openWithLevels, which seeds the
 * streams before setup so the activity reads them when it starts. Boost tests hold the AsyncTask
 * background work in a paused executor and then step the main looper by hand, so the dialog's
 * progress messages can be recorded in order.
 */
package materialized.speakerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullscreenActivityTest.TestEqualizer.class)
public class FullscreenActivityTest {

    /** Robolectric's equalizer has a band range of [0, 0]; this one gives a real range, records the instance, or fails. */
    @Implements(Equalizer.class)
    public static class TestEqualizer extends ShadowEqualizer {
        /**
         * Static so tests can read them after the activity has built its equalizer; openWithLevels
         * resets missing and created before each test, but not session.
         */
        static boolean missing;
        static Equalizer created;
        static int session;
        @RealObject Equalizer equalizer;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            if (missing) {
                throw new UnsupportedOperationException("no equalizer");
            }
            // Recording the real object lets tests check that it is reused across boosts and
            // released on destroy.
            created = equalizer;
            session = audioSession;
            // The real constructor runs only after the missing check, so a failing construction
            // never leaves a live object behind.
            Shadow.invokeConstructor(Equalizer.class, equalizer, from(int.class, priority), from(int.class, audioSession));
        }

        @Implementation
        protected short[] getBandLevelRange() {
            // The boost is expected to set every band to the top of this range, 1500.
            return new short[] {-1500, 1500};
        }
    }

    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    private AudioManager audio;

    @Before
    public void openWithLevels() {
        TestEqualizer.missing = false;
        TestEqualizer.created = null;
        controller = Robolectric.buildActivity(FullscreenActivity.class);
        activity = controller.get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Levels are set between build and setup, so the activity's start-up reads these values
        // and not the defaults.
        setLevels(3, 9, 5, 2);
        controller.setup();
        // Two seconds of main-looper time lets posted start-up work finish before any assertion
        // runs.
        idle(2000);
    }

    private void setLevels(int system, int media, int alarm, int voiceCall) {
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, system, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, media, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceCall, 0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("speakerbooster", Context.MODE_PRIVATE);
    }

    private void assertShown(int system, int media, int alarm, int voiceCall, String systemLabel, String mediaLabel, String alarmLabel) {
        assertEquals(system, bar(R.id.system_seekbar).getProgress());
        assertEquals(media, bar(R.id.media_seekbar).getProgress());
        assertEquals(alarm, bar(R.id.alarm_seekbar).getProgress());
        assertEquals(voiceCall, bar(R.id.voice_call_seekbar).getProgress());
        assertEquals(systemLabel, label(R.id.system_textview));
        assertEquals(mediaLabel, label(R.id.media_textview));
        assertEquals(alarmLabel, label(R.id.alarm_textview));
    }

    private void assertStored(boolean boosted, int system, int media, int alarm, int voiceCall) {
        SharedPreferences stored = preferences();
        // The default is the opposite of the expected flag, so an absent key fails instead of
        // passing by default; the -1 defaults below do the same for the levels.
        assertEquals(boosted, stored.getBoolean("boosted", !boosted));
        assertEquals(system, stored.getInt("systemVolume", -1));
        assertEquals(media, stored.getInt("mediaVolume", -1));
        // The alarm level is stored under notifyVolume.
        assertEquals(alarm, stored.getInt("notifyVolume", -1));
        assertEquals(voiceCall, stored.getInt("voiceCallVolume", -1));
    }

    private void assertStreams(int system, int media, int alarm, int voiceCall) {
        assertEquals(system, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(media, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(alarm, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(voiceCall, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void openingShowsAndStoresTheLiveLevels() {
        // Labels are percentages of each stream's range, for example media 9 of 15 gives 60%; the
        // voice call bar has no label checked.
        assertShown(3, 9, 5, 2, "43%", "60%", "72%");
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.system_textview)).getText();
        RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        // In "43%" index 2 is the percent sign, so the sign is drawn at half size.
        assertEquals(2, text.getSpanStart(spans[0]));
        assertEquals(0.5f, spans[0].getSizeChange(), 0f);
        assertStored(false, 3, 9, 5, 2);
    }

    @Test
    public void movingBarsSetsStreamsLabelsAndStore() {
        // Set beforehand so the stored false below proves that a user move clears the flag.
        preferences().edit().putBoolean("boosted", true).commit();
        SeekBar system = bar(R.id.system_seekbar);
        system.requestFocus();
        // A D-pad right press on the focused bar moves it up one step, since with ranges this
        // small SeekBar's key step is one: system goes from 3 to 4 and voice call from 2 to 3.
        system.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        SeekBar voiceCall = bar(R.id.voice_call_seekbar);
        voiceCall.requestFocus();
        voiceCall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertStreams(4, 9, 5, 3);
        assertShown(4, 9, 5, 3, "57%", "60%", "72%");
        assertStored(false, 4, 9, 5, 3);
    }

    private PausedExecutorService startBoost() {
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTask background work queued here waits until runAll, so the dialog can be inspected
        // while the boost is still under way.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity.findViewById(R.id.fabBoost).performClick();
        return executor;
    }

    private void boost() {
        PausedExecutorService executor = startBoost();

        // The click is expected to give a 50 ms vibration.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        List<String> messages = new ArrayList<>();
        messages.add(shadowOf(dialog).getMessage().toString());
        executor.runAll();
        // Runs main-looper tasks one at a time so each progress message is seen before the next
        // one replaces it; only changes are recorded, so a message that stays up over several
        // tasks counts once.
        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String message = shadowOf(dialog).getMessage().toString();
            if (!message.equals(messages.get(messages.size() - 1))) {
                messages.add(message);
            }
        }
        assertEquals(Arrays.asList("Checking your built-in eQualizer", "Checking your current settings ...", "Calibrating your audio level ...",
                "Finishing ...", "Your audio settings are now optimized. Enjoy!"), messages);
        // Lets any delayed work after the dialog closes settle before the levels are checked.
        idle(2000);
        // 7, 15, 7, 7 are the levels the boost drives the streams to, and every label then reads
        // 100%.
        assertStreams(7, 15, 7, 7);
        assertShown(7, 15, 7, 7, "100%", "100%", "100%");
        assertStored(true, 7, 15, 7, 7);
    }

    @Test
    public void boostRaisesEqualizerAndEveryStream() {
        boost();

        Equalizer equalizer = TestEqualizer.created;
        // Session 0 is the audio session the activity opens its equalizer on.
        assertEquals(0, TestEqualizer.session);
        assertTrue(equalizer.getEnabled());
        assertTrue(equalizer.getNumberOfBands() > 0);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            assertEquals(1500, equalizer.getBandLevel(band));
        }

        boost();
        // A second boost builds no new equalizer, since any new construction would have replaced
        // created.
        assertSame(equalizer, TestEqualizer.created);
        controller.pause().stop().destroy();
        // Destroying the activity releases the equalizer, so any later use of it throws.
        assertThrows(IllegalStateException.class, equalizer::getEnabled);
    }

    @Test
    public void closingDuringBoostDismissesItsDialog() {
        PausedExecutorService executor = startBoost();
        // Destroying while the background work is still held checks that the activity dismisses
        // its dialog on the way out.
        controller.pause().stop().destroy();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The held work runs after the activity is gone; twelve seconds of idling lets any posted
        // steps run, and the streams still end at their tops.
        executor.runAll();
        idle(12000);
        assertStreams(7, 15, 7, 7);
    }

    @Test
    public void boostCompletesWithoutAnEqualizer() {
        // Makes the equalizer constructor throw, so boost() checks that the same messages and
        // levels are reached without an equalizer.
        TestEqualizer.missing = true;
        boost();
    }

    @Test
    public void resumingReadsLevelsChangedWhileAway() {
        controller.pause();
        // Levels are changed and the flag is set while paused, so resume must read the live levels
        // and store them with boosted cleared.
        setLevels(1, 12, 6, 4);
        preferences().edit().putBoolean("boosted", true).commit();
        controller.resume();
        idle(2000);

        assertShown(1, 12, 6, 4, "14%", "80%", "86%");
        assertStored(false, 1, 12, 6, 4);
    }
}
