/*
 * Runs a firmness check on one side of a bed. The start button turns height, weight and age into
 * pillow heights, a label and a target score. It then sends the first set-point over Bluetooth and
 * starts a rotating gauge, a seconds counter and spoken prompts. Each status callback compares the
 * live readings with the current step's target, and a match posts the next set-point three seconds
 * later or ends the run at the last step. The side and the mode are fixed at start, and every way
 * a run ends goes through the animator's end listener, which resets step, timers, prompts and
 * listening.
 */
package com.jx.sleepxy.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.tts.client.TtsMode;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jx.sleepxy.Bean.VoiceBean;
import com.jx.sleepxy.R;
import com.jx.sleepxy.base.BaseActivity;
import com.jx.sleepxy.ble.BleUtils;
import com.jx.sleepxy.event.BleConEvent;
import com.jx.sleepxy.protocol.BleComUtils;
import com.jx.sleepxy.protocol.MSPProtocol;
import com.jx.sleepxy.utils.PreferenceUtils;
import com.jx.sleepxy.utils.ToastUtil;
import com.jx.sleepxy.utils.TtsUtils;
import com.jx.sleepxy.view.NumberRollingView;
import com.jx.sleepxy.view.bar.AnimatedProgressBar;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * 检测界面
 */
public class GaugeActivity extends BaseActivity implements View.OnClickListener, EventListener, TtsUtils.TtsSpeechListener {

    private static final String TAG = GaugeActivity.class.getSimpleName();
    /**
     * Receives every recognizer event. Only asr.partial events whose params contain a final_result
     * key are parsed, and partial hypotheses are ignored. If the final text contains none of the
     * listed posture words, isContinue is cleared, so speechFinish stops listening after the
     * current prompt. If it contains one of them, the app speaks a follow-up question, and
     * speechStart stops the recognizer while that plays.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Log.i("识别","识别结果：" + params);
        if (name.equals("asr.partial")) {     // 识别结果分为临时结果和最终结果
            if (params != null && params.contains("\"final_result\"")) {
                // Gson maps the JSON params onto VoiceBean, and only best_result is read from it.
                VoiceBean entity = new Gson().fromJson(params, VoiceBean.class);
                String best_result = entity.getBest_result();
                // Matching is plain substring containment, so any listed word anywhere in the
                // final text selects the follow-up branch.
                if (!best_result.contains("侧卧") && !best_result.contains("仰卧")&& !best_result.contains("养我")&&
                        !best_result.contains("俯卧")&& !best_result.contains("扶我")&&
                        !best_result.contains("服务")&& !best_result.contains("付我")&&
                        !best_result.contains("服我")){
                    if (best_result.contains("有") || best_result.contains("没")
                            ||best_result.contains("右") || best_result.contains("由")|| best_result.contains("又")
                            ||best_result.contains("游") || best_result.contains("妹")|| best_result.contains("美")
                            ||best_result.contains("每") || best_result.contains("梅")){
                        isContinue = false;
                    } else {
                        isContinue = false;
                    }
                } else {
                    // Speaking starts a new prompt and leaves isContinue unchanged, so
                    // speechFinish decides from the run's own state whether to listen again.
                    TtsUtils.getInstance().speak("好的，我们将根据您的睡姿进行检测，您有午睡的习惯么");
                }
            }

        } else {
            // Every other event name is logged with its params and otherwise ignored.
            Log.i("语音","name is "+name+"       params is "+params);
        }
    }

    /**
     * Called by TtsUtils when a prompt starts playing; bindView registers this activity as the
     * listener. Stopping the recognizer here means recognition does not run while a prompt plays.
     */
    @Override
    public void speechStart(String name) {
        Log.i("合成","智能检测语音播放开始");
        stopAsr();
    }

