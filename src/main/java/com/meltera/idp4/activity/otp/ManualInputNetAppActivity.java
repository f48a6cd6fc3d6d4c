/*
 * Lets the user add a time-based one-time-password account by typing a site name, a user name and
 * a secret. A click on the post button hides the keyboard and runs submitOtp. submitOtp validates
 * the fields, builds an otpauth URL and stops if otpStore already holds that URL. Otherwise
 * postAddNetworkOtp sends the entry as JSON with a bearer token and handles the reply
 * asynchronously: a 401 refreshes the token and resends once, and a 200 is parsed for a result
 * code. A code of "0" stores the entry, notifies subscribers over EventBus and closes the screen.
 */
package com.meltera.idp4.activity.otp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseLoadNoRevealActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.AddNetWorkOtp;
import com.meltera.idp4.domain.AddNetwordOtpRespone;
import com.meltera.idp4.view.MyNormalActionBar;

import java.io.IOException;

import unnamed.ApiConfig;
import unnamed.AppInfoUtil;
import unnamed.AuthInterceptor;
import unnamed.CloseEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.IdpAppManager;
import unnamed.JsonParser;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.ProgressDialogUtils;
import okhttp3.RequestBody;
import unnamed.SecretValidator;
import unnamed.TokenRefresher;
import unnamed.ToastUtils;

public class ManualInputNetAppActivity extends BaseLoadNoRevealActivity {

    @Bind(R.id.my_top_bar)
    MyNormalActionBar mTopBar;
    @Bind(R.id.btn_post_net_app)
    Button btnPostNetApp;
    @Bind(R.id.et_username_net_app)
    EditText etUsername;
    @Bind(R.id.et_secret_net_app)
    EditText etSecret;
    @Bind(R.id.et_web_name_net_app)
    EditText etWebName;
    /**
     * Local store of OTP entries. Here it rejects a URL it already holds and saves the server's
     * reply on success.
     */
    private IdpAppManager otpStore;
    // Counts the 401 responses of one submit; the request is resent after a token refresh while
    // below 2
    private static final int[] retryCounter = {0};

