/*
 * Runs the delayed-audio control screen: it inflates the layout, wires the delay number editor,
 * the record start button and the boost bar, and redraws icons and texts from the bound
 * DafService, preferences and v. setService moves the event listener registration to the new
 * service, and service events, preference changes and onResume all lead to updateUi. Between
 * onStart and onStop an ElapsedUpdater task refreshes elapsed and latency text with 100 ms between
 * runs, and the service level meter drives the visualizer. A tap on the delay row turns editing
 * on; clearDelayInput and disableDelayEdit turn it off again.
 */
package app.billing.ui;

import a.b.k.v;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.audio.level.VolumeMeter;

import com.belberio.app.daf.DafService;
import com.belberio.app.daf.LiveEffectEngine;
import com.belberio.app.daf.MainActivity;
import com.belberio.app.daf.R;
import com.belberio.app.daf.ui.KeyPreImeTextView;
import com.belberio.app.daf.ui.PressableLinearLayout;
import com.belberio.app.daf.visualizer.VisualizerView;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Screen for the delay, boost and recording controls. It follows the bound DafService through its
 * events and saves seek bar moves with v.
 */
public class DafFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, DafService.EventListener {
    /**
     * View references are filled in onViewCreated and are null before it, which is why the refresh
     * methods return early when getView() is null.
     */
    public ConstraintLayout dafLayout;
    public VisualizerView visualizer;
    public PressableLinearLayout delayLayout;
    public KeyPreImeTextView delayText;
    public SeekBar boostBar;
    public TextView boostText;
    public AppCompatImageButton startButton;
    public AppCompatImageView headsetIcon;
    public AppCompatImageView bluetoothIcon;
    public AppCompatImageView recordIcon;
    public AppCompatImageView editIcon;
    public AppCompatImageView voiceIcon;
    public TextView elapseText;
    public TextView latencyText;
    public SharedPreferences prefs;
    /**
     * Bound service, or null; change it through setService so the event listener follows it.
     * ElapsedUpdater reads this field from the executor thread.
     */
    public DafService service;

    public DafFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_daf_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_daf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        delayText = view.findViewById(R.id.delay_value);
        delayLayout = view.findViewById(R.id.delay_layout);
        startButton = view.findViewById(R.id.start);
        dafLayout = view.findViewById(R.id.dafLayout);
        boostBar = view.findViewById(R.id.boost);
        latencyText = view.findViewById(R.id.latency);
        elapseText = view.findViewById(R.id.elapse);
        boostText = view.findViewById(R.id.boost_text);
        headsetIcon = view.findViewById(R.id.headset);
        bluetoothIcon = view.findViewById(R.id.bluetooth);
        voiceIcon = view.findViewById(R.id.voice);
        editIcon = view.findViewById(R.id.edit);
        recordIcon = view.findViewById(R.id.record);
        visualizer = view.findViewById(R.id.visualizer);