    /**
     * Called when a prompt finishes. Together with speechStart, this means the recognizer runs
     * only in the gaps between prompts, and only while a run keeps isContinue set.
     */
    @Override
    public void speechFinish(String name) {
        Log.i("合成","智能检测语音播放结束  " + isContinue);
        // isContinue decides whether listening resumes after a prompt. It is set true when a run
        // starts, and false in onEvent and when a run ends.
        if (isContinue) {
            startAsr();
        } else {
            stopAsr();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface CmdStep {
    }

    private static final int STEP1 = 1;
    private static final int STEP2 = 2;
    private static final int STEP3 = 3;
    private static final int STEP4 = 4;
    private static final int STEP5 = 5;

    private boolean isContinue = false;
    private int asrCount = 0;
    private static final String appId = "YOUR_APP_ID";
    private static final String appKey = "YOUR_APP_KEY";
    private static final String secretKey = "YOUR_SECRET_KEY";

    NumberRollingView nrv_gauge;
    private ImageView iv_gauge;
    private TextView tvHint;
    private TextView tv_gauge_val;
    private ImageView ivSwitch;//健康仪仪表左右 右箭头图标
    private RadioGroup mRadioGroup;
    private RadioButton mBtnMale;
    private RadioButton mBtnFemale;
    private LinearLayout ll_gaugeC;//底部左右箭头键 两个线性布局
    private TextView tvGaugeHardness;//仪表内箭头下面的软硬度 适中 硬等
    private Button btn_start_gauge;//底部开始检测 按钮
    private AnimatedProgressBar pb_result;//仪表内环形进度条

    private EditText etHeight;//身高
    private EditText etWeight;//体重
    private EditText etAge;//年龄
    private TextView tvPillow;
    /**
     * Set by calculateLevel from the height band: 1 to 4 for the male bands and 5 to 8 for the
     * female ones.
     */
    private int level = 1;
    /**
     * Height-based label written by calculateLevel. It is spoken by the right-side ticker and
     * shown in brackets when a run finishes.
     */
    private String levelName = "";
    private String productName = "";
    /**
     * Holds the resource id of the chosen sex string as decimal text, not the string itself.
     * calculateLevel compares it with String.valueOf(R.string.female1) and treats any other value
     * as male.
     */
    private String sex = String.valueOf(R.string.male1);
    /**
     * Kept opposite to each other by the ivSwitch listener; together they decide which side a
     * start press tests.
     */
    private Boolean isLeft = true;
    private Boolean isRight = false;
    private int rightIndex = 5;
    private int leftIndex = 5;

    /**
     * Each mode flag is true only while its step chain is waiting for the next target reading. It
     * is cleared on a match, and hardLoop, hardTwo or hardThree sets it again when the delayed
     * next step fires.
     */
    private boolean isStartCheckOne = false;
    private boolean isUpHardness = false;
    private boolean isStartCheckTwo = false;
    private boolean isStartCheckThree = false;
    /**
     * 0 for the left side and 1 for the right. It is set on each start or cancel press and chooses
     * which readings and which animator notifyBleDataChanged uses.
     */
    private int bedType = 0;
    /**
     * This is the 1-based position in the active step chain. It is reset to 1 whenever a run
     * ends.
     */
    private int step = 1;
    /**
     * Latest set-point values from the device, refreshed on every notifyBleDataChanged call. The
     * step runnables read them when they fire, so channels a step does not move are resent at
     * their current set values.
     */
    private int hardSetL;
    private int hardSetR;
    private int waistSetL;
    private int waistSetR;

    /**
     * Endless spin animations on iv_gauge: rotate is used for the left side and rotateR for the
     * right. Each one's listeners own that side's ticker and end-of-run cleanup.
     */
    private ObjectAnimator rotate;
    private ObjectAnimator rotateR;

    /**
     * One-second tickers per side: sendTimerL belongs to the left run and sendTimer to the right.
     * Each is created in its animator's onAnimationStart, and cancelled and set to null when the
     * run ends.
     */
    private Timer sendTimer;
    private Timer sendTimerL;

    /**
     * Seconds elapsed in the right run (time) and the left run (timeL). They are incremented on
     * the Timer thread and read inside runnables posted to the UI thread.
     */
    private int time;
    private int timeL;

    /**
     * These pillow heights are set by calculateLevel from sex and height, and shown in tvPillow.
     */
    private int chewo;
    private int yangwo;

    /**
     * Protocol singleton whose getters supply the live and set values that notifyBleDataChanged
     * copies into the fields below.
     */
    private MSPProtocol mspProtocol;
    /**
     * Live readings masked to 0 to 255; the step chains compare them with each step's target or
     * window.
     */
    private int curHardL;
    private int curHardR;
    private int curWaistL;
    private int curWaistR;
    /**
     * This is the single pending step transition. It is removed from iv_gauge before each
     * replacement is posted and when a run ends.
     */
    private Runnable hardRunnable;
    /**
     * Created in bindView on the thread that runs onCreate, which is the main thread. The voice
     * prompts posted to it therefore run there.
     */
    private Handler handler;
    /**
     * ivState shows the chosen posture and ivCheck the checking image. Starting a run loads the
     * animated images, and ending one loads the still images back.
     */
    private ImageView ivState;
    private ImageView ivCheck;

    //语音识别要用的参数
    private EventManagerAsr asr;
    private boolean enableOffline = false; // 测试离线命令词，需要改成true
    private TtsMode ttsMode = TtsMode.ONLINE;
    private RadioGroup rgLying;
    private RadioButton rbLy,rbLc,rbLf;
    /**
     * Exactly one of the three posture flags is true: supine by default, and the rgLying listener
     * always sets all three together. calculateLevel subtracts 15 for side-lying and 10 for prone,
     * and every posture image swap is chosen from these flags.
     */
    private boolean isLying = true;
    private boolean isLyingC = false;
    private boolean isLyingF = false;
    /**
     * Default adapter fetched once in bindView. onClick checks isEnabled on it before any other
     * condition.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private int cmdStep = STEP1;

    /**
     * Registering with EventBus lets bleConEvent keep isBleConnected current. bindView must follow
     * setLayout because it looks its views up in that layout, and initAsr creates the recognizer
     * that startAsr, stopAsr and onPause use. Both permission requests run on every creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setLayout(R.layout.activity_gauge);
        setToolbarTitle(getString(R.string.one_key_check));
        mspProtocol = MSPProtocol.getInstance();
        bindView();

        initAsr();
        audioPermission();
        voicePermission();
    }

    /**
     * Creates the recognizer through the SDK factory under the key asr and registers this
     * activity, so its events arrive in onEvent.
     */
    private void initAsr() {
        asr = (EventManagerAsr) EventManagerFactory.create(this, "asr");
        asr.registerListener(this);
    }

    /**
     * Cancels any recognition when the activity leaves the foreground. Nothing restarts it on
     * resume; listening comes back only through speechFinish during a run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        asr.send("asr.cancel", "{}", null, 0, 0);
    }

    /**
     * Builds the start parameters as JSON. The decoder entry is added only when enableOffline is
     * true, and audio volume callbacks are turned off. With the shown settings the JSON holds only
     * accept-audio-volume set to false.
     */
    private void startAsr() {
        // 开始识别
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (enableOffline) {
            params.put("decoder", 2);
        }
        params.put("accept-audio-volume", false);
        String json = new JSONObject(params).toString();
        asr.send("asr.start", json, null, 0, 0);
    }
    /**
     * Stops listening with no parameters. It is called when each prompt starts, and from the end
     * and cancel listeners.
     */
    private void stopAsr() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    /**
     * Finds the views, wires every listener and builds both animators. It also makes this activity
     * the TtsUtils speech listener, which onDestroy clears again.
     */
    @Override
    public void bindView() {
        handler = new Handler();
        nrv_gauge = findViewById(R.id.nrv_gauge);
        iv_gauge = findViewById(R.id.iv_gauge);
        tvHint = findViewById(R.id.tv_gauge_hint);
        // The hint stays hidden until an animator's start listener shows it for a run.
        tvHint.setVisibility(View.GONE);
        ivSwitch = findViewById(R.id.iv_guage_switch);
        mRadioGroup = findViewById(R.id.rg_select_sex);
        mBtnMale = findViewById(R.id.rgBtnMan);
        mBtnFemale = findViewById(R.id.btnFemale);
        ll_gaugeC = findViewById(R.id.ll_guage);
        tvGaugeHardness = findViewById(R.id.tv_gauge_hardness);
        btn_start_gauge = findViewById(R.id.btn_start_gauge);
        tv_gauge_val = findViewById(R.id.tv_gauge_val);
        pb_result = findViewById(R.id.pb_result);
        tvPillow = findViewById(R.id.tvPillow);
        etHeight = findViewById(R.id.et_height);
        etWeight = findViewById(R.id.et_weight);
        etAge = findViewById(R.id.et_age);
        rgLying = findViewById(R.id.rgLying);
        rbLy = findViewById(R.id.rbLy);
        rbLc = findViewById(R.id.rbLc);
        rbLf = findViewById(R.id.rbLf);
        ivState = findViewById(R.id.ivState);
        ivCheck = findViewById(R.id.ivChecking);

        TtsUtils.getInstance().setTtsSpeechListener(this);
        // Keeps the three posture flags mutually exclusive and shows the still image for the
        // chosen posture. These buttons are disabled while a run is in progress, so the posture
        // cannot change mid-run.
        rgLying.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId){
                    case R.id.rbLy://仰卧
                        isLying = true;
                        isLyingC = false;
                        isLyingF = false;
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_ly)
                                .placeholder(R.mipmap.ic_ly)
                                .centerCrop().into(ivState);
                        break;
                    case R.id.rbLc://侧卧
                        isLying = false;
                        isLyingC = true;
                        isLyingF = false;
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lc)
                                .placeholder(R.mipmap.ic_lc)
                                .centerCrop().into(ivState);
                        break;

                    case R.id.rbLf://俯卧
                        isLying = false;
                        isLyingC = false;
                        isLyingF = true;
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lf)
                                .placeholder(R.mipmap.ic_lf)
                                .centerCrop().into(ivState);
                        break;
                }

            }
        });



        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


        // Toggles the tested side and clears the shown progress, value and label, so nothing from
        // the previous side's result stays on screen. onAnimationStart disables this switch during
        // a run.
        ivSwitch.setOnClickListener(new View.OnClickListener() {//左右切换
            @Override
            public void onClick(View view) {
                if (isLeft) {
                    isLeft = false;
                    isRight = true;
                    ivSwitch.setImageResource(R.mipmap.ic_guage_iv_right_normal);
                    pb_result.setProgress(0);
                    tv_gauge_val.setText("0");
                    tvGaugeHardness.setText("");

                } else {
                    isLeft = true;
                    isRight = false;
                    ivSwitch.setImageResource(R.mipmap.ic_guage_iv_left_normal);
                    pb_result.setProgress(0);
                    tv_gauge_val.setText("0");
                    tvGaugeHardness.setText("");
                }
            }
        });

        // Only the male button's state matters here. On any change in the group, sex becomes the
        // male id text if that button is checked and the female id text otherwise.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mBtnMale.isChecked()) {
                    sex = String.valueOf(R.string.male1);
                } else {
                    sex = String.valueOf(R.string.female1);
                }
            }
        });

        // The send action, or an Enter key-down, behaves like a press of the start button.
        // Returning false lets the editor's default handling run as well.
        etWeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    btn_start_gauge.performClick();
                }
                return false;
            }
        });

        btn_start_gauge.setOnClickListener(this);
        // A 1.5 s linear spin from 0 to 359 degrees that restarts forever. It never finishes by
        // itself, so a run ends only through end() or cancel().
        rotate = ObjectAnimator.ofFloat(iv_gauge, "rotation", 0.0f, 359.0f).setDuration(1500);
        rotate.setRepeatCount(ObjectAnimator.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatMode(ObjectAnimator.RESTART);
        rotate.addListener(new Animator.AnimatorListener() {
            // Runs when rotate starts. It resets the progress bar, shows the hint, and disables
            // the text fields, the side switch and the sex and posture buttons at half alpha, so
            // none of the run's inputs can change while it is in progress.
            @Override
            public void onAnimationStart(Animator animation) {
                pb_result.setProgress(0);
                setEditTextEnable(false);
                tvHint.setVisibility(View.VISIBLE);
                ivSwitch.setAlpha(0.5f);
                ivSwitch.setEnabled(false);
                ivSwitch.setClickable(false);
                mBtnMale.setAlpha(0.5f);
                mBtnMale.setEnabled(false);
                mBtnMale.setClickable(false);
                mBtnFemale.setAlpha(0.5f);
                mBtnFemale.setEnabled(false);
                mBtnFemale.setClickable(false);

                rbLy.setAlpha(0.5f);
                rbLy.setEnabled(false);
                rbLy.setClickable(false);
                rbLc.setAlpha(0.5f);
                rbLc.setEnabled(false);
                rbLc.setClickable(false);
                rbLf.setAlpha(0.5f);
                rbLf.setEnabled(false);
                rbLf.setClickable(false);

                // The ticker runs on a Timer thread every second with no initial delay, so the
                // first tick shows 1s at once. View updates go through runOnUiThread because views
                // may only be touched from the main thread.
                timeL = 0;
                sendTimerL = new Timer();
                sendTimerL.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeL++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Formats the counter in the default locale as whole seconds, for
                                // example 12s.
                                tv_gauge_val.setText(String.format(Locale.getDefault(),"%ds",timeL));
                            }
                        });
                        // The 50th tick comes about 49 s after start, because the first tick fires
                        // at 0. If the step chain finishes first, that ending cancels this ticker
                        // before this point is reached.
                        if (timeL >= 50) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // end() runs onAnimationEnd before this runnable continues,
                                    // and that listener stops speech and cancels this ticker. The
                                    // announcement on the next line comes after that stop, so it
                                    // still plays.
                                    rotate.end();
                                    btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                                    // The left ticker announces the numeric gauge_res, not the
                                    // height-based label.
                                    TtsUtils.getInstance().speak("检测结束，适合您的软硬度为" + gauge_res);
                                    if (isLying){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_ly)
                                                .placeholder(R.mipmap.lyanim)
                                                .centerCrop().into(ivState);
                                    } else if (isLyingC){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_lc)
                                                .placeholder(R.mipmap.lcanim)
                                                .centerCrop().into(ivState);
                                    }else if (isLyingF){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_lf)
                                                .placeholder(R.mipmap.lfanim)
                                                .centerCrop().into(ivState);
                                    }
                                    Glide.with(getApplicationContext())
                                            .load(R.mipmap.ic_check_bg)
                                            .placeholder(R.mipmap.gauging)
                                            .centerCrop().into(ivCheck);

                                    // Clears the flag of the mode chosen by the same preference
                                    // order used at start, so later readings no longer advance the
                                    // chain.
                                    if (PreferenceUtils.getBoolean("yzm_one")){
                                        isStartCheckOne = false;
                                    } else if (PreferenceUtils.getBoolean("yzm_two")){
                                        isStartCheckTwo = false;
                                    } else if (PreferenceUtils.getBoolean("yzm_three")){
                                        isStartCheckThree = false;
                                    } else {
                                        isStartCheckOne = false;
                                    }
                                    // Maps the score to one of five bands about eleven points
                                    // wide; for example, 70 falls in 64 to 74. Scores from 15 to
                                    // 29, which the side-lying or prone offsets can produce, match
                                    // no band, and the label stays blank as it was set at start.
                                    if (gauge_res >= 30 && gauge_res <= 41 ) {
                                        tvGaugeHardness.setText(getResources().getString(R.string.gauge_soft));
                                    } else if (gauge_res >= 42 && gauge_res <= 52 ) {
                                        tvGaugeHardness.setText(getResources().getString(R.string.gauge_softer));
                                    } else if (gauge_res >= 53 && gauge_res <= 63) {
                                        tvGaugeHardness.setText(getResources().getString(R.string.gauge_normal));
                                    } else if (gauge_res >= 64 && gauge_res <= 74) {
                                        tvGaugeHardness.setText(getResources().getString(R.string.gauge_harder));
                                    } else if (gauge_res >= 75 && gauge_res <= 85) {
                                        tvGaugeHardness.setText(getResources().getString(R.string.gauge_hard));
                                    }
                                    // The rolling number animates up to the score, passed as text.
                                    nrv_gauge.startNumAnim("" + gauge_res);
                                    // The summary uses the pillow heights and labels that
                                    // calculateLevel computed on the last start press.
                                    tvPillow.setText("侧卧枕高" + chewo + " " + "仰卧枕高" + yangwo + " 软硬度" + levelName + " " + "推荐枕头" + productName);
                                }
                            });
                        }
                    }
                }, 0, 1000);
            }

            // Runs for every end of a left run: rotate.end() from the ticker, from the final chain
            // step or from the cancel press, and after onAnimationCancel. It restores the still
            // images, unlocks the inputs and stops speech.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (isLying){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_ly)
                            .placeholder(R.mipmap.lyanim)
                            .centerCrop().into(ivState);
                } else if (isLyingC){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lc)
                            .placeholder(R.mipmap.lcanim)
                            .centerCrop().into(ivState);
                }else if (isLyingF){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lf)
                            .placeholder(R.mipmap.lfanim)
                            .centerCrop().into(ivState);
                }
                Glide.with(getApplicationContext())
                        .load(R.mipmap.ic_check_bg)
                        .placeholder(R.mipmap.gauging)
                        .centerCrop().into(ivCheck);

                setEditTextEnable(true);
                tvHint.setVisibility(View.GONE);
                TtsUtils.getInstance().stop();
                ivSwitch.setAlpha(1f);
                ivSwitch.setEnabled(true);
                ivSwitch.setClickable(true);
                mBtnMale.setAlpha(1f);
                mBtnMale.setEnabled(true);
                mBtnMale.setClickable(true);
                mBtnFemale.setAlpha(1f);
                mBtnFemale.setEnabled(true);
                mBtnFemale.setClickable(true);

                rbLy.setAlpha(1f);
                rbLy.setEnabled(true);
                rbLy.setClickable(true);
                rbLc.setAlpha(1f);
                rbLc.setEnabled(true);
                rbLc.setClickable(true);
                rbLf.setAlpha(1f);
                rbLf.setEnabled(true);
                rbLf.setClickable(true);

                // The null check and the reset make a second pass harmless, for example when a
                // cancel is followed by an end.
                if (sendTimerL != null) {
                    sendTimerL.cancel();
                    sendTimerL = null;
                }
                stopAsr();
                // A run that ends by any path drops its pending step transition and prompts,
                // stops listening after the next prompt, and leaves the next run at step 1.
                iv_gauge.removeCallbacks(hardRunnable);
                handler.removeCallbacksAndMessages(null);
                isContinue = false;
                step = 1;
            }

            // Animator.cancel() calls this before onAnimationEnd, so the same cleanup runs again
            // there. Only onAnimationEnd also drops pending steps and prompts and resets step and
            // isContinue.
            @Override
            public void onAnimationCancel(Animator animator) {
                if (isLying){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_ly)
                            .placeholder(R.mipmap.lyanim)
                            .centerCrop().into(ivState);
                } else if (isLyingC){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lc)
                            .placeholder(R.mipmap.lcanim)
                            .centerCrop().into(ivState);
                }else if (isLyingF){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lf)
                            .placeholder(R.mipmap.lfanim)
                            .centerCrop().into(ivState);
                }
                Glide.with(getApplicationContext())
                        .load(R.mipmap.ic_check_bg)
                        .placeholder(R.mipmap.gauging)
                        .centerCrop().into(ivCheck);

                setEditTextEnable(true);
                tvHint.setVisibility(View.GONE);
                TtsUtils.getInstance().stop();
                ivSwitch.setAlpha(1f);
                ivSwitch.setEnabled(true);
                ivSwitch.setClickable(true);
                mBtnMale.setAlpha(1f);
                mBtnMale.setEnabled(true);
                mBtnMale.setClickable(true);
                mBtnFemale.setAlpha(1f);
                mBtnFemale.setEnabled(true);
                mBtnFemale.setClickable(true);

                rbLy.setAlpha(1f);
                rbLy.setEnabled(true);
                rbLy.setClickable(true);
                rbLc.setAlpha(1f);
                rbLc.setEnabled(true);
                rbLc.setClickable(true);
                rbLf.setAlpha(1f);
                rbLf.setEnabled(true);
                rbLf.setClickable(true);

                if (sendTimerL != null) {
                    sendTimerL.cancel();
                    sendTimerL = null;
                }
                stopAsr();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Same spin as rotate, used for the right side. Its listeners drive the right ticker,
        // sendTimer and time.
        rotateR = ObjectAnimator.ofFloat(iv_gauge, "rotation", 0.0f, 359.0f).setDuration(1500);
        rotateR.setRepeatCount(ObjectAnimator.INFINITE);
        rotateR.setInterpolator(new LinearInterpolator());
        rotateR.setRepeatMode(ObjectAnimator.RESTART);
        rotateR.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Mirror of the left start listener: it locks the same inputs and starts the right
                // ticker.
                pb_result.setProgress(0);
                setEditTextEnable(false);
                tvHint.setVisibility(View.VISIBLE);
                ivSwitch.setAlpha(0.5f);
                ivSwitch.setEnabled(false);
                ivSwitch.setClickable(false);
                mBtnMale.setAlpha(0.5f);
                mBtnMale.setEnabled(false);
                mBtnMale.setClickable(false);
                mBtnFemale.setAlpha(0.5f);
                mBtnFemale.setEnabled(false);
                mBtnFemale.setClickable(false);

                rbLy.setAlpha(0.5f);
                rbLy.setEnabled(false);
                rbLy.setClickable(false);
                rbLc.setAlpha(0.5f);
                rbLc.setEnabled(false);
                rbLc.setClickable(false);
                rbLf.setAlpha(0.5f);
                rbLf.setEnabled(false);
                rbLf.setClickable(false);

                // The right ticker allows 130 ticks before it ends the run, against 50 on the
                // left, and it announces levelName rather than the numeric score.
                time = 0;
                sendTimer = new Timer();
                sendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        time++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_gauge_val.setText(String.format(Locale.getDefault(),"%ds",time));
                            }
                        });
                        if (time >= 130) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // rotateR.end() runs the end listener first, and that listener
                                    // stops speech, so the announcement below still plays.
                                    rotateR.end();
                                    btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                                    TtsUtils.getInstance().speak("检测结束，适合您的软硬度为" + levelName);
                                    if (isLying){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_ly)
                                                .placeholder(R.mipmap.lyanim)
                                                .centerCrop().into(ivState);
                                    } else if (isLyingC){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_lc)
                                                .placeholder(R.mipmap.lcanim)
                                                .centerCrop().into(ivState);
                                    }else if (isLyingF){
                                        Glide.with(getApplicationContext())
                                                .load(R.mipmap.ic_lf)
                                                .placeholder(R.mipmap.lfanim)
                                                .centerCrop().into(ivState);
                                    }
                                    Glide.with(getApplicationContext())
                                            .load(R.mipmap.ic_check_bg)
                                            .placeholder(R.mipmap.gauging)
                                            .centerCrop().into(ivCheck);

                                    if (PreferenceUtils.getBoolean("yzm_one")){
                                        isStartCheckOne = false;
                                    } else if (PreferenceUtils.getBoolean("yzm_two")){
                                        isStartCheckTwo = false;
                                    } else if (PreferenceUtils.getBoolean("yzm_three")){
                                        isStartCheckThree = false;
                                    } else {
                                        isStartCheckOne = false;
                                    }
                                    // Unlike the left ticker, the right one shows the height-based
                                    // levelName in brackets instead of a score band.
                                    tvGaugeHardness.setText("(" + levelName + ")");
                                }
                            });
                        }
                    }
                }, 0, 1000);
            }

            // Mirror of the left end listener. It cancels sendTimer instead of sendTimerL and
            // applies the same reset of pending work, step and isContinue.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (isLying){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_ly)
                            .placeholder(R.mipmap.lyanim)
                            .centerCrop().into(ivState);
                } else if (isLyingC){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lc)
                            .placeholder(R.mipmap.lcanim)
                            .centerCrop().into(ivState);
                }else if (isLyingF){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lf)
                            .placeholder(R.mipmap.lfanim)
                            .centerCrop().into(ivState);
                }
                Glide.with(getApplicationContext())
                        .load(R.mipmap.ic_check_bg)
                        .placeholder(R.mipmap.gauging)
                        .centerCrop().into(ivCheck);
                setEditTextEnable(true);
                tvHint.setVisibility(View.GONE);
                TtsUtils.getInstance().stop();
                ivSwitch.setAlpha(1f);
                ivSwitch.setEnabled(true);
                ivSwitch.setClickable(true);
                mBtnMale.setAlpha(1f);
                mBtnMale.setEnabled(true);
                mBtnMale.setClickable(true);
                mBtnFemale.setAlpha(1f);
                mBtnFemale.setEnabled(true);
                mBtnFemale.setClickable(true);

                rbLy.setAlpha(1f);
                rbLy.setEnabled(true);
                rbLy.setClickable(true);
                rbLc.setAlpha(1f);
                rbLc.setEnabled(true);
                rbLc.setClickable(true);
                rbLf.setAlpha(1f);
                rbLf.setEnabled(true);
                rbLf.setClickable(true);
                if (sendTimer != null) {
                    sendTimer.cancel();
                    sendTimer = null;
                }
                stopAsr();
                iv_gauge.removeCallbacks(hardRunnable);
                handler.removeCallbacksAndMessages(null);
                isContinue = false;
                step = 1;
            }

            // Mirror of the left cancel listener; onAnimationEnd follows it and completes the
            // reset.
            @Override
            public void onAnimationCancel(Animator animator) {
                if (isLying){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_ly)
                            .placeholder(R.mipmap.lyanim)
                            .centerCrop().into(ivState);
                } else if (isLyingC){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lc)
                            .placeholder(R.mipmap.lcanim)
                            .centerCrop().into(ivState);
                }else if (isLyingF){
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_lf)
                            .placeholder(R.mipmap.lfanim)
                            .centerCrop().into(ivState);
                }
                Glide.with(getApplicationContext())
                        .load(R.mipmap.ic_check_bg)
                        .placeholder(R.mipmap.gauging)
                        .centerCrop().into(ivCheck);
                setEditTextEnable(true);
                tvHint.setVisibility(View.GONE);
                TtsUtils.getInstance().stop();
                ivSwitch.setAlpha(1f);
                ivSwitch.setEnabled(true);
                ivSwitch.setClickable(true);
                mBtnMale.setAlpha(1f);
                mBtnMale.setEnabled(true);
                mBtnMale.setClickable(true);
                mBtnFemale.setAlpha(1f);
                mBtnFemale.setEnabled(true);
                mBtnFemale.setClickable(true);

                rbLy.setAlpha(1f);
                rbLy.setEnabled(true);
                rbLy.setClickable(true);
                rbLc.setAlpha(1f);
                rbLc.setEnabled(true);
                rbLc.setClickable(true);
                rbLf.setAlpha(1f);
                rbLf.setEnabled(true);
                rbLf.setClickable(true);
                if (sendTimer != null) {
                    sendTimer.cancel();
                    sendTimer = null;
                }
                stopAsr();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Overrides the base activity's data hook. Each call refreshes the eight values, then tests
     * only the branch for the current step of the active mode and side. For example, a left
     * mode-one run at step 1 waits for curHardL to equal 100. On a match it clears
     * isStartCheckOne, and three seconds later it sends 20 for left firmness, with the right set
     * value unchanged, and moves to step 2.
     */
    @Override
    protected void notifyBleDataChanged(Intent intent) {
        super.notifyBleDataChanged(intent);
        if (mspProtocol != null) {
            // & 0xff keeps only the low eight bits, so every value lands in 0 to 255.
            curHardL = (mspProtocol.getlPresureCurVal())&0xff;
            curHardR = (mspProtocol.getrPresureCurVal())&0xff;
            curWaistL = (mspProtocol.getlWaistCurVal())&0xff;
            curWaistR = (mspProtocol.getrWaistCurVal())&0xff;
            hardSetL = (mspProtocol.getlPresureSetVal())&0xff;
            hardSetR = (mspProtocol.getrPresureSetVal())&0xff;
            waistSetL = (mspProtocol.getlWaistSetVal())&0xff;
            waistSetR = (mspProtocol.getrWaistSetVal())&0xff;
            Log.i("检测", "左边软硬度实时值：" + curHardL + "       右边软硬度实时值：" + curHardR
                    +"       左边腰部实时值：" + curWaistL + "       右边腰部实时值：" + curWaistR
                    +"       左边软硬度设置值：" + hardSetL + "       右边软硬度设置值：" + hardSetR
                    +"       左边腰部设置值：" + waistSetL + "       右边腰部设置值：" + waistSetR);

            // Mode one moves the tested side's firmness through 100, 20, 80, 40 and 65, and each
            // step needs the exact value. & on two booleans evaluates both sides and gives the
            // same truth value as &&.
            if (isStartCheckOne){
                if (bedType == 0){
                    if (step == 1 &curHardL == 100){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // step advances only when this delayed runnable fires. During the 3
                                // s wait the flag is off, so no branch can match in the meantime.
                                hardLoop(20,hardSetR);
                                step = 2;
                            }
                        };
                        // Posted on iv_gauge's queue rather than handler, which is why every
                        // removal of the pending step goes through iv_gauge.removeCallbacks.
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 2 &curHardL == 20){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(80,hardSetR);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 3 &curHardL == 80){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(40,hardSetR);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 4 &curHardL == 40){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(65,hardSetR);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 5 &curHardL == 65){
                        isStartCheckOne = false;
                        // rotate.end() runs the left end listener, which cancels the ticker,
                        // removes pending work and resets step and isContinue, so the ticker's 50
                        // s limit no longer applies.
                        rotate.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimerL != null) {
                            sendTimerL.cancel();
                            sendTimerL = null;
                        }
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                } else if (bedType == 1){
                    // The right side mirrors the left. It holds left firmness at its current set
                    // value and moves the right firmness through the same exact targets.
                    if (step == 1 &curHardR == 100){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(hardSetL,20);
                                step = 2;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 2 &curHardR == 20){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(hardSetL,80);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 3 &curHardR == 80){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(hardSetL,40);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 4 &curHardR == 40){
                        isStartCheckOne = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardLoop(hardSetL, 65);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 5 &curHardR == 65){
                        isStartCheckOne = false;
                        // Ending rotateR runs the right end listener, which performs the same
                        // reset for the right ticker.
                        rotateR.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimer != null) {
                            sendTimer.cancel();
                            sendTimer = null;
                        }
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                }
            }

            // Mode two alternates firmness and waist on the tested side across seven steps.
            // Firmness goes to 40 (accepted 35 to 50), waist to 20 (15 to 35), firmness to 80 (75
            // to 85), waist to 40 (35 to 50), firmness to 65 (60 to 70) and waist to 65 (60 to
            // 80). Only the first step needs an exact 100.
            if (isStartCheckTwo){
                if (bedType == 0){
                    if (step == 1 &curHardL == 100){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Each mode-two command resends all four channels; the three that
                                // are not moving go out at their latest set values.
                                hardTwo(40,hardSetR,waistSetL,waistSetR);
                                step = 2;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    }    else if (step == 2 &(curHardL >= 35 && curHardL <= 50)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,hardSetR,20,waistSetR);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if ((curWaistL >= 15 && curWaistL <= 35)&& step == 3){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(80,hardSetR,waistSetL,waistSetR);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if ((curHardL >= 75 && curHardL <= 85)&& step == 4){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,hardSetR,40,waistSetR);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if ((curWaistL >= 35 && curWaistL <= 50)&& step == 5){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(65,hardSetR,waistSetL,waistSetR);
                                step = 6;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if ((curHardL >= 60 && curHardL <= 70)&& step == 6){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,hardSetR,65,waistSetR);
                                step = 7;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if ((curWaistL >= 60 && curWaistL <= 80)&& step == 7){
                        isStartCheckTwo = false;
                        rotate.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimerL != null) {
                            sendTimerL.cancel();
                            sendTimerL = null;
                        }
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                } else if (bedType == 1){
                    // The right side of mode two moves curHardR and curWaistR through the same
                    // targets and windows, and resends the left channels unchanged.
                    if (step == 1 &curHardR == 100){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,40,waistSetL,waistSetR);
                                step = 2;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 2 &(curHardR >= 35 && curHardR <= 50)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,hardSetR,waistSetL,20);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 3 &(curWaistR >= 15 && curWaistR <= 35)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,80,waistSetL,waistSetR);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 4 &(curHardR >= 75 && curHardR <= 85)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL,hardSetR,waistSetL,40);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 5 &(curWaistR >= 35 && curWaistR <= 50)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL, 65, waistSetL, waistSetR);
                                step = 6;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 6 &(curHardR >= 60 && curHardR <= 70)){
                        isStartCheckTwo = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardTwo(hardSetL, hardSetR, waistSetL, 65);
                                step = 7;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 7 &(curWaistR >= 60 && curWaistR <= 80)){
                        isStartCheckTwo = false;
                        rotateR.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimer != null) {
                            sendTimer.cancel();
                            sendTimer = null;
                        }
                        // Only this finish path, the right side of mode two, announces the result
                        // together with the recommended pillow.
                        TtsUtils.getInstance().speak("检测结束，适合您的软硬度为" + levelName + "，推荐枕头" + productName);
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                }
            }

            // Mode three follows mode one's exact firmness sequence of 100, 20, 80, 40 and 65. It
            // sends each step through the four-value command, so the waist set values go out with
            // every step.
            if (isStartCheckThree){
                if (bedType == 0){
                    if (step == 1 &curHardL == 100){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(20,hardSetR,waistSetL,waistSetR);
                                step = 2;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 2 &curHardL == 20){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(80,hardSetR,waistSetL,waistSetR);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 3 &curHardL == 80){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(40,hardSetR,waistSetL,waistSetR);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 4 &curHardL == 40){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(65,hardSetR,waistSetL,waistSetR);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 5 &curHardL == 65){
                        isStartCheckThree = false;
                        rotate.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimerL != null) {
                            sendTimerL.cancel();
                            sendTimerL = null;
                        }
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                } else if (bedType == 1){
                    // The right side of mode three mirrors the left and keeps the left firmness at
                    // its current set value.
                    if (step == 1 &curHardR == 100){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(hardSetL,20,waistSetL,waistSetR);
                                step = 2;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 2 &curHardR == 20){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(hardSetL,80,waistSetL,waistSetR);
                                step = 3;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 3 &curHardR == 80){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(hardSetL,40,waistSetL,waistSetR);
                                step = 4;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 4 &curHardR == 40){
                        isStartCheckThree = false;
                        if (hardRunnable != null){
                            iv_gauge.removeCallbacks(hardRunnable);
                        }
                        hardRunnable = new Runnable() {
                            @Override
                            public void run() {
                                hardThree(hardSetL, 65, waistSetL, waistSetR);
                                step = 5;
                            }
                        };
                        iv_gauge.postDelayed(hardRunnable,3000);
                    } else if (step == 5 &curHardR == 65){
                        isStartCheckThree = false;
                        rotateR.end();
                        step = 1;
                        btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                        tvGaugeHardness.setText("(" + levelName + ")");
                        if (sendTimer != null) {
                            sendTimer.cancel();
                            sendTimer = null;
                        }
                        if (isLying){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_ly)
                                    .placeholder(R.mipmap.lyanim)
                                    .centerCrop().into(ivState);
                        } else if (isLyingC){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lc)
                                    .placeholder(R.mipmap.lcanim)
                                    .centerCrop().into(ivState);
                        }else if (isLyingF){
                            Glide.with(getApplicationContext())
                                    .load(R.mipmap.ic_lf)
                                    .placeholder(R.mipmap.lfanim)
                                    .centerCrop().into(ivState);
                        }
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_check_bg)
                                .placeholder(R.mipmap.gauging)
                                .centerCrop().into(ivCheck);
                    }
                }
            }
        }
    }

    /**
     * Requests the phone-state permission. After a denial that can still be explained, a dialog's
     * button asks again; after a denial with do-not-ask-again, the button opens the app settings.
     * A grant needs no further action.
     */
    private void voicePermission(){
        SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.READ_PHONE_STATE, new CheckRequestPermissionListener() {
            @Override
            public void onPermissionOk(Permission permission) {

            }

            @Override
            public void onPermissionDenied(Permission permission) {
                if (permission.shouldRationale()) {///拒绝了
                    new AlertDialog.Builder(GaugeActivity.this)
                            .setTitle(getResources().getString(R.string.permission_notice))
                            .setMessage(getResources().getString(R.string.voice_notice))
                            .setPositiveButton(getResources().getString(R.string.per_grant), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    voicePermission();
                                }
                            }).show();
                } else {//拒绝并选择了不再询问
                    String permissionDesc = permission.getPermissionNameDesc();
                    new AlertDialog.Builder(GaugeActivity.this)
                            .setTitle(getResources().getString(R.string.permission_notice))
                            .setMessage(permissionDesc + getResources().getString(R.string.msg_normal_per) + permissionDesc + getResources().getString(R.string.msg_end))
                            .setPositiveButton(getResources().getString(R.string.per_go_setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SoulPermission.getInstance().goApplicationSettings();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Same flow for the microphone permission that speech recognition needs. onClick repeats both
     * requests on every press.
     */
    private void audioPermission(){
        SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, new CheckRequestPermissionListener() {
            @Override
            public void onPermissionOk(Permission permission) {

            }

            @Override
            public void onPermissionDenied(Permission permission) {
                if (permission.shouldRationale()) {///拒绝了
                    new AlertDialog.Builder(GaugeActivity.this)
                            .setTitle(getResources().getString(R.string.permission_notice))
                            .setMessage(getResources().getString(R.string.voice_notice))
                            .setPositiveButton(getResources().getString(R.string.per_grant), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    audioPermission();
                                }
                            }).show();
                } else {//拒绝并选择了不再询问
                    String permissionDesc = permission.getPermissionNameDesc();
                    new AlertDialog.Builder(GaugeActivity.this)
                            .setTitle(getResources().getString(R.string.permission_notice))
                            .setMessage(permissionDesc + getResources().getString(R.string.msg_normal_per) + permissionDesc + getResources().getString(R.string.msg_end))
                            .setPositiveButton(getResources().getString(R.string.per_go_setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SoulPermission.getInstance().goApplicationSettings();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Raises the mode-three flag before sending, so the next reading that meets the new target can
     * advance the chain. The calling runnable sets step right after this returns.
     */
    private void hardThree(int hard,int hardR,int waist,int waistR){
        isStartCheckThree = true;
        sendTwoOrThree(hard,hardR,waist,waistR);
    }

    /**
     * Mode-two counterpart of hardThree: it raises isStartCheckTwo and sends all four values.
     */
    private void hardTwo(int hard,int hardR,int waist,int waistR){
        isStartCheckTwo = true;
        sendTwoOrThree(hard,hardR,waist,waistR);
    }

    /**
     * Mode-one counterpart: it raises isStartCheckOne and sends only the two firmness values.
     */
    private void hardLoop(int hard,int hardR){
        isStartCheckOne = true;
        sendHardone(hard,hardR);
    }

    /**
     * Builds the two-value command by concatenating BleUtils.convertDecimalToBinary of the left
     * firmness and then the right firmness, and sends it with BleComUtils.sendChongqi.
     */
    private void sendHardone(int hard,int hardR){
        BleComUtils.sendChongqi(BleUtils.convertDecimalToBinary(String.valueOf(hard))
                + BleUtils.convertDecimalToBinary( hardR + ""));
    }

    /**
     * The four values go in a fixed order: left firmness, right firmness, left waist, right waist.
     * They are sent through BleComUtils.sendHardness.
     */
    private void sendTwoOrThree(int hard,int hardR,int waist,int waistR){
        BleComUtils.sendHardness(BleUtils.convertDecimalToBinary( hard + "")
                + BleUtils.convertDecimalToBinary( hardR + "")
                + BleUtils.convertDecimalToBinary( waist + "")
                + BleUtils.convertDecimalToBinary( waistR + ""));
    }

    /**
     * Written only by bleConEvent and false at start, so a start press before any connection event
     * shows the connect prompt.
     */
    public boolean isBleConnected = false;
    /**
     * Start and cancel handler. The button's text holds the run state: btn_gaue_go starts a run on
     * the selected side, and btn_gauge_cancle ends it. Bluetooth must be enabled and a connection
     * reported before anything else happens.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_start_gauge) {
            if (mBluetoothAdapter.isEnabled()) {
                if (!isBleConnected) {
                    ToastUtil.showMessage("请连接蓝牙设备");
                    return;
                }

                audioPermission();
                voicePermission();

                // calculateLevel runs on every press, including the cancel press. When it returns
                // false the click does nothing beyond moving focus or showing a toast. The cancel
                // branches therefore also need valid height, weight and age in the fields.
                boolean res = calculateLevel(sex, etHeight.getText().toString(), etWeight.getText().toString(), etAge.getText().toString());
                if (res && isLeft && btn_start_gauge.getText().toString().equals(getString(R.string.btn_gaue_go))) {
                    Log.i("boolean is","res is "+res+"isLeft is "+isLeft);

                        // The preference order picks the mode: yzm_one, then yzm_two, then
                        // yzm_three, with mode one as the default. The first command drives the
                        // left firmness to 100 and keeps the right at its current set value. Modes
                        // two and three send the same first command.
                        if (PreferenceUtils.getBoolean("yzm_one")){
                            sendHardone(100,hardSetR);
                            isStartCheckOne = true;
                        } else if (PreferenceUtils.getBoolean("yzm_two")){
                            sendTwoOrThree(100,hardSetR,waistSetL,waistSetR);
                            isStartCheckTwo = true;
                        } else if (PreferenceUtils.getBoolean("yzm_three")){
                            sendTwoOrThree(100,hardSetR,waistSetL,waistSetR);
                            isStartCheckThree = true;
                        } else {
                            sendHardone(100,hardSetR);
                            isStartCheckOne = true;
                        }
                    // bedType is set before the next readings arrive, because the chain branches
                    // on it.
                    bedType = 0;
                    tvGaugeHardness.setText("");
                    btn_start_gauge.setText(getString(R.string.btn_gauge_cancle));
                    // rotate.start() triggers onAnimationStart, which locks the inputs and starts
                    // the left ticker.
                    rotate.start();
                    // Loads the animated posture image, with the still image as placeholder while
                    // it loads. The end paths swap the two back.
                    if (isLying){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lyanim)
                                .placeholder(R.mipmap.ic_ly)
                                .centerCrop().into(ivState);
                    } else if (isLyingC){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lcanim)
                                .placeholder(R.mipmap.ic_lc)
                                .centerCrop().into(ivState);
                    }else if (isLyingF){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lfanim)
                                .placeholder(R.mipmap.ic_lf)
                                .centerCrop().into(ivState);
                    }
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.gauging)
                            .placeholder(R.mipmap.ic_check_bg)
                            .centerCrop().into(ivCheck);
                    // isContinue is set before the first prompt, so speechFinish resumes listening
                    // after each prompt. voice then queues the later prompts.
                    isContinue = true;
                    voice();
                } else if (res && isRight && btn_start_gauge.getText().toString().equals(getString(R.string.btn_gaue_go))) {
                    Log.i("boolean is","res is" + res + "isRight is" + isRight);

                    // The right-side start mirrors the left. It drives the right firmness to 100
                    // and keeps the left at its current set value.
                    if (PreferenceUtils.getBoolean("yzm_one")){
                        sendHardone(hardSetL,100);
                        isStartCheckOne = true;
                    } else if (PreferenceUtils.getBoolean("yzm_two")){
                        sendTwoOrThree(hardSetL,100,waistSetL,waistSetR);
                        isStartCheckTwo = true;
                    } else if (PreferenceUtils.getBoolean("yzm_three")){
                        sendTwoOrThree(hardSetL,100,waistSetL,waistSetR);
                        isStartCheckThree = true;
                    } else {
                        sendHardone(hardSetL,100);
                        isStartCheckOne = true;
                    }
                    bedType = 1;
                    tvGaugeHardness.setText("");
                    btn_start_gauge.setText(getString(R.string.btn_gauge_cancle));
                    rotateR.start();
                    if (isLying){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lyanim)
                                .placeholder(R.mipmap.ic_ly)
                                .centerCrop().into(ivState);
                    } else if (isLyingC){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lcanim)
                                .placeholder(R.mipmap.ic_lc)
                                .centerCrop().into(ivState);
                    }else if (isLyingF){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.lfanim)
                                .placeholder(R.mipmap.ic_lf)
                                .centerCrop().into(ivState);
                    }
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.gauging)
                            .placeholder(R.mipmap.ic_check_bg)
                            .centerCrop().into(ivCheck);
                    isContinue = true;
                    voice();
                } else if (res && isLeft && btn_start_gauge.getText().toString().equals(getString(R.string.btn_gauge_cancle)) ) {
                    // Cancel clears the active mode flag and ends the animator, and onAnimationEnd
                    // then drops the pending step and prompts and resets step and isContinue. The
                    // stored preferences decide which flag is cleared, in the same order as at
                    // start.
                    if (PreferenceUtils.getBoolean("yzm_one")){
                        isStartCheckOne = false;
                    } else if (PreferenceUtils.getBoolean("yzm_two")){
                        isStartCheckTwo = false;
                    } else if (PreferenceUtils.getBoolean("yzm_three")){
                        isStartCheckThree = false;
                    } else {
                        isStartCheckOne = false;
                    }
                    bedType = 0;
                    if (isLying){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_ly)
                                .placeholder(R.mipmap.lyanim)
                                .centerCrop().into(ivState);
                    } else if (isLyingC){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lc)
                                .placeholder(R.mipmap.lcanim)
                                .centerCrop().into(ivState);
                    }else if (isLyingF){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lf)
                                .placeholder(R.mipmap.lfanim)
                                .centerCrop().into(ivState);
                    }
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_check_bg)
                            .placeholder(R.mipmap.gauging)
                            .centerCrop().into(ivCheck);
                    rotate.end();
                    btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                } else if (res && isRight && btn_start_gauge.getText().toString().equals(getString(R.string.btn_gauge_cancle))) {
                    if (PreferenceUtils.getBoolean("yzm_one")){
                        isStartCheckOne = false;
                    } else if (PreferenceUtils.getBoolean("yzm_two")){
                        isStartCheckTwo = false;
                    } else if (PreferenceUtils.getBoolean("yzm_three")){
                        isStartCheckThree = false;
                    } else {
                        isStartCheckOne = false;
                    }
                    bedType = 1;
                    if (isLying){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_ly)
                                .placeholder(R.mipmap.lyanim)
                                .centerCrop().into(ivState);
                    } else if (isLyingC){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lc)
                                .placeholder(R.mipmap.lcanim)
                                .centerCrop().into(ivState);
                    }else if (isLyingF){
                        Glide.with(getApplicationContext())
                                .load(R.mipmap.ic_lf)
                                .placeholder(R.mipmap.lfanim)
                                .centerCrop().into(ivState);
                    }
                    Glide.with(getApplicationContext())
                            .load(R.mipmap.ic_check_bg)
                            .placeholder(R.mipmap.gauging)
                            .centerCrop().into(ivCheck);
                    rotateR.end();
                    btn_start_gauge.setText(getString(R.string.btn_gaue_go));
                }
            } else {
                // Shown when the Bluetooth adapter is turned off.
                ToastUtil.showMessage(getResources().getString(R.string.gauge_notice));
            }
        }
    }

    /**
     * The three prompts are queued on handler at 0, 20 and 40 s. The end of a run and onDestroy
     * clear the handler.
     */
    private void voice() {
        // The first prompt is spoken at once; speechStart then keeps the recognizer off until the
        // prompt finishes.
        TtsUtils.getInstance().speak("好的，现在请您先保持左边侧卧姿势");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TtsUtils.getInstance().speak("现在再请您保持右边侧卧姿势!");
            }
        }, 20 * 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TtsUtils.getInstance().speak("请您将双手放平，保持平稳姿势!");
            }
        }, 40 * 1000);
    }

    /**
     * Fills chewo, yangwo, levelName, productName and level from sex and height, then gauge_res
     * from weight and age, and finally applies the posture offset. An empty field moves focus to
     * itself and returns false. For example, male, height 170, weight 65, age 30, side-lying: the
     * 165 to 174 band gives chewo 14, yangwo 10 and level 3, weight 60 to 69 with age 19 to 50
     * gives 70, and side-lying gives 55.
     */
    private boolean calculateLevel(String sex, String height, String weight, String age) {
        if (TextUtils.isEmpty(height)) {
            etHeight.requestFocus();
            return false;
        }

        // 先根据身高 判断枕高
        int heightInt = Integer.valueOf(height);
        // Text that is not a plain integer makes Integer.valueOf throw NumberFormatException, and
        // this method does not catch it. The female bands break at 150, 160 and 170, and the male
        // bands at 155, 165 and 175; each upper bound is exclusive.
        if (sex.equals(String.valueOf(R.string.female1))) {
            if (heightInt < 150) {
                chewo = 10;
                yangwo = 4;
                levelName = "偏硬";
                productName = "香遇好睡枕";
                level = 5;
            } else if (heightInt < 160) {
                chewo = 11;
                yangwo = 6;
                levelName = "适中";
                productName = "沉香舒眠枕";
                level = 6;
            } else if (heightInt < 170) {
                chewo = 12;
                yangwo = 8;
                levelName = "适中";
                productName = "沉香舒眠枕";
                level = 7;
            } else {
                chewo = 13;
                yangwo = 10;
                levelName = "偏软";
                productName = "亲水方枕";
                level = 8;
            }
        } else {
            // For example, a height of 160 falls in the second male band: chewo 13, yangwo 8 and
            // level 2.
            if (heightInt < 155) {
                chewo = 11;
                yangwo = 6;
                levelName = "偏硬";
                productName = "香遇好睡枕";
                level = 1;
            } else if (heightInt < 165) {
                chewo = 13;
                yangwo = 8;
                levelName = "适中";
                productName = "沉香舒眠枕";
                level = 2;
            } else if (heightInt < 175) {
                chewo = 14;
                yangwo = 10;
                levelName = "适中";
                productName = "沉香舒眠枕";
                level = 3;
            } else {
                chewo = 15;
                yangwo = 11;
                levelName = "偏软";
                productName = "亲水方枕";
                level = 4;
            }
        }

        // The pillow values above are already written at this point, so an empty weight or age
        // still leaves them updated.
        if (TextUtils.isEmpty(weight)) {
            etWeight.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(age)) {
            etAge.requestFocus();
            return false;
        }

        // 再根据体重和年龄 判断软硬度
        int weightInt = Integer.parseInt(weight);
        int ageInt = Integer.parseInt(age);
        if (sex.equals(String.valueOf(R.string.female1))) {
            // Weight below 10, or age outside 5 to 100, is rejected with a toast. There is no
            // upper weight limit, and any weight from 80 up uses the last band.
            if (weightInt < 10 || ageInt < 5 || ageInt > 100) {
                ToastUtil.showMessage(R.string.set_weight_text_error);
                return false;
            }
            // The female table has four age bands, 5 to 11, 12 to 18, 19 to 50 and 51 to 100,
            // inside each weight band. For example, weight 55 and age 16 give 50.
            if (weightInt >= 10 && weightInt < 40) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 30;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 40;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 50;
                } else {
                    gauge_res = 65;
                }
            } else if (weightInt >= 40 && weightInt < 60) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 40;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 50;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 55;
                } else {
                    gauge_res = 70;
                }
            } else if (weightInt >= 60 && weightInt < 70) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 45;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 60;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 65;
                } else {
                    gauge_res = 80;
                }
            } else if (weightInt >= 70 && weightInt < 80) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 55;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 70;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 75;
                } else {
                    gauge_res = 80;
                }
            } else if (weightInt >= 80) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 60;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 75;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 80;
                } else {
                    gauge_res = 80;
                }
            }
        } else {
            if (weightInt < 10 || ageInt < 5 || ageInt > 100) {
                ToastUtil.showMessage(R.string.set_weight_text_error);
                return false;
            }
            // The male table uses the same bands with values up to 85. For example, weight 72 and
            // age 60 give 85.
            if (weightInt >= 10 && weightInt < 40) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 35;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 45;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 55;
                } else {
                    gauge_res = 70;
                }
            } else if (weightInt >= 40 && weightInt < 60) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 40;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 55;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 60;
                } else {
                    gauge_res = 75;
                }
            } else if (weightInt >= 60 && weightInt < 70) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 45;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 65;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 70;
                } else {
                    gauge_res = 85;
                }
            } else if (weightInt >= 70 && weightInt < 80) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 55;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 75;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 80;
                } else {
                    gauge_res = 85;
                }
            } else if (weightInt >= 80) {
                if (5 <= ageInt && ageInt <= 11) {
                    gauge_res = 60;
                } else if (12 <= ageInt && ageInt <= 18) {
                    gauge_res = 80;
                } else if (19 <= ageInt && ageInt <= 50) {
                    gauge_res = 85;
                } else {
                    gauge_res = 85;
                }
            }
        }

        // The posture offset is applied last: side-lying subtracts 15, prone subtracts 10 and
        // supine subtracts nothing. For example, female weight 30, age 8, lying prone gives 30
        // minus 10, which is 20.
        if (!isLying){
            if (isLyingC){
                gauge_res = gauge_res - 15;
            } else if (isLyingF){
                gauge_res = gauge_res - 10;
            }
        }
        return true;
    }

    /**
     * Holds 65 until calculateLevel first succeeds. After the posture offset it ranges from 15 to
     * 85.
     */
    int gauge_res = 65;

    /**
     * 设置输入框是否可编辑
     *
     * @param isEnable
     */
    private void setEditTextEnable(boolean isEnable) {
        // Only the three text fields are toggled here; the animator listeners handle the sex and
        // posture buttons and the side switch separately.
        etHeight.setEnabled(isEnable);
        etWeight.setEnabled(isEnable);
        etAge.setEnabled(isEnable);
    }

    /**
     * Stops speech when the toolbar home item is used, then lets the base class handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            TtsUtils.getInstance().stop();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back key also stops speech before normal back handling continues.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TtsUtils.getInstance().stop();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * EventBus delivers this on the main thread; the latest event decides whether onClick may
     * start a run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bleConEvent(BleConEvent bleConEvent) {
        isBleConnected = bleConEvent.isBleConnected;
    }

    /**
     * Tears down in this order: event subscription, TTS listener, animators (which run their end
     * listeners), recognizer, both tickers, then any queued prompts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // TtsUtils is a singleton that holds the listener set in bindView; clearing it stops
        // speech callbacks from reaching this activity.
        TtsUtils.getInstance().setTtsSpeechListener(null);
        // Cancelling the endless animators ends a running check, and with it its pending step
        // transition.
        rotate.cancel();
        rotateR.cancel();
        asr.send("asr.cancel", "{}", null, 0, 0);
        asr.unregisterListener(this);
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendTimerL != null) {
            sendTimerL.cancel();
            sendTimerL = null;
        }
        // Removes any prompts that voice() still has queued on handler.
        handler.removeCallbacksAndMessages(null);
    }
}
