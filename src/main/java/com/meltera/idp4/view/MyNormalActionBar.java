package com.meltera.idp4.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltera.idp4.R;

/**
 * The screens' title bar: a left button (id btn_actionbar_left inside ll_actionbar_left) and a
 * centred title. The click listener set on the bar gets the left button's clicks, so callers
 * switch on those two ids.
 */
public class MyNormalActionBar extends RelativeLayout {

    private final LinearLayout leftLayout;
    private final ImageView leftButton;
    private final TextView centerText;

    public MyNormalActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setMinimumHeight(height);
        setBackgroundResource(R.color.colorPrimary);

        leftLayout = new LinearLayout(context);
        leftLayout.setId(R.id.ll_actionbar_left);
        leftLayout.setGravity(Gravity.CENTER);
        leftLayout.setPadding(height / 4, 0, height / 4, 0);
        leftButton = new ImageView(context);
        leftButton.setId(R.id.btn_actionbar_left);
        leftLayout.addView(leftButton, new LinearLayout.LayoutParams(height / 2, height / 2));
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(leftLayout, leftParams);

        centerText = new TextView(context);
        centerText.setTextColor(Color.WHITE);
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LayoutParams centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centerParams.addRule(CENTER_IN_PARENT);
        addView(centerText, centerParams);
    }

    public void setCenterStr(String title) {
        centerText.setText(title);
    }

    public void setLeftRes(int drawableRes) {
        leftButton.setImageResource(drawableRes);
        leftLayout.setVisibility(View.VISIBLE);
    }

    public void setLeftResView(boolean visible) {
        leftLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener gets the left button's clicks (the view passed is the button or its layout).
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
        leftButton.setOnClickListener(listener);
    }

    /** The title and a back arrow that closes the screen. */
    public void setBackTitle(final Activity activity, String title) {
        setCenterStr(title);
        setLeftRes(R.drawable.ba_back);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