        // One key listener and one span instance are kept, so the same objects can be attached on
        // tap and later removed by disableDelayEdit and clearDelayInput.
        keyListener = TextKeyListener.getInstance();
        highlightSpan = new BackgroundColorSpan(getResources().getColor(R.color.daf_blue));
        delayText.setClickable(false);
        delayText.setSingleLine(true);
        delayText.setOnKeyPreImeListener(new KeyPreImeTextView.KeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Only the release of Back is consumed, closing the edit and restoring the text;
                // the press itself falls through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    clearDelayInput();
                    return true;
                }
                return false;
            }
        });

        delayText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The trimmed text is parsed, and empty input goes to the same reset path as bad
                // input: " 150 " passes 150 to v.setDelay, while "" or "99999999999" (beyond int)
                // resets the text from v.getDelay. Returning false leaves the editor's default
                // Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence str = delayText.getText();
                    if (str != null) {
                        str = str.toString().trim();
                    }
                    try {
                        if (TextUtils.isEmpty(str)) {
                            throw new NumberFormatException();
                        }
                        int value = Integer.parseInt(str.toString());
                        a.b.k.v.setDelay(getContext(), value);
                    } catch (NumberFormatException e) {
                        delayText.setText(Integer.toString(a.b.k.v.getDelay(getContext())));
                    }
                    clearDelayInput();
                }
                return false;
            }
        });

        // Turns editing on: key listener, focus, and numeric input with a Done action and no
        // fullscreen editor.
        delayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delayText != null) {
                    delayText.setKeyListener(keyListener);
                    delayText.setFocusable(true);
                    delayText.setFocusableInTouchMode(true);
                    delayText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
                    delayText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    delayText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    delayText.requestFocus();
                }
                Editable editable = delayText.getEditableText();
                if (editable == null) {
                    disableDelayEdit();
                } else {
                    // The highlight covers the whole text and everything is selected, so the first
                    // digit typed replaces the old value; inclusive ends let the highlight grow
                    // over typed characters.
                    editable.setSpan(highlightSpan, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    Selection.selectAll(editable);
                }
                // Posted so the keyboard request runs after the focus request has been handled.
                delayLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(DafFragment.this);
                    }
                });
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DafService service = DafFragment.this.service;
                if (service == null) {
                    return;
                }
                if (service.isRecording()) {
                    service.stopRecording();
                } else {
                    // Without RECORD_AUDIO the permission is requested with code 100 and this tap
                    // does not start recording, even if the user then grants it.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.RECORD_AUDIO}, 100);
                        clearDelayInput();
                        return;
                    }
                    // Recording also does not start when v.m holds and v.checkStoragePermission
                    // does not. Every path still closes any open delay edit.
                    if (a.b.k.v.m(getActivity()) && !a.b.k.v.checkStoragePermission(getActivity())) {
                        clearDelayInput();
                        return;
                    }
                    service.startRecording();
                    clearDelayInput();
                }
            }
        });

        // A touch anywhere on the background closes any open delay edit, and the down event is
        // consumed.
        dafLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    clearDelayInput();
                    return true;
                }
                return false;
            }
        });

        // Progress runs 0 to 9, shown as "Boost: n".
        boostBar.setMax(9);
        boostBar.setOnSeekBarChangeListener(this);
    }

    public static void showKeyboard(DafFragment fragment) {
        InputMethodManager imm = (InputMethodManager)fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // SHOW_FORCED is used because focus was set from code, not by the user touching the field.
        imm.showSoftInput(fragment.delayText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearDelayInput();
        // The listener is dropped with the view; a later onViewCreated fetches it again.
        if (keyListener != null) {
            keyListener.release();
            keyListener = null;
        }
    }

    /**
     * The highlight is removed first in every case. Hiding the keyboard, resetting the text and
     * turning editing off only happen when there is an activity, a focused view and an input
     * method manager; otherwise editing stays on.
     */
    public final void clearDelayInput() {
        if (highlightSpan != null) {
            Editable editable = delayText.getEditableText();
            if (editable != null) {
                editable.removeSpan(highlightSpan);
            }
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The text is rewritten from v.getDelay even after a successful Done, so the field always
        // ends up showing what v returns.
        delayText.setText("" + v.getDelay(activity));
        // disableDelayEdit runs on a later pass of the message queue, after the keyboard hide and
        // the text reset have gone through.
        delayText.post(new Runnable() {
            @Override
            public void run() {
                disableDelayEdit();
            }
        });
    }

    public final void disableDelayEdit() {
        if (delayText == null) {
            return;
        }
        delayText.setFocusable(false);
        delayText.setFocusableInTouchMode(false);
        // With no key listener the text can no longer be typed into.
        delayText.setKeyListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    /**
     * Without a view this does nothing. Without a service only the parts read from preferences and
     * v are refreshed.
     */
    public final void updateUi() {
        if (getView() == null) {
            return;
        }
        if (service != null) {
            if (service.isWiredHeadsetConnected()) {
                headsetIcon.setImageResource(R.drawable.ic_headset_mic_connected);
            } else {
                headsetIcon.setImageResource(R.drawable.ic_headset_mic_disconnected);
            }
            if (service.isScoConnected()) {
                bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_connected);
            } else {
                bluetoothIcon.setImageResource(R.drawable.ic_bluetooth_disconnected);
            }
            // The start button shows as selected and the record icon is disabled for as long as
            // recording runs.
            startButton.setSelected(service.isRecording());
            recordIcon.setEnabled(!service.isRecording());
            elapseText.setText(service.getElapsedText());
            updateLatency(service);
            // The boost controls are disabled while voice recognition is on.
            boostText.setEnabled(!service.isVoiceRecognitionEnabled());
            boostBar.setEnabled(!service.isVoiceRecognitionEnabled());
        }
        FragmentActivity activity = getActivity();
        bluetoothIcon.setEnabled(v.h(activity));
        delayText.setText("" + v.getDelay(activity));
        // The edit-title icon only appears when v.m holds, the same condition that adds the
        // storage check to the start button.
        if (v.m(activity)) {
            recordIcon.setImageResource(R.drawable.ic_archive_enabled);
            if (v.isEditRecordTitle(activity)) {
                editIcon.setImageResource(R.drawable.ic_edit_title_enabled);
            } else {
                editIcon.setImageResource(R.drawable.ic_edit_title_disabled);
            }
            editIcon.setVisibility(View.VISIBLE);
        } else {
            recordIcon.setImageResource(R.drawable.ic_archive_disabled);
            editIcon.setVisibility(View.GONE);
        }
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref.UsingVoiceRecognition", false)) {
            voiceIcon.setImageResource(R.drawable.ic_voice_recognition_enabled);
        } else {
            voiceIcon.setImageResource(R.drawable.ic_voice_recognition_disabled);
        }
        // A programmatic setProgress reports fromUser as false, so this refresh does not write the
        // boost back. The SeekBar clamps to 0..9, so if v.getBoost returned 12 the label would
        // read "Boost: 9".
        boostBar.setProgress(v.getBoost(activity));
        boostText.setText("Boost: " + boostBar.getProgress());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check keeps a second start from scheduling a second task; runs start at once,
        // with 100 ms between the end of one run and the start of the next.
        if (refreshTask == null) {
            refreshTask = MainActivity.executor.scheduleWithFixedDelay(new ElapsedUpdater(this), 0, 100, TimeUnit.MILLISECONDS);
        }
        updateVisualizer();
        // The listener is held in a field because SharedPreferences keeps registered listeners
        // only weakly.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (refreshTask != null) {
            // Cancelling may interrupt a run in progress; clearing the field lets the next onStart
            // schedule again.
            refreshTask.cancel(true);
            refreshTask = null;
        }
        if (service != null) {
            // Detaches the visualizer so the meter stops driving it while the screen is stopped.
            service.getLevelMeter().setListener(null);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * The visualizer is set as the meter's listener and is given the current level once, so it
     * draws without waiting for the next change.
     */
    public final void updateVisualizer() {
        if (getView() == null) {
            return;
        }
        DafService service = this.service;
        if (service == null) {
            return;
        }
        VolumeMeter levelMeter = service.getLevelMeter();
        levelMeter.listener = visualizer;
        visualizer.onVolumeChanged(service.getLevelMeter());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are saved, so the refresh in updateUi never writes back the value it
        // just read.
        if (fromUser) {
            v.setBoost(getContext(), seekBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final position is saved again when a drag ends.
        v.setBoost(getContext(), seekBar.getProgress());
    }

    @Override
    public void onEvent(DafService.ServiceEvent event) {
        // The event is not inspected; every event redraws the whole screen.
        updateUi();
    }

    public TextKeyListener keyListener;
    public BackgroundColorSpan highlightSpan;

    /**
     * The same instance returns early so the listener is never added twice. The old service is
     * unregistered before the new one, and null unbinds. Both refreshes then run against the new
     * value.
     */
    public void setService(DafService service) {
        if (this.service == service) {
            return;
        }
        if (this.service != null) {
            this.service.removeListener(this);
        }
        this.service = service;
        if (this.service != null) {
            this.service.addListener(this);
        }
        updateUi();
        updateVisualizer();
    }

    /**
     * Holds the scheduled refresh; it is non-null only between onStart and onStop.
     */
    public Future refreshTask;
    public DafFragment.PrefListener prefListener = new PrefListener();

    /**
     * Latency shows only while recording, with voice recognition off and detection supported. The
     * text is the measured latency plus the configured delay, to two decimals: 12.5 ms plus 200 ms
     * gives "latency\n212.50ms". The format uses the default locale, so the decimal separator can
     * be a comma.
     */
    public final void updateLatency(DafService service) {
        if (getView() == null) {
            return;
        }
        if (!service.isVoiceRecognitionEnabled() && service.isRecording() && LiveEffectEngine.isLatencyDetectionSupported()) {
            latencyText.setVisibility(View.VISIBLE);
            latencyText.setText(String.format("latency\n%.2fms", LiveEffectEngine.getCurrentLatencyMillis() + LiveEffectEngine.getDelayInMs()));
        } else {
            latencyText.setVisibility(View.GONE);
        }
    }

    /**
     * The changed key is ignored; any preference change redraws the whole screen.
     */
    public class PrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateUi();
        }
    }

}
