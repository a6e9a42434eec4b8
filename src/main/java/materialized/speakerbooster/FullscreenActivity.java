/*
 * An Android screen that shows sliders for the system, media, alarm and voice-call stream volumes,
 * applies each slider change to the device, and mirrors every value into a private
 * shared-preferences file. setUpControls reads the live volumes into fields and preferences, then
 * wires each seek bar so a change sets its stream, refreshes its label and stores the value with
 * "boosted" cleared. onResume re-reads the device volumes, restores the bars and animates the
 * percentage labels up from zero. The boost button runs BoostTask, which walks a timed dialog
 * through stages that animate the labels to 100, raise every equalizer band and push all four
 * streams to their maximum. When the task ends, it records those maxima with "boosted" set.
 */
package materialized.speakerbooster;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FullscreenActivity extends AppCompatActivity {

    private Vibrator vibrator = null;
    private TextView systemTextView, mediaTextView, alarmTextView;
    private DiscreteSeekBar systemSeekBar, mediaSeekBar, alarmSeekBar, voiceCallSeekBar;
    private SharedPreferences preferences;
    private AudioManager audioManager;
    private Equalizer equalizer;
    private BoostTask boostTask;
    /**
     * The max fields are filled once in setUpControls and later read by BoostTask. The
     * current-volume fields are refreshed by saveCurrentVolumes and serve as getInt defaults.
     */
    private Integer systemMaxVolume = 0, systemVolume = 0, mediaMaxVolume = 0, mediaVolume = 0, alarmMaxVolume = 0, alarmVolume = 0, voiceCallMaxVolume = 0, voiceCallVolume = 0;

    /**
     * Multipliers turn a seek-bar step into a label percentage. For example, system step 7 gives 7
     * * 14.3 = 100.1, which rounds to 100, and media step 15 gives 15 * 6.65 = 99.75, which rounds
     * to 100. The two scale values divide a step instead.
     */
    double systemMultiplier = 14.3, mediaMultiplier = 6.65, alarmMultiplier = 14.3, mediaScale = 7.15, voiceCallScale = 16.6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setUpControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A boost still running finishes, but its dialog closes with this screen rather than leak.
        if (boostTask != null) {
            boostTask.progressDialog.dismiss();
        }
        if (equalizer != null) {
            equalizer.release();
        }
    }

    /**
     * Counts an integer from start to end and redraws the label with a trailing '%' on every
     * frame. onResume starts it from 0, while BoostTask starts it from whatever number the label
     * currently shows.
     */
    public void animateVolumeText(int start, int end, final TextView target) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        //what duration of the animation
        animator.setDuration(1500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setText(formatPercentText(animation.getAnimatedValue().toString()));
            }
        });
        animator.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This must run first so the preferences hold the live stream volumes, including changes
        // made outside the app, before the bars and labels read them back.
        saveCurrentVolumes();
        restoreSeekBarProgress();
        updateVolumeLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each key falls back to its matching field when absent. The alarm stream is stored under
     * "notifyVolume".
     */
    protected void restoreSeekBarProgress() {
        systemSeekBar.setProgress(preferences.getInt("systemVolume", systemVolume));
        mediaSeekBar.setProgress(preferences.getInt("mediaVolume", mediaVolume));
        alarmSeekBar.setProgress(preferences.getInt("notifyVolume", alarmVolume));
        voiceCallSeekBar.setProgress(preferences.getInt("voiceCallVolume", voiceCallMaxVolume));
    }

    /**
     * Overwrites the four stored volumes with what the device reports now and clears the boosted
     * flag. commit writes synchronously, so the values are persisted before the method returns.
     */
    protected void saveCurrentVolumes() {
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("boosted", false);
        editor.putInt("systemVolume", systemVolume);
        editor.putInt("mediaVolume", mediaVolume);
        editor.putInt("notifyVolume", alarmVolume);
        editor.putInt("voiceCallVolume", voiceCallVolume);
        editor.commit();
    }

    /**
     * Only three streams have a label, because voice call has none. For example, a stored media
     * volume of 10 gives 10 * 6.65 = 66.5, which rounds to 67, so the label counts from 0% to 67%.
     */
    public void updateVolumeLabels() {
        animateVolumeText(0, (int) Math.round(preferences.getInt("systemVolume", systemVolume) * systemMultiplier), systemTextView);
        animateVolumeText(0, (int) Math.round(preferences.getInt("mediaVolume", mediaVolume) * mediaMultiplier), mediaTextView);
        animateVolumeText(0, (int) Math.round(preferences.getInt("notifyVolume", alarmVolume) * alarmMultiplier), alarmTextView);
    }

    /**
     * The order here matters. preferences and audioManager must be assigned before
     * saveCurrentVolumes uses them, and saveCurrentVolumes must fill the volume fields before the
     * setStreamVolume calls below read them.
     */
    private void setUpControls() {
        systemTextView = findViewById(R.id.system_textview);
        mediaTextView = findViewById(R.id.media_textview);
        alarmTextView = findViewById(R.id.alarm_textview);

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.preferences = getSharedPreferences("speakerbooster", Context.MODE_PRIVATE);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Handle system stream
        saveCurrentVolumes();

        // The stream maximum is device-specific. BoostTask later uses it as the target for both
        // the bar and the stream.
        systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // Writes back the volume that was just read, so the stream is unchanged. The flag removes
        // any sound or vibration, so opening the screen makes no noise.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        systemSeekBar = findViewById(R.id.system_seekbar);

        systemSeekBar.setProgress(preferences.getInt("systemVolume", systemVolume));
        // fromUser is not checked, so every progress change that reaches this listener sets the
        // stream, with an audible cue from FLAG_PLAY_SOUND, and overwrites the stored value.
        systemSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The label is rebuilt from the raw step, for example step 3 gives 3 * 14.3 =
                // 42.9, which rounds to 43%.
                int percent = (int) Math.round(value * systemMultiplier);
                systemTextView.setText(formatPercentText(String.valueOf(percent)));

                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, value, AudioManager.FLAG_PLAY_SOUND);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("systemVolume", value);
                editor.commit();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        // The identity transform makes the seek bar's indicator show the raw step index rather
        // than the percentage used in the label.
        systemSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }
        });

        mediaSeekBar = findViewById(R.id.media_seekbar);

        mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Like the system stream, this restores the media volume that was just read, without sound
        // or vibration, before the bar is set up.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        mediaSeekBar.setProgress(preferences.getInt("mediaVolume", mediaVolume));
        mediaSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // For example, step 8 gives 8 * 6.65 = 53.2, which rounds to a label of 53%.
                int percent = (int) Math.round(value * mediaMultiplier);
                mediaTextView.setText(formatPercentText(String.valueOf(percent)));

                int half = (int) Math.round(value / mediaScale);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("mediaVolume", value);
                editor.commit();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        mediaSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }
        });

        alarmSeekBar = findViewById(R.id.alarm_seekbar);

        alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The alarm stream gets the same silent write-back of its current level.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        alarmSeekBar.setProgress(preferences.getInt("notifyVolume", alarmVolume));
        alarmSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The alarm label uses the same 14.3 step factor as the system label.
                int percent = (int) Math.round(value * alarmMultiplier);
                alarmTextView.setText(formatPercentText(String.valueOf(percent)));

                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, value, AudioManager.FLAG_PLAY_SOUND);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("notifyVolume", value);
                editor.commit();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        alarmSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }
        });

        voiceCallSeekBar = findViewById(R.id.voice_call_seekbar);

        // The voice-call maximum is read here so BoostTask can push this stream to its top level.
        voiceCallMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        int percent = (int) Math.round(preferences.getInt("voiceCallVolume", systemMaxVolume) * alarmMultiplier);
        // saveCurrentVolumes has already stored "voiceCallVolume", so the default is not reached
        // here and the stream is reset silently to its live level.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, preferences.getInt("voiceCallVolume", voiceCallMaxVolume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        voiceCallSeekBar.setProgress(preferences.getInt("voiceCallVolume", voiceCallMaxVolume));
        voiceCallSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                int percent = (int) Math.round(value / voiceCallScale);

                // Voice-call changes are applied and stored like the other streams, but no label
                // is updated.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, AudioManager.FLAG_PLAY_SOUND);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("boosted", false);
                editor.putInt("voiceCallVolume", value);
                editor.commit();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        voiceCallSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }
        });

        FloatingActionButton boostButton = findViewById(R.id.fabBoost);
        boostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is forwarded to onBoostButtonClick, so that method holds all the boost
                // behaviour.
                onBoostButtonClick(v);
            }
        });
    }

    /**
     * An AsyncTask instance can execute only once, so each click builds a new task. The field
     * keeps only the latest one, which is the one onDestroy reaches.
     */
    public void onBoostButtonClick(View view) {
        vibrator.vibrate(50);
        boostTask = new BoostTask(this);
        boostTask.execute();
    }

    /**
     * Sets every band of the global equalizer to the top of its allowed level range and enables
     * it. Any exception from creating or configuring the effect is swallowed, so the boost
     * continues with the volume changes alone.
     */
    protected void boostEqualizer() {
        short bands;
        try {
            // Priority 5 on audio session 0, which is the global output mix. One equalizer is kept
            // for the screen's life, so later boosts reuse it and it is released at destroy.
            if (equalizer == null) {
                equalizer = new Equalizer(5, 0);
            }

            bands = equalizer.getNumberOfBands();

            for (short b = 0; b < bands; b++) {
                // The level range array holds the minimum then the maximum in millibels, so index
                // 1 is the highest level a band accepts.
                equalizer.setBandLevel(b, equalizer.getBandLevelRange()[1]);
            }

            equalizer.setEnabled(true);
        } catch (Exception ex) {
        }
    }

    // Reads the number shown in a label, ignoring a trailing '%'
    protected Integer parsePercentText(TextView textView) {
        // The label holds whatever animateVolumeText or a seek-bar listener last wrote, normally
        // digits followed by '%'.
        String percentText = textView.getText().toString();

        Integer strippedInteger = 0;

        String strippedEnding = percentText;
        if (percentText != null && percentText.length() > 0) {
            char lastChar = percentText.charAt(percentText.length() - 1);

            // For example, "67%" becomes "67". Text without a trailing '%' is passed through as it
            // is.
            strippedEnding = (lastChar == '%') ? percentText.substring(0, percentText.length() - 1) : percentText;
        }

        try {
            strippedInteger = Integer.parseInt(strippedEnding);
        } catch (NumberFormatException e) {
            // On failure, such as an empty label before any animation, the method returns the
            // initial 0. A caller animating from here then starts at 0.
            System.out.println("Could not parse " + e);
        }

        return strippedInteger;
    }

    /**
     * Appends '%' and shrinks only that last character to half size. For example, "67" becomes
     * "67%" with the span covering the range 2 to 3.
     */
    protected Spannable formatPercentText(String percentText) {
        Spannable span = new SpannableString(percentText + "%");
        span.setSpan(new RelativeSizeSpan(0.5f), span.length() - 1, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * A non-static inner class, so it reads and writes the activity's bars, labels, streams and
     * preferences directly. The constructor's activity reference is used only as the dialog's
     * context.
     */
    private class BoostTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressDialog progressDialog;
        private FullscreenActivity activity;

        public BoostTask(FullscreenActivity activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            // onPreExecute runs on the UI thread inside execute(), before any background work.
            // This means progressDialog is already set by the time onDestroy can dismiss it.
            progressDialog = ProgressDialog.show(this.activity, "", "Checking your built-in eQualizer", true);
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread and only waits. Six 2-second sleeps give about 12 seconds in
         * total, and a stage number from 1 to 5 is published between them.
         */
        protected Integer doInBackground(Void... o) {
            SystemClock.sleep(2000);
            publishProgress(1);
            SystemClock.sleep(2000);
            publishProgress(2);
            SystemClock.sleep(2000);
            publishProgress(3);
            SystemClock.sleep(2000);
            publishProgress(4);
            SystemClock.sleep(2000);
            publishProgress(5);
            SystemClock.sleep(2000);

            return 1;
        }

        protected void  onProgressUpdate(Integer... progress) {
            // Runs on the UI thread in the order the stages were published. Stage 5 matches no
            // case, so the stage 4 message remains until the dialog closes.
            switch (progress[0]) {
                case 1:
                    progressDialog.setMessage("Checking your current settings ...");
                    break;
                case 2:
                    progressDialog.setMessage("Calibrating your audio level ...");

                    int percent = 100;

                    // Each label counts from the number it currently shows up to 100, so all three
                    // reach 100% whatever their earlier levels were.
                    animateVolumeText(parsePercentText(systemTextView), percent, systemTextView);
                    animateVolumeText(parsePercentText(mediaTextView), percent, mediaTextView);
                    animateVolumeText(parsePercentText(alarmTextView), percent, alarmTextView);

                    break;
                case 3:
                    // The equalizer is boosted before the volumes are raised, within the same
                    // stage.
                    boostEqualizer();

                    // Each bar is moved to its stream's maximum, and then the stream itself is set
                    // there with an audible cue.
                    systemSeekBar.setProgress(systemMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    mediaSeekBar.setProgress(mediaMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    alarmSeekBar.setProgress(alarmMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    voiceCallSeekBar.setProgress(voiceCallMaxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceCallMaxVolume, AudioManager.FLAG_PLAY_SOUND);

                    progressDialog.setMessage("Finishing ...");
                    break;
                case 4:
                    progressDialog.setMessage("Your audio settings are now optimized. Enjoy!");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is closed first. Then the maxima are stored as the remembered volumes and
            // the boosted flag is set.
            progressDialog.dismiss();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("boosted", true);
            editor.putInt("systemVolume", systemMaxVolume);
            editor.putInt("mediaVolume", mediaMaxVolume);
            editor.putInt("notifyVolume", alarmMaxVolume);
            editor.putInt("voiceCallVolume", voiceCallMaxVolume);
            editor.commit();
        }
    }
}
