package com.meltera.idp4.activity.gesture;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.forgetpassword.VerifyAccountActivity;
import com.meltera.idp4.activity.login.SMSLoginActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.gestureutils.LockPatternUtils;
import com.meltera.idp4.view.MyNormalActionBar;

import org.greenrobot.eventbus.EventBus;

import unnamed.ChannelUtils;
import unnamed.RefreshEvent;
import unnamed.ToastUtils;

/**
 * The gesture lock (lock type 1). The pattern is drawn by tapping the cells of a 3x3 grid (their
 * indexes 0-8 in order), then Confirm. With no pattern saved in LockPatternUtils the screen sets
 * one (drawn twice); otherwise it checks the drawn one. A pass from the lock screen opens the app;
 * opened from login (extra "fromByLogin") it posts RefreshEvent(1), which carries the certificate
 * login on, and the local broadcast "hand_success_action".
 */
public class GestureActivity extends BaseSecurityActivity implements View.OnClickListener {

    // Wrong patterns in a row (UserState five_gesture) after which the user must log in again;
    // a successful login resets the count.
    private static final int MAX_FAILURES = 5;
    private static final int MIN_CELLS = 4;

    // The live screen: set in onCreate, cleared in onDestroy; the lock helpers below act on it.
    private static GestureActivity instance;

    private LockPatternUtils lockPatternUtils;
    private UserLoginAndLockManager lockManager;
    private String username;
    private boolean fromByLogin;
    private GridLayout cells;
    private TextView hintView;
    private Button confirmButton;
    private final StringBuilder pattern = new StringBuilder();
    // Set mode only: the first drawing, waiting to be drawn again.
    private String firstPattern;

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    public static boolean isShowing() {
        return instance != null;
    }

    public static void bringToFront() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, GestureActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_gesture);
        fromByLogin = getIntent().getBooleanExtra("fromByLogin", false);
        // Login reads the lock state of the bound user; the lock screen that of the signed-in one.
        username = fromByLogin ? IDPUser.getBindUsername(this) : IDPUser.getIDPUser(this).userId;
        lockPatternUtils = LockPatternUtils.getInstance(this);
        lockManager = new UserLoginAndLockManager(this);
        MyNormalActionBar topBar = (MyNormalActionBar) findViewById(R.id.my_top_bar);
        topBar.setCenterStr(getString(R.string.gesture_title));
        topBar.setLeftResView(false);
        hintView = (TextView) findViewById(R.id.tv_gesture_hint);
        confirmButton = (Button) findViewById(R.id.btn_gesture_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.btn_gesture_retry).setOnClickListener(this);
        findViewById(R.id.tv_gesture_forget).setOnClickListener(this);
        cells = (GridLayout) findViewById(R.id.gl_gesture_cells);
        for (int i = 0; i < 9; i++) {
            Button cell = new Button(this);
            cell.setTag(i);
            cell.setText(String.valueOf(i + 1));
            cell.setOnClickListener(this);
            cells.addView(cell);
        }
        if (!lockPatternUtils.isLockEnabled(this)) {
            hintView.setText(R.string.gesture_set_hint);
            confirmButton.setText(R.string.lockpattern_continue_button_text);
        } else if (lockManager.getUserState(username).getFiveGesture() >= MAX_FAILURES) {
            tooManyFailures();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_gesture_confirm) {
            submit();
        } else if (id == R.id.btn_gesture_retry) {
            clearPattern();
        } else if (id == R.id.tv_gesture_forget) {
            // The SPG channel signs in by SMS code ("formGestureLogin" 1: opened from here); the
            // others reset the password, which also resets the lock.
            Intent intent;
            if ("SPG".equals(ChannelUtils.getChannel(this))) {
                intent = new Intent(this, SMSLoginActivity.class);
                intent.putExtra("formGestureLogin", 1);
            } else {
                intent = new Intent(this, VerifyAccountActivity.class);
                intent.putExtra("fromActivity", "GestureActivity");
            }
            startActivity(intent);
        } else if (v.getTag() instanceof Integer && v.isEnabled()) {
            // A cell joins the pattern once; it stays marked until the pattern is cleared.
            pattern.append(v.getTag());
            v.setEnabled(false);
        }
    }

    private void clearPattern() {
        pattern.setLength(0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            cells.getChildAt(i).setEnabled(true);
        }
    }

    private void submit() {
        String drawn = pattern.toString();
        clearPattern();
        if (drawn.length() < MIN_CELLS) {
            ToastUtils.show(this, R.string.gesture_too_short);
            return;
        }
        if (!lockPatternUtils.isLockEnabled(this)) {
            setPattern(drawn);
        } else if (lockPatternUtils.checkPattern(drawn)) {
            lockManager.saveFiveGesture(username, 0);
            passed();
        } else {
            int failures = lockManager.getUserState(username).getFiveGesture() + 1;
            lockManager.saveFiveGesture(username, failures);
            if (failures >= MAX_FAILURES) {
                tooManyFailures();
            } else {
                hintView.setText(getString(R.string.gesture_wrong, MAX_FAILURES - failures));
            }
        }
    }

    // Set mode: the first drawing is kept, the second must match it.
    private void setPattern(String drawn) {
        if (firstPattern == null) {
            firstPattern = drawn;
            hintView.setText(R.string.gesture_set_again);
            confirmButton.setText(R.string.confirm);
        } else if (firstPattern.equals(drawn)) {
            lockPatternUtils.saveLockPattern(drawn);
            lockManager.saveFiveGesture(username, 0);
            ToastUtils.show(this, R.string.gesture_set_success);
            passed();
        } else {
            firstPattern = null;
            hintView.setText(R.string.gesture_set_mismatch);
            confirmButton.setText(R.string.lockpattern_continue_button_text);
        }
    }

    private void passed() {
        if (fromByLogin) {
            EventBus.getDefault().post(new RefreshEvent(1));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("hand_success_action"));
        } else {
            goToLogin(this);
        }
        finish();
    }

    // At the limit the pattern is no longer accepted: from login the certificate login stops
    // here; on the lock screen the user is logged out and must log in again.
    private void tooManyFailures() {
        ToastUtils.show(this, R.string.gesture_locked);
        if (fromByLogin) {
            finish();
        } else {
            logoutToLogin(this, "GestureActivity");
        }
    }

    @Override
    public void onBackPressed() {
        if (fromByLogin) {
            super.onBackPressed();
        } else {
            // The lock screen is never closed by Back: the app goes to the background instead.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