    /**
     * Views must be bound before setupViews runs, because it calls methods on mTopBar and
     * btnPostNetApp, which stay null until ButterKnife.bind fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_input_net_app);
        ButterKnife.bind(this);
        otpStore = IdpAppManager.getInstance(this);
        setupViews();
    }

    private void setupViews() {
        mTopBar.setVisibility(View.VISIBLE);
        mTopBar.setCenterStr(getString(R.string.add_app));
        mTopBar.setLeftRes(R.drawable.ba_back);
        // The listener sits on the whole action bar. It checks the id of the view passed to
        // onClick and finishes only for the two left-side ids; any other id does nothing.
        mTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewID = v.getId();
                if (viewID == R.id.btn_actionbar_left
                        || viewID == R.id.ll_actionbar_left) {
                    finish();
                }
            }
        });
        btnPostNetApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppInfoUtil.hideKeyboard(ManualInputNetAppActivity.this);
                submitOtp();
            }
        });
    }

    private void submitOtp() {
        boolean isValid = validateInput();
        String username = etUsername.getText().toString().trim();
        String secret = etSecret.getText().toString().trim();
        String webName = etWebName.getText().toString().trim();
        String url = "otpauth://totp/" + webName + ":" + username + "?secret=" + secret;
        if (isValid) {
            // Duplicates are found by the full URL, so the same account with a different site name
            // or secret counts as new. A duplicate only shows a toast and sends nothing.
            boolean isExist = otpStore.isExist(url);
            if (isExist) {
                ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_code_exist));
            }
            if (!isExist) {
                postAddNetworkOtp(username, webName, secret, url);
            }
        }
    }

    /**
     * Checks run in a fixed order on trimmed text: site name, user name, secret present, secret
     * characters, then secret length. The first failure shows its own toast and returns false, so
     * each click shows at most one message.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(etWebName.getText().toString().trim())) {
            ToastUtils.show(ManualInputNetAppActivity.this, R.string.web_name_is_empty);
            return false;
        }
        if (TextUtils.isEmpty(etUsername.getText().toString().trim())) {
            ToastUtils.show(ManualInputNetAppActivity.this, R.string.user_name_is_empyt);
            return false;
        }
        if (TextUtils.isEmpty(etSecret.getText().toString().trim())) {
            ToastUtils.show(ManualInputNetAppActivity.this, R.string.secret_is_empty);
            return false;
        }
        String secret = etSecret.getText().toString().trim();
        // Base32 secrets never contain the digits 8 or 9
        if (secret.contains("8") || secret.contains("9") || !SecretValidator.isValid(secret)) {
            ToastUtils.show(ManualInputNetAppActivity.this, R.string.secret_is_not_legal);
            return false;
        }
        // The range is inclusive: secrets of 16 and 128 characters pass, while 15 or 129
        // characters fail here.
        if (secret.length() < 16 || secret.length() > 128) {
            ToastUtils.show(ManualInputNetAppActivity.this, R.string.secret_too_short);
            return false;
        }
        return true;
    }

    /**
     * Shows the loading indicator, then builds the client, JSON body and request anew on every
     * call, including each resend after a token refresh. The call is enqueued, so this method
     * returns at once and every outcome is handled in the callback below.
     */
    private void postAddNetworkOtp(final String username, final String webName, final String secret, final String otpUrl) {
        showLoading();
        String url = ApiConfig.otpNetworkApplicationAddUrl();
        OkHttpClient httpClient;
        // The auth and app interceptors are attached only for an https company host. Otherwise a
        // plain client without them is used.
        if (AppInfoUtil.needsInterceptors(ManualInputNetAppActivity.this)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new AuthInterceptor().create(ManualInputNetAppActivity.this));
            builder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
            httpClient = builder.build();
        } else {
            httpClient = new OkHttpClient();
        }
        // The body carries all four values: the three plain fields and the otpauth URL built from
        // them.
        String json = new Gson().toJson(new AddNetWorkOtp(username, webName, secret, otpUrl));
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        // The token is read from storage on each call, so a resend after a refresh uses whatever
        // token is stored by then.
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        Request request = new Request.Builder().url(url).addHeader("Authorization", "bearer " + accessToken).post(body).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call httpCall, IOException e) {
                LogUtils.logInfo("ManualInputNetAppActivi", "error-->" + e.getMessage());
                ManualInputNetAppActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ManualInputNetAppActivity.this.hideLoading();
                        ProgressDialogUtils.dismiss();
                        ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
                    }
                });

            }

            @Override
            public void onResponse(Call httpCall, Response httpResponse) throws IOException {
                // An OkHttp response body can be read only once, so it is kept in a final string
                // for the log and for the main-thread parser below.
                final String result = httpResponse.body().string();
                LogUtils.logInfo("ManualInputNetAppActivi", "result-->" + result);
                // The counter rises before the refresh. The first 401 makes it 1 and resends. A
                // second makes it 2, and only the loading indicator is hidden. Any other reply, or
                // giving up, sets it back to 0 for the next submit.
                if (httpResponse.code() == 401) {
                    retryCounter[0]++;
                    TokenRefresher.getInstance().refreshAccessToken(MelteRaApplication.getAppContext(), new TokenRefresher.RefreshCallback() {
                        @Override
                        public void onSuccess() {
                            if (retryCounter[0] < 2) {
                                ManualInputNetAppActivity.this.postAddNetworkOtp(username, webName, secret, otpUrl);
                            } else {
                                retryCounter[0] = 0;
                                ManualInputNetAppActivity.this.hideLoading();
                            }
                        }
                    });
                } else if (httpResponse.code() == 200) {
                    retryCounter[0] = 0;
                    ManualInputNetAppActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ManualInputNetAppActivity.this.hideLoading();
                            AddNetwordOtpRespone baseResponse = JsonParser.fromJson(result, AddNetwordOtpRespone.class);
                            // A body that does not parse ends here, with the indicator already
                            // hidden and no message shown.
                            if (baseResponse == null) {
                                return;
                            }
                            switch (baseResponse.code) {
                                case "0":
                                    // On success the reply is saved and a CloseEvent with value 1
                                    // goes to EventBus subscribers. The fields are then cleared
                                    // before the screen closes.
                                    otpStore.save(baseResponse);
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.add_success);
                                    EventBus.getDefault().post(new CloseEvent(1));
                                    clearInputs();
                                    finish();
                                    break;
                                case "451":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.not_find_idp_app);
                                    break;
                                case "456":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.not_find_user_info);
                                    break;
                                case "457":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.idp_username_had_bind_other_device);
                                    break;
                                case "458":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.idp_username_is_null);
                                    break;
                                case "459":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.device_type_is_null);
                                    break;
                                case "460":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.iso_uuid_is_null);
                                    break;
                                case "473":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.network_secret_null);
                                    break;
                                case "476":
                                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.network_secret_existed);
                                    break;
                                // Codes not listed are only logged, and the user sees no message.
                                default:
                                    LogUtils.logInfo("ManualInputNetAppActivi", "baseResponse.errorNumber-->" + baseResponse.code);
                            }
                        }
                    });
                } else {
                    // Any other status, such as 500, resets the retry counter and hides the
                    // indicator without a toast.
                    retryCounter[0] = 0;
                    ManualInputNetAppActivity.this.hideLoading();
                }
            }
        });
    }

    /**
     * Empties all three inputs. It is called only after a successful add, right before finish.
     */
    private void clearInputs() {
        etUsername.setText("");
        etSecret.setText("");
        etWebName.setText("");
    }

}
