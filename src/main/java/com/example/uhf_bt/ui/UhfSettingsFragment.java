/*
 * Settings screen for a UHF reader reached through the hosting MainActivity's uhf object. Each
 * write control calls a reader setter on click and shows a success or failure toast. Reads run in
 * two ways: all at once on a background thread in onResume, or one at a time from a "get" button.
 * Either way, each read sends its value through postMessage to the handler, which updates the
 * spinners or checkbox. View fields are bound in initViews and activity is set in onCreate, so
 * both must be ready before onResume's thread posts results.
 */
package com.example.uhf_bt.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.uhf_bt.MainActivity;
import com.example.uhf_bt.PreferenceStore;
import com.example.uhf_bt.R;

/**
 * Acts as the click listener for most controls through onClick. The LED controls and the
 * trigger-beep button use their own inner listeners instead.
 */
public class UhfSettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * 按钮，设置频率递跳
     */
    Button btnSetInventory, btnGetInventory, btSetFre, btGetFre, btnSetFreHop, btnSetPower, btnGetPower, btnbeepOpen, btnbeepClose;
    /**
     * 频率设置，频率递跳
     */
    Spinner spMode, spFreHop, spPower;
    RadioButton rbUsHop, rbBra, rbOtherHop;
    /**
     * 标签聚焦
     */
    CheckBox cbTagFocus;
    /**
     * 信号强度
     */
    CheckBox cbRssi;
    private Spinner spProtocol;
    private Button btnSetProtocol;
    private Button btnGetProtocol;
    Button btnTriggerBeep;
    EditText etInterval;
    EditText etDuration;
    EditText etCount;
    EditText etTime;
    Button btnLedSet;
    LinearLayout llLedPanel,llLedPanel1,llLedPanel2;
    /**
     * One instance is shared by the three LED radio buttons and the LED set button, which tell
     * themselves apart by view id.
     */
    LedListener ledListener = new LedListener();
    private RadioGroup rgWorkingMode;

    private CheckBox cbContinuousWave;
    private CheckBox cbAutoReconnect;
    /**
     * Labels from R.array.arrayPower. They fill the power spinner and are also used by handler
     * case 2 to map a power read back to a spinner position, so every entry must parse as an
     * integer. Null until initViews runs.
     */
    private String[] powerValues;

    RadioButton rbEpcTid, rbEpc, rbUnknown;
    LinearLayout llTidLen, llUserPtr, llUserLen, llTidPtr;
    EditText etUserPtr, etUserLen;
    RadioButton rbEpcTidUser;
    /**
     * 手机窗口界面
     */
    MainActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every reader call in this fragment goes through activity.uhf. The cast throws
        // ClassCastException if the fragment is hosted by any other activity type.
        activity = (MainActivity) getActivity();
    }

    /**
     * 设置界面初始化
     *
     * @param inflater           界面加载器
     * @param container          上级容器
     * @param savedInstanceState
     * @return 设置的UI
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uhfset, container, false);
        initViews(view);
        return view;

    }
    /**
     * Binds the views, hides the optional panels and wires the listeners. resetInventoryViews is
     * called only after llUserPtr, llUserLen and rbUnknown are bound, because it touches all
     * three.
     */
    private void initViews(View view){
        rbLedOpen = view.findViewById(R.id.rgLedOpen);
        rbLedClose = view.findViewById(R.id.rgLedClose);
        rbLedBlink = view.findViewById(R.id.rgLedBlink);
        llLedPanel = view.findViewById(R.id.llLedP);
        llLedPanel1 = view.findViewById(R.id.llLedP1);
        llLedPanel2 = view.findViewById(R.id.llLedP2);
        btnLedSet = view.findViewById(R.id.btnLedSet);
        btnTriggerBeep = view.findViewById(R.id.btnTriggerBeep);
        etInterval = view.findViewById(R.id.etInterval);
        etDuration = view.findViewById(R.id.etDuration);
        etCount = view.findViewById(R.id.etCount);
        etTime = view.findViewById(R.id.etTime);

        // The blink fields (duration, interval, count) stay hidden until the blink radio is
        // clicked in LedListener.
        llLedPanel.setVisibility(View.GONE);
        llLedPanel1.setVisibility(View.GONE);
        llLedPanel2.setVisibility(View.GONE);


        rbLedOpen.setOnClickListener(ledListener);
        rbLedBlink.setOnClickListener(ledListener);
        rbLedClose.setOnClickListener(ledListener);
        btnLedSet.setOnClickListener(ledListener);

        btnTriggerBeep.setOnClickListener(new TriggerBeepListener());

        btnGetPower = view.findViewById(R.id.btnGetPower);
        btnSetPower = view.findViewById(R.id.btnSetPower);
        spPower = view.findViewById(R.id.spPower);
        powerValues = getResources().getStringArray(R.array.arrayPower);
        // The same powerValues array backs the spinner, so spinner position i and powerValues[i]
        // always refer to the same entry.
        ArrayAdapter adapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_spinner_item, powerValues);
        spPower.setAdapter(adapter);

        //频率设置，频率递跳
        spMode = view.findViewById(R.id.SpinnerMode);
        btSetFre = view.findViewById(R.id.BtSetFre);
        btGetFre = view.findViewById(R.id.BtGetFre);

        rbUsHop = view.findViewById(R.id.rbUsHop);
        rbBra = view.findViewById(R.id.rbBRA);
        rbOtherHop = view.findViewById(R.id.rbOtherHop);
        spFreHop = view.findViewById(R.id.spFreHop);

        btnSetFreHop = view.findViewById(R.id.btnSetFreHop);
        btnbeepOpen = view.findViewById(R.id.btnbeepOpen);
        btnbeepClose = view.findViewById(R.id.btnbeepClose);
        cbTagFocus = view.findViewById(R.id.cbTagFocus);
        cbRssi = view.findViewById(R.id.cbRssi);
        llTidLen = view.findViewById(R.id.llTidLen);
        llUserPtr = view.findViewById(R.id.llUserPtr);
        llUserLen = view.findViewById(R.id.llUserLen);
        llTidPtr = view.findViewById(R.id.llTidPtr);
        EditText etTidLen = view.findViewById(R.id.etTIDLen);
        etUserPtr = view.findViewById(R.id.etUserPtr);
        etUserLen = view.findViewById(R.id.etUserLen);
        EditText etTidPtr = view.findViewById(R.id.etTIDPtr);
        llTidLen.setVisibility(View.GONE);
        llTidPtr.setVisibility(View.GONE);
        rbEpcTidUser = view.findViewById(R.id.rbEPCTIDUSER);
        rbEpcTid = view.findViewById(R.id.rbEPCTID);
        rbEpc = view.findViewById(R.id.rbEPC);
        rbUnknown = view.findViewById(R.id.rbUnknown);
        rbEpcTidUser.setOnClickListener(this);
        rbEpcTid.setOnClickListener(this);
        rbEpc.setOnClickListener(this);
        btnSetInventory = view.findViewById(R.id.btnSetInventory);
        btnGetInventory = view.findViewById(R.id.btnGetInventory);
        btnSetInventory.setOnClickListener(this);
        btnGetInventory.setOnClickListener(this);
        //频率设置，频率递跳
        cbTagFocus.setOnClickListener(this);
        rbOtherHop.setOnClickListener(this);
        rbUsHop.setOnClickListener(this);
        rbBra.setOnClickListener(this);
        btnSetFreHop.setOnClickListener(this);
        btnGetPower.setOnClickListener(this);
        btnSetPower.setOnClickListener(this);
        btSetFre.setOnClickListener(this);
        btGetFre.setOnClickListener(this);
        cbRssi.setOnClickListener(this);
        btnbeepOpen.setOnClickListener(this);
        btnbeepClose.setOnClickListener(this);

        // Starts the inventory section with the USER rows hidden and no known mode checked, until
        // a read says otherwise.
        resetInventoryViews();
        spProtocol = view.findViewById(R.id.spProtocol);
        btnSetProtocol = view.findViewById(R.id.btnSetProtocol);
        btnSetProtocol.setOnClickListener(this);
        btnGetProtocol = view.findViewById(R.id.btnGetProtocol);
        btnGetProtocol.setOnClickListener(this);
        rgWorkingMode = view.findViewById(R.id.rgWorkingMode);
        // Maps rbReadTime to work mode 0 and rbOffline to 1, and ignores any other id. The
        // listener fires on every check change, including programmatic ones, so each change is
        // sent straight to the reader.
        rgWorkingMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.rbReadTime == checkedId) {
                    applyWorkingMode(0);
                    return;
                }
                if (R.id.rbOffline == checkedId) {
                    applyWorkingMode(1);
                }

            }

        });

        cbContinuousWave = view.findViewById(R.id.cbContinuousWave);
        cbContinuousWave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so its new state is sent:
                // checked gives 1, unchecked gives 0. A toast reports the result.
                int intValue = cbContinuousWave.isChecked() ? 1 : 0;
                setContinuousWave(intValue, true);
            }
        });

        Context ctxt = getContext().getApplicationContext();
        PreferenceStore preferenceStore = PreferenceStore.getInstance(ctxt);
        // The box reflects the stored "autoReconnect" value, which is false when nothing has been
        // stored. The click listener below writes it back after every toggle.
        boolean enable = preferenceStore.getBoolean("autoReconnect", false);
        cbAutoReconnect = view.findViewById(R.id.cbAutoReconnect);
        cbAutoReconnect.setChecked(enable);
        cbAutoReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctxt = getContext().getApplicationContext();
                PreferenceStore preferenceStore = PreferenceStore.getInstance(ctxt);
                preferenceStore.putBoolean("autoReconnect",cbAutoReconnect.isChecked());
            }
        });

    }

    /**
     * what selects the handler branch (1 frequency, 2 power, 3 protocol, 4 continuous wave), obj
     * carries the reader value boxed as an Integer, and arg1 of 1 asks for a toast. Sending
     * through the handler lets the background thread in onResume hand its results to the handler's
     * Looper.
     */
    private void postMessage(int what, Object obj, int arg1) {
        Message message = handler.obtainMessage(what, obj);
        message.arg1 = arg1;
        handler.sendMessage(message);
    }

    /**
     * Sends the duration typed in etTime to the reader's beep trigger.
     */
    class TriggerBeepListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnTriggerBeep) {
                // 长度
                String time = etTime.getText().toString();
                // An empty field or a number too large for an int beeps nothing and shows the fail
                // toast, as does a reader that does not take the beep.
                try {
                    int timev = Integer.parseInt(time);
                    activity.showToast(activity.uhf.triggerBeep(timev) ? "ok" : getString(R.string.setting_fail));
                } catch (NumberFormatException e) {
                    activity.showToast(R.string.setting_fail);
                }
            }
        }
    }

    /**
     * Handles both the LED mode radios, which only change panel visibility, and the set button,
     * which sends the chosen LED state.
     */
    class LedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Open and close need no timing values, so all three blink panels are hidden. Blink
            // shows them.
            switch (id) {
                case R.id.rgLedOpen:
                case R.id.rgLedClose:
                    llLedPanel.setVisibility(View.GONE);
                    llLedPanel1.setVisibility(View.GONE);
                    llLedPanel2.setVisibility(View.GONE);
                    break;
                case R.id.rgLedBlink:
                    llLedPanel.setVisibility(View.VISIBLE);
                    llLedPanel1.setVisibility(View.VISIBLE);
                    llLedPanel2.setVisibility(View.VISIBLE);
                    break;
                case R.id.btnLedSet:
                    // An empty duration, interval or count, or a reader that does not take the
                    // LED state, shows the fail toast.
                    boolean done;
                    // The checked radio picks the reader call. If none is checked, a different
                    // failure toast is shown and the reader is not called.
                    if (rbLedBlink.isChecked()) {
                        try {
                            String duration = etDuration.getText().toString();
                            // The fields are parsed in the order duration, interval, count. The
                            // first one that fails to parse stops the sequence, so blinkOfLed is
                            // never called with partial values.
                            int durationInt = Integer.parseInt(duration);
                            String interval = etInterval.getText().toString();
                            int intervalInt = Integer.parseInt(interval);
                            String count = etCount.getText().toString();
                            int countInt = Integer.parseInt(count);
                            done = activity.uhf.blinkOfLed(durationInt,intervalInt,countInt);
                        } catch (NumberFormatException e) {
                            done = false;
                        }
                    } else if (rbLedOpen.isChecked()) {
                        done = activity.uhf.openLed();
                    } else if (rbLedClose.isChecked()) {
                        done = activity.uhf.closeLed();
                    } else {
                        activity.showToast(R.string.psam_msg_fail);
                        return;
                    }
                    activity.showToast(done ? "ok" : getString(R.string.setting_fail));
                    break;
            }

        }
    }

    /**
     * The LED mode radios. They are bound in initViews and read by LedListener.
     */
    RadioButton rbLedOpen,rbLedClose,rbLedBlink;
    private void applyProtocol() {

        // The spinner position itself is sent as the protocol number. Handler case 3 maps a read
        // back the same way, so the protocol spinner's item order must match the reader's protocol
        // numbering.
        int protocol = spProtocol.getSelectedItemPosition();
        if (activity.uhf.setProtocol(protocol)) {
            activity.showToast(R.string.uhf_msg_set_protocol_succ);
        } else {
            activity.showToast(R.string.uhf_msg_get_protocol_fail);
        }
    }

    private void applyWorkingMode(int workingMode) {


        // Called from the working-mode radio listener with 0 or 1, and toasts the outcome.
        if (activity.uhf.setR6Workmode(workingMode)) {

            activity.showToast(R.string.setting_succ);

        } else {
            activity.showToast(R.string.setting_fail);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The four reads run one after another on a new thread, so the UI thread is not held while
        // the reader answers. Each passes showMessage false, so the handler updates views silently
        // and shows no toast for a failed read.
        Thread thread = new Thread() {
            @Override
            public void run() {
                queryFrequency(false);
                queryPower(false);
                queryProtocol(false);
                queryContinuousWave(false);
            }
        };
        thread.start();
    }

    private void queryProtocol(boolean showMessage) {
        // Posts the raw protocol number. The range check against the spinner happens later, in
        // handler case 3.
        int protocol = activity.uhf.getProtocol();

        postMessage(3, protocol, showMessage ? 1 : 0);
    }

    private void queryPower(boolean showMessage) {
        // Posts the raw power value. Handler case 2 treats any negative value as a failed read.
        int power = activity.uhf.getPower();
        postMessage(2, power, showMessage ? 1 : 0);

    }

    private void queryContinuousWave(boolean showMessage) {
        // Posts the raw value. Only 0 and 1 change the checkbox in handler case 4; any other value
        // counts as a failed read.
        int cw = activity.uhf.getCW();
        postMessage(4, cw, showMessage ? 1 : 0);
    }

    private void setContinuousWave(int cw, boolean showMessage) {
        // Called from the checkbox click. With showMessage false the result would be dropped
        // silently.
        boolean setResult = activity.uhf.setCW(cw);
        if (showMessage) {
            if (setResult) {
                activity.showToast(getString(R.string.setting_succ));
            } else {
                activity.showToast(getString(R.string.setting_fail));
            }
        }
    }

    // 1：频率，2：功率，3：协议，4：连续波；arg1 为 1 时提示结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the Looper of the thread that built the fragment. Every branch touches
            // views, so messages must only be posted after initViews has run.
            switch (msg.what) {
                case 1:
                    int frequencyMode = (int) msg.obj;
                    // -1 marks a failed read. Any other value becomes a spinner position, and
                    // values past the end are clamped to the last item. For example, if the
                    // spinner holds six items, 22 arrives as position 4 and is selected as is,
                    // while an unmapped 30 arrives as 30 and becomes 5.
                    if (frequencyMode != -1) {
                        int itemCount = spMode.getCount();
                        int position = frequencyMode > itemCount - 1 ? itemCount - 1 : frequencyMode;
                        spMode.setSelection(position);
                    } else {
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.uhf_msg_read_frequency_fail);
                        }
                    }
                    break;
                case 2:
                    int power = (Integer) msg.obj;
                    // Finds the spinner entry whose integer value equals the read. For example, a
                    // power of 30 selects the index of the "30" entry. A value with no matching
                    // entry leaves the selection unchanged and shows no toast.
                    if (powerValues != null && power > -1) {
                        for (int i = 0; i < powerValues.length; i++) {
                            if (power == Integer.valueOf(powerValues[i])) {
                                spPower.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.uhf_msg_read_power_fail);
                        }
                    }
                    break;
                case 3:
                    int protocol = (int) msg.obj;
                    // Only positions inside the spinner are selected. Anything else counts as a
                    // failed read and shows a toast only when one was asked for.
                    if (protocol >= 0 && protocol < spProtocol.getCount()) {
                        spProtocol.setSelection(protocol);
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.uhf_msg_get_protocol_succ);
                        }
                    } else {
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.uhf_msg_get_protocol_fail);
                        }
                    }

                    break;
                case 4:
                    int result = (int) msg.obj;
                    // 1 checks the box and 0 unchecks it. Any other value leaves the box as it was
                    // and reports failure only when arg1 asks for it.
                    if (result == 1) {
                        cbContinuousWave.setChecked(true);
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.get_succ);
                        }
                    } else if (result == 0) {
                        cbContinuousWave.setChecked(false);
                        if (msg.arg1 == 1) {
                            activity.showToast(R.string.get_succ);
                        }
                    } else if (msg.arg1 == 1) {
                        activity.showToast(R.string.get_fail);
                    }
                    break;
            }
        }
    };


    public void showBraFreHop() {
        // Each of the three show methods replaces the hop spinner's adapter with one region's list
        // from resources. The chosen region therefore decides which values applyFreHop can send.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop_bra, android.R.layout.simple_spinner_item);
        spFreHop.setAdapter(adapter); //绑定 Adapter
        adapter.notifyDataSetChanged();
    }

    public void showOtherFreHop() {
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop, android.R.layout.simple_spinner_item);
        spFreHop.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void showUsFreHop() {
        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity, R.array.arrayFreHop_us, android.R.layout.simple_spinner_item);
        spFreHop.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean success = false;
        switch (id) {
            case R.id.BtSetFre: //设置频率
                applyFrequencyMode();
                break;
            case R.id.BtGetFre: //获取频率
                queryFrequency(true);
                break;
            case R.id.btnSetFreHop: //设置递跳
                applyFreHop();
                break;
            case R.id.btnSetPower:
                applyPower();
                break;
            case R.id.btnGetPower:
                queryPower(true);
                break;
            case R.id.rbUsHop:
                showUsFreHop();
                break;
            case R.id.rbOtherHop:
                showOtherFreHop();
                break;
            case R.id.rbBRA:
                showBraFreHop();
                break;
            case R.id.btnbeepOpen: //打开蜂鸣
                // The open and close beep buttons differ only in the boolean sent. Both report the
                // result by toast.
                success = activity.uhf.setBeep(true);
                if (success)
                    activity.showToast(R.string.setting_succ);
                else
                    activity.showToast(R.string.setting_fail);
                break;
            case R.id.btnbeepClose: //关闭蜂鸣
                success = activity.uhf.setBeep(false);
                if (success)
                    activity.showToast(R.string.setting_succ);
                else
                    activity.showToast(R.string.setting_fail);
                break;
            case R.id.cbTagFocus:
                // The checkbox has already toggled, so its new state is sent. A failed call shows
                // a toast but leaves the box checked as the user set it.
                success = activity.uhf.setTagFocus(cbTagFocus.isChecked()); //标签聚焦
                if (success) {
                    activity.showToast(R.string.setting_succ);
                } else {
                    activity.showToast(R.string.setting_fail);
                }
                break;
            case R.id.btnSetProtocol:
                applyProtocol();
                break;
            case R.id.btnGetProtocol:
                queryProtocol(true);
                break;
            case R.id.btnGetInventory:
                queryInventoryMode();
                break;
            case R.id.btnSetInventory:
                applyInventoryMode();
                break;
            case R.id.rbEPC:
            case R.id.rbEPCTID:
                llUserLen.setVisibility(View.GONE);
                llUserPtr.setVisibility(View.GONE);
                break;
            case R.id.rbEPCTIDUSER:
                llUserLen.setVisibility(View.VISIBLE);
                llUserPtr.setVisibility(View.VISIBLE);
                break;
            case R.id.cbRssi:
                // Only sets a flag on the activity. The reader is not contacted.
                if (cbRssi.isChecked()) {
                    activity.showRssi = true;
                } else {
                    activity.showRssi = false;
                }
                break;
        }

    }

    private void applyPower() {
        // The selected label is parsed as an integer; for example, "30" sends 30.
        int power = Integer.valueOf(spPower.getSelectedItem().toString());
        if (activity.uhf.setPower(power)) {
            Toast.makeText(activity, R.string.uhf_msg_set_power_succ, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.uhf_msg_set_power_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyFreHop() {
        // The selected hop label is trimmed and parsed as a float; for example, a label " 920.5"
        // sends 920.5f.
        if (activity.uhf.setFreHop(Float.parseFloat(spFreHop.getSelectedItem().toString().trim()))) //设置递跳
        {
            activity.showToast(R.string.uhf_msg_set_frequency_succ);
        } else {
            activity.showToast(R.string.uhf_msg_set_frequency_fail);
        }
    }

    /**
     * 将下拉框位置转换为频率模式值后设置
     */
    private void applyFrequencyMode() {
        // Maps spinner positions to mode codes: 0→1, 1→2, 2→4, 3→8, 4→22, 5→50. Any other position
        // leaves mode at 0. queryFrequency holds the reverse table, so both tables must change
        // together.
        int select = spMode.getSelectedItemPosition();
        int mode = 0;
        switch (select) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 4;
                break;
            case 3:
                mode = 8;
                break;
            case 4:
                mode = 22;
                break;
            case 5:
                mode = 50;
                break;
        }

        if (activity.uhf.setFrequencyMode(mode)) {
            activity.showToast(R.string.uhf_msg_set_frequency_succ);
        } else {
            activity.showToast(R.string.uhf_msg_set_frequency_fail);
        }
    }

    public void queryFrequency(boolean showErr) {
        // Inverse of applyFrequencyMode's table. For example, a read of 8 becomes position 3, and
        // handler case 1 then selects it.
        int frequency = activity.uhf.getFrequencyMode();
        // 未知的值（如失败时的 -1）原样传递
        int pos = frequency;
        switch (frequency) {
            case 1:
                pos = 0;
                break;
            case 2:
                pos = 1;
                break;
            case 4:
                pos = 2;
                break;
            case 8:
                pos = 3;
                break;
            case 22:
                pos = 4;
                break;
            case 50:
                pos = 5;
                break;
        }
        // Runs on whichever thread called this method: the onResume thread or the UI thread from
        // BtGetFre. The handler makes both paths behave alike.
        postMessage(1, pos, showErr ? 1 : 0);
    }

    /**
     * Hides the USER start and length rows and checks rbUnknown, the state used when the reader's
     * mode is not known.
     */
    private void resetInventoryViews() {
        llUserPtr.setVisibility(View.GONE);
        llUserLen.setVisibility(View.GONE);
        rbUnknown.setChecked(true);
    }

    /**
     * Reads the mode from the reader: 0, 1 and 2 check EPC, EPC+TID and EPC+TID+USER (with the
     * USER start and length); any other mode, or a failed read, checks rbUnknown.
     */
    private void queryInventoryMode() {
        byte[] mode = activity.uhf.getEPCAndTIDUserMode();
        RadioButton[] choices = {rbEpc, rbEpcTid, rbEpcTidUser};
        // Accepts only a three-byte reply whose first byte is 0, 1 or 2, and uses that byte as an
        // index into choices.
        if (mode != null && mode.length == 3 && mode[0] >= 0 && mode[0] < choices.length) {
            if (mode[0] == 2) {
                // & 0xFF turns the signed byte into the range 0–255; for example, byte -1 is shown
                // as 255. The start and length are filled only for mode 2, the mode that shows
                // those rows.
                etUserPtr.setText(String.valueOf(mode[1] & 0xFF));
                etUserLen.setText(String.valueOf(mode[2] & 0xFF));
            }
            choices[mode[0]].setChecked(true);
            // setChecked does not fire click listeners, so onClick is called by hand to show or
            // hide the USER rows for the chosen mode.
            onClick(choices[mode[0]]);
        } else {
            resetInventoryViews();
        }
        // The toast depends only on whether the reply was non-null. A non-null reply with an
        // unknown mode still resets the views while reporting success.
        activity.showToast(mode != null ? R.string.get_succ : R.string.get_fail);
    }

    private void applyInventoryMode() {
        // Sends the mode whose radio is checked. When only rbUnknown is checked, no branch runs
        // and no toast is shown.
        if (rbEpc.isChecked()) {
            if (activity.uhf.setEPCMode()) {
                activity.showToast(R.string.get_succ);
            } else {
                activity.showToast(R.string.get_fail);
            }
        } else if (rbEpcTid.isChecked()) {
            if (activity.uhf.setEPCAndTIDMode()) {
                activity.showToast(R.string.get_succ);
            } else {
                activity.showToast(R.string.get_fail);
            }
        } else if (rbEpcTidUser.isChecked()) {
            // An empty start field sends 0 and an empty length field sends 6; any other text is
            // parsed as an integer.
            String userPtrStr = etUserPtr.getText().toString();
            //默认起始地址为0
            int userPtr = TextUtils.isEmpty(userPtrStr) ? 0 : Integer.parseInt(userPtrStr);

            String etUserLenStr = etUserLen.getText().toString();
            //默认数据长度为6
            int userLen = TextUtils.isEmpty(etUserLenStr) ? 6 : Integer.parseInt(etUserLenStr);
            if (activity.uhf.setEPCAndTIDUserMode(userPtr, userLen)) {
                activity.showToast(R.string.get_succ);
            } else {
                activity.showToast(R.string.get_fail);
            }
        }

    }

}
