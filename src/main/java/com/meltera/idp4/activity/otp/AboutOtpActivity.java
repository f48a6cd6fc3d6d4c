/*
 * Shows an about screen with one of three content sections, chosen by an int extra under the key
 * "fragment_idp_auth". onCreate inflates the layout and binds mTopBar. It then reads the extra,
 * makes the matching section visible and hides the other two. The close button only finishes the
 * activity.
 */
package com.meltera.idp4.activity.otp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseActivity;
import com.meltera.idp4.view.MyNormalActionBar;

public class AboutOtpActivity extends BaseActivity {

    @Bind(R.id.my_about_top_bar)
    MyNormalActionBar mTopBar;
    private int fragmentType;
    private RelativeLayout layoutNetApp;
    private LinearLayout layoutIdpAuth;
    private RelativeLayout layoutIdpApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_otp);
        ButterKnife.bind(this);
        // A missing extra defaults to 0, which selects the layout_idp_auth section.
        fragmentType = this.getIntent().getIntExtra("fragment_idp_auth", 0);
        layoutIdpAuth = (LinearLayout) findViewById(R.id.layout_idp_auth);
        layoutIdpApp = (RelativeLayout) findViewById(R.id.layout_idp_app);
        layoutNetApp = (RelativeLayout) findViewById(R.id.layout_net_app);
        // Value 1 shows layout_idp_app and 2 shows layout_net_app. Any other value matches no
        // case, so all three sections keep the visibility the XML layout gives them.
        switch (fragmentType) {
            case 0:
                layoutIdpAuth.setVisibility(View.VISIBLE);
                layoutNetApp.setVisibility(View.GONE);
                layoutIdpApp.setVisibility(View.GONE);
                break;
            case 1:
                layoutIdpAuth.setVisibility(View.GONE);
                layoutNetApp.setVisibility(View.GONE);
                layoutIdpApp.setVisibility(View.VISIBLE);
                break;
            case 2:
                layoutIdpAuth.setVisibility(View.GONE);
                layoutNetApp.setVisibility(View.VISIBLE);
                layoutIdpApp.setVisibility(View.GONE);
                break;

        }
        mTopBar.setLeftResView(false);
        mTopBar.setCenterStr(getResources().getString(R.string.about_otp_info));
    }

    @OnClick(R.id.close_but)
    public void close() {
        this.finish();
    }
}
