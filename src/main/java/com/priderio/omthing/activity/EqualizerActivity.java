/*
 * Shows a ten-band equalizer for the connected headset: ten vertical sliders and a horizontal
 * strip of presets, two editable custom slots followed by six built-in curves. On service
 * connection it asks the device for its curve with command 84, builds the preset list, restores
 * the last saved selection and fills the sliders and strip. Device replies and slider drags both
 * write into presets and selectedIndex, which the other methods read; ending a drag sends all ten
 * values with command 83. A Handler sequences UI follow-up: message 1 highlights and centres the
 * selected preset once layout exists, message 2 saves the current equalizer shortly after an edit.
 */
package com.priderio.omthing.activity;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lib.common.core.util.PreferenceUtils;
import lib.headset.app.device.CommandBuilder;
import lib.headset.app.equalizer.Equalizer;
import lib.headset.app.log.LogUtils;
import lib.headset.app.model.DeviceInfo;
import lib.headset.app.ui.BackClickListener;
import lib.headset.app.ui.BaseActivity;
import lib.headset.app.ui.PresetClickListener;
import lib.headset.app.ui.RightButtonClickListener;
import lib.headset.app.ui.SeekBarAnimationListener;

import com.priderio.omthing.OmthingApplication;
import com.priderio.omthing.R;
import com.priderio.omthing.service.OmthingTService;
import com.priderio.omthing.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends BaseActivity {
    /**
     * Slider ids in band order; eqLabelIds is parallel, and both must stay ten long to match the
     * view arrays below.
     */
    public static final int[] eqSliderIds = {
            R.id.eq0, R.id.eq1, R.id.eq2, R.id.eq3, R.id.eq4,
            R.id.eq5, R.id.eq6, R.id.eq7, R.id.eq8, R.id.eq9
    };

    public static final int[] eqLabelIds = {
            R.id.eq0_txt, R.id.eq1_txt, R.id.eq2_txt, R.id.eq3_txt,
            R.id.eq4_txt, R.id.eq5_txt, R.id.eq6_txt, R.id.eq7_txt,
            R.id.eq8_txt, R.id.eq9_txt
    };

    public final VerticalSeekBar[] eqSeekBars = new VerticalSeekBar[10];
    public final TextView[] eqValueTexts = new TextView[10];
    public DeviceInfo deviceInfo;
    public List<Equalizer> presets = new ArrayList<>();
    public LinearLayout presetContainer;
    public HorizontalScrollView bottomContainer;
    /**
     * Slider range is maxGain - minGain = 24 and progress 12 displays as 0, so presets hold
     * progress values 0..24 rather than signed gains.
     */
    public short minGain = -12;
    public short maxGain = 12;
    /**
     * Index into presets of the active preset; defaults to 0, the first custom slot, until a saved
     * or device-reported preset is found.
     */
    public int selectedIndex;
    /**
     * Row currently drawn red, remembered so highlightPreset can reset its colour.
     */
    public View selectedPresetView;
    /**
     * Display width in pixels, used to centre the selected row in the strip.
     */
    public int screenWidth = 0;
    // 1: highlight the selected preset and scroll it to the centre, 2: save the current equalizer
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Until layout has run and the strip holds more than one row, the message
                    // reposts itself every 200 ms instead of scrolling.
                    if (selectedIndex < 0 || presets == null
                            || presets.size() <= 0
                            || bottomContainer == null
                            || bottomContainer.getHeight() <= 0
                            || presetContainer == null
                            || presetContainer.getChildCount() <= 1) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 200L);
                    } else {
                        // index stops at the first row whose tag, the preset type set in
                        // populatePresetList, equals the selected preset's type.
                        int i, index = 0;
                        try {
                            for (i = 0; i < presetContainer.getChildCount(); i++) {
                                int type = (Integer) presetContainer
                                        .getChildAt(i).getTag();
                                if (type == presets.get(selectedIndex).type) {
                                    highlightPreset(EqualizerActivity.this, presetContainer.getChildAt(i));
                                    break;
                                } else {
                                    index++;
                                }
                            }

                            // Scrolls so the row's centre lands at screen centre: with left 500,
                            // width 200 and screen 1080, dx = 500 - (540 - 100) = 60.
                            final int dx = presetContainer.getChildAt(index)
                                    .getLeft()
                                    - (screenWidth / 2 - presetContainer
                                    .getChildAt(index).getWidth()
                                    / 2);
                            bottomContainer.smoothScrollTo(dx,
                                    bottomContainer.getScrollY());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }

                case 2: {
                    saveCustomEqualizer();
                    break;
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onDataReceived(int command, byte[] data) {
        // equalizer values reported by the device
        if (command == 84) {
            if (service != null) {
                deviceInfo = service.getDeviceInfo();
            }

            // Compares the device curve with each preset band by band; presets of a different
            // length never match.
            int[] deviceValues = deviceInfo.eqValues;
            boolean matched;
            int i = 0;

            while (i < presets.size()) {
                final int[] presetValues = presets.get(i).eqValue;
                matched = false;
                if (deviceValues != null && presetValues != null
                        && deviceValues.length == presetValues.length) {
                    matched = true;
                    for (int band = 0; band < deviceValues.length; band++) {
                        if (deviceValues[band] != presetValues[band]) {
                            matched = false;
                            break;
                        }
                    }
                }

                // The first exact match becomes the selection, the sliders and strip are rebuilt
                // from it and it is saved as current.
                if (matched) {
                    selectedIndex = i;
                    setupSliders();
                    populatePresetList();
                    saveCustomEqualizer();
                    return;
                } else {
                    ++i;
                }
            }

            // With no match the device curve is written into the first custom slot and selected,
            // so the sliders show what the device reported.
            presets.get(0).setValues(deviceValues);
            selectedIndex = 0;
            setupSliders();
            populatePresetList();
            saveCustomEqualizer();
        }
    }

    /**
     * Sends the selected preset as command 83 with ten one-byte values and records it as the
     * current equalizer for this device key. For a TWS device whose peer state is 0 or less it
     * shows a failure toast and sends nothing.
     */
    public static void applyEqualizer(EqualizerActivity activity) {
        if (activity.deviceInfo != null && activity.selectedIndex >= 0) {
            if (activity.getDevice().isTws()) {
                int peerState = activity.deviceInfo.getPeerState();

                if (peerState <= 0) {
                    activity.showToast(activity.getString(R.string.operation_activity_tws_fail_hint_text));
                    return;
                }
            }

            OmthingTService service = activity.service;
            Equalizer preset = activity.presets.get(activity.selectedIndex);
            byte[] eqValues = new byte[10];

            int[] presetValues;
            for (int i = 0; i < 10; i++) {
                presetValues = preset.eqValue;
                // Bands the preset lacks are padded with 12, the slider midpoint that displays as
                // 0.
                eqValues[i] = (byte) (presetValues.length > i && i >= 0 ? presetValues[i] : 12);
            }

            service.send(CommandBuilder.buildWithData(83, eqValues, 10));
            PreferenceUtils.saveCurrentEqualizer(activity.deviceInfo.getDeviceKey(), activity.presets.get(activity.selectedIndex));
        }
    }

    /**
     * Moves the red highlight from the previous row to view; passing the same row again keeps it
     * red.
     */
    public static void highlightPreset(EqualizerActivity activity, View view) {
        View previous = activity.selectedPresetView;
        if (previous != null && previous != view) {
            ((TextView) previous.findViewById(R.id.preset_name))
                    .setTextColor(activity.getResources().getColor(R.color.main_text_color));
        }
        if (view != null) {
            ((TextView) view.findViewById(R.id.preset_name))
                    .setTextColor(activity.getResources().getColor(R.color.red));
        }
        activity.selectedPresetView = view;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        if (service != null) {
            // Asks for the device's current curve; the 84 reply in onDataReceived can later
            // override the selection restored below.
            service.send(CommandBuilder.build(84, (byte) 1, 0));
        }
        deviceInfo = service.getDeviceInfo();

        String devKey = deviceInfo.getDeviceKey();

        // Rebuilds the list from the stored custom slots and the built-in curves.
        presets = getEqList(devKey);
        String eq = PreferenceUtils.getPreferences(OmthingApplication.instance)
                .getString(deviceInfo.getDeviceKey() + "_current_equalizer", null);

        // The saved current equalizer is matched by type, not by values; when nothing matches,
        // selectedIndex keeps its existing value.
        Equalizer cEq = Equalizer.fromJson(eq);
        int i;
        if (cEq != null) {
            for (i = 0; i < presets.size(); i++) {
                if (cEq.type == presets.get(i).type) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        setupSliders();
        populatePresetList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; handler message 1 uses it to compute the scroll target.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        setContentView(R.layout.activity_equalizer_layout);
        setupWindow();
        String title = getString(R.string.equalizer);
        titleView = findViewById(R.id.title);
        rightButton = findViewById(R.id.right_btn);
        backButton = findViewById(R.id.back_btn);

        if (titleView != null) {
            titleView.setText(title);
        }

        backButton.setOnClickListener(new BackClickListener(this));
        rightButton.setOnClickListener(new RightButtonClickListener(this));
        bottomContainer = findViewById(R.id.bottom_container);
        presetContainer = findViewById(R.id.preset_container);

        // Tags are Integer band indexes here; setupSliders later replaces them with Short tags.
        for (int i = 0; i < eqSliderIds.length; ++i) {
            eqSeekBars[i] = findViewById(eqSliderIds[i]);
            eqSeekBars[i].setTag(Integer.valueOf(i));
            eqValueTexts[i] = findViewById(eqLabelIds[i]);
            eqValueTexts[i].setTag(Integer.valueOf(i));
        }
    }

    @Override
    public void onStop() {
        // Pending scroll and delayed save messages are dropped and the save runs immediately, so
        // the last edit is stored before the screen stops.
        handler.removeMessages(2);
        handler.removeMessages(1);
        saveCustomEqualizer();
        super.onStop();
    }

    public final void saveCustomEqualizer() {
        if (deviceInfo != null) {
            if (selectedIndex >= 0) {
                // Each save records the active preset as current for this device key.
                PreferenceUtils.saveCurrentEqualizer(deviceInfo.getDeviceKey(),
                        presets.get(selectedIndex));
                // Only custom presets (negative type) also have their band values written, under
                // devKey + "_equalizer_" + type, e.g. devKey_equalizer_-1 for the first slot.
                if (presets.get(selectedIndex).type < 0) {
                    String devKey = deviceInfo.getDeviceKey();
                    Equalizer equalizer = presets.get(selectedIndex);

                    if (equalizer != null) {
                        LogUtils.debug("dev", "saveEqualizerInfo :" + equalizer.toJson());
                        SharedPreferences.Editor editor = PreferenceUtils
                                .getPreferences(OmthingApplication.instance).edit();
                        editor.putString(devKey + "_equalizer_"
                                + equalizer.type, equalizer.toJson());
                        editor.apply();
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (presetContainer != null
                    && presetContainer.getChildCount() > 0) {
                // Row width is only measured after layout, so padding waits for window focus; half
                // the leftover width goes on each side, e.g. a 200 px row on a 1080 px screen
                // gives 440 px.
                if (presetContainer.getChildAt(0).getWidth() > 0) {
                    int width = presetContainer.getChildAt(0).getWidth();
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    width = (wm.getDefaultDisplay().getWidth() - width) / 2;
                    presetContainer.setPadding(width, 0, width, 0);
                }
            }
        }
    }

    public final void setGainText(TextView tv, int progress) {
        // Values above zero get a plus sign; zero and negatives print unchanged, e.g. 3 gives
        // "+3", 0 gives "0", -3 gives "-3".
        tv.setText((progress <= 0 ? "" : "+") + progress);
    }

    /**
     * Binds each band slider to the selected preset: sets the range, prints the gain label,
     * animates the bar to the stored value over 400 ms and installs a listener that acts when a
     * drag ends. Loops over the smaller of the preset's band count and the ten sliders.
     */
    public final void setupSliders() {
        if (selectedIndex >= 0) {
            for (short i = 0; i < presets.get(selectedIndex).eqValue.length
                    && eqSeekBars.length > i; i++) {
                int progress, gainRange;
                // The previous listener is detached first and replaced at the end of this
                // iteration with one bound to this band.
                eqSeekBars[i].setOnSeekBarChangeListener(null);
                gainRange = maxGain - minGain;
                eqSeekBars[i].setMax(gainRange);
                progress = presets.get(selectedIndex).eqValue[i];
                eqSeekBars[i].setTag(Short.valueOf(i));
                eqValueTexts[i].setTag(Short.valueOf(i));
                // The label shows progress minus 12, so stored progress 15 reads "+3".
                setGainText(eqValueTexts[i], progress - gainRange / 2);

                final SeekBar sb = eqSeekBars[i];
                // Animates from the bar's current position, so switching presets slides each bar
                // rather than jumping.
                final ValueAnimator valueAnimator = ValueAnimator.ofInt(sb.getProgress(), progress);
                valueAnimator.setDuration(400);
                valueAnimator
                        .addUpdateListener(new SeekBarAnimationListener(this, sb));
                valueAnimator.start();

                // Captured band index so the listener edits the right entry of eqValue.
                final int sliderIndex = i;
                eqSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // TWS edits are refused with a toast while the peer state is 0 or less;
                        // nothing is stored or sent.
                        if (deviceInfo != null
                                && getDevice().isTws() && deviceInfo
                                .getPeerState() <= 0) {
                            showToast(getString(R.string.operation_activity_tws_fail_hint_text));
                        } else {
                            int newProgress = eqSeekBars[sliderIndex]
                                    .getProgress();
                            Equalizer preset = presets
                                    .get(selectedIndex);
                            // editing a built-in preset copies its values into the first custom slot
                            if (preset.type >= 0) {
                                // Dragging a built-in preset leaves its values alone: they are
                                // copied into slot 0, which becomes the selection, and the dragged
                                // band is changed there.
                                selectedIndex = 0;
                                presets.get(0).setValues(
                                        preset.eqValue);
                                if (presets
                                        .get(0).type < 0) {
                                    presets.get(0).eqValue[sliderIndex] = newProgress;
                                }
                            } else {
                                if (preset.type < 0) {
                                    preset.eqValue[sliderIndex] = newProgress;
                                }
                            }
                            setGainText(
                                    eqValueTexts[sliderIndex],
                                    newProgress - gainRange / 2);
                            // Sends the new curve at once, delays the preference save by 50 ms so
                            // rapid edits collapse into one, and re-runs highlight and scroll
                            // since the selection may have moved to slot 0.
                            applyEqualizer(EqualizerActivity.this);
                            handler.removeMessages(2);
                            handler.sendEmptyMessageDelayed(2, 50L);
                            handler.removeMessages(1);
                            handler.sendEmptyMessage(1);
                        }
                    }
                });
            }

        }
    }

    /**
     * Builds the eight presets in strip order: custom slots -1 and -2 from stored JSON, seeded
     * with Equalizer.CUSTOM when none is stored, then built-in types 0 to 5. Custom names are
     * reassigned on every call, replacing any stored name.
     */
    private List<Equalizer> getEqList(String bleName) {
        List<Equalizer> eqList = new ArrayList<>();
        Equalizer defEqualizer;
        Log.e("debug", "getEqList: " + bleName);
        defEqualizer = Equalizer.fromJson(PreferenceUtils.getEqualizerJson(bleName, -1));
        if (defEqualizer == null) {
            defEqualizer = new Equalizer();
            defEqualizer.type = -1;
            defEqualizer.setValues(Equalizer.CUSTOM);
        }

        defEqualizer.name = OmthingApplication.instance.getString(R.string.custom) + "1";
        eqList.add(defEqualizer);
        defEqualizer = Equalizer.fromJson(PreferenceUtils.getEqualizerJson(bleName, -2));
        if (defEqualizer == null) {
            defEqualizer = new Equalizer();
            defEqualizer.type = -2;
            defEqualizer.setValues(Equalizer.CUSTOM);
        }

        defEqualizer.name = OmthingApplication.instance.getString(R.string.custom) + "2";
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        // Built-in rows are shown with localized strings chosen in populatePresetList; these
        // English names stay on the model only.
        defEqualizer.name = "Default";
        defEqualizer.eqValue = Equalizer.DEFAULT;
        defEqualizer.type = 0;
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        defEqualizer.name = "Pop";
        defEqualizer.eqValue = Equalizer.POP;
        defEqualizer.type = 1;
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        defEqualizer.name = "Rock";
        defEqualizer.eqValue = Equalizer.ROCK;
        defEqualizer.type = 2;
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        defEqualizer.name = "Jazz";
        defEqualizer.eqValue = Equalizer.JAZZ;
        defEqualizer.type = 3;
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        defEqualizer.name = "Classic";
        defEqualizer.eqValue = Equalizer.CLASSIC;
        defEqualizer.type = 4;
        eqList.add(defEqualizer);
        defEqualizer = new Equalizer();
        defEqualizer.name = "County";
        defEqualizer.eqValue = Equalizer.COUNTRY;
        defEqualizer.type = 5;
        eqList.add(defEqualizer);
        return eqList;
    }

    /**
     * Recreates one row per preset, tags each with its preset type so handler message 1 can find
     * the selected row, then queues message 1 to highlight and centre it.
     */
    public final void populatePresetList() {
        presetContainer.removeAllViews();

        for (int i = 0; i < presets.size(); i++) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.item_equalizer, null);
            view.setTag(Integer.valueOf(presets.get(i).type));
            final TextView textView = view
                    .findViewById(R.id.preset_name);
            String name = presets.get(i).name;
            int type = presets.get(i).type;

            // Built-in types get localized names; custom slots keep their own name.
            switch (type) {
                case 0:
                    name = getString(R.string.eq_default);
                    break;
                case 1:
                    name = getString(R.string.pop);
                    break;
                case 2:
                    name = getString(R.string.rock);
                    break;
                case 3:
                    name = getString(R.string.jazz);
                    break;
                case 4:
                    name = getString(R.string.classical);
                    break;
                case 5:
                    name = getString(R.string.country);
                    break;

            }

            textView.setText(name);
            // The selected row starts red and is remembered so highlightPreset can recolour it
            // later.
            if (selectedIndex == i) {
                selectedPresetView = view;
                textView.setTextColor(getResources().getColor(R.color.red));
            } else {
                textView.setTextColor(getResources().getColor(R.color.main_text_color));
            }
            final int index = i;
            view.setOnClickListener(new PresetClickListener(this, index, view));
            presetContainer.addView(view);
        }

        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

}
