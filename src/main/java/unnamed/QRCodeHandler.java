package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meltera.idp4.R;
import com.meltera.idp4.domain.AddIdpAppBean;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts on a QR code scanned on the home screen once it is decoded:
 * "2factor_login": confirms the web page's second factor (its verifyCode) for the signed-in user;
 * "oneTimeLoginType": confirms a one-time web login, "code&type&url" at the url it names, a bare
 * code at the server's one-time login address;
 * "add_idp_app": stores the identity app the QR describes (AddIdpAppBean JSON).
 * Confirmations are bearer-authorised JSON posts; "0" is success. After a 401 the token is renewed
 * and the confirmation sent once more.
 */
public class QRCodeHandler {

    public void handle(Activity activity, String data, String type) {
        Map<String, String> body = new HashMap<>();
        if ("2factor_login".equals(type)) {
            body.put("verifyCode", data);
            confirm(activity, ApiConfig.twoFactorLoginUrl(), body, true);
        } else if ("oneTimeLoginType".equals(type)) {
            String[] parts = data.split("&", 3);
            if (parts.length == 3) {
                body.put("code", parts[0]);
                body.put("type", parts[1]);
                confirm(activity, ProgressDialogUtils.formatUrl(parts[2]), body, true);
            } else {
                body.put("oneTimeLoginCode", data);
                confirm(activity, ApiConfig.oneTimeLoginUrl(), body, true);
            }
        }
    }

    // rawContents is the scanned text the decrypted payload came from.
    public void handleWithSource(Activity activity, String decrypted, String type, String rawContents) {
        if (!"add_idp_app".equals(type)) {
            return;
        }
        AddIdpAppBean app = JsonParser.fromJson(decrypted, AddIdpAppBean.class);
        if (app == null || TextUtils.isEmpty(app.getApplicationId()) || TextUtils.isEmpty(app.getSecret())) {
            LogUtils.logError("QRCodeHandler", "not an identity app: " + rawContents);
            ToastUtils.show(activity, R.string.qr_error);
            return;
        }
        IdpAppManager.getInstance(activity).addIdpApp(app);
        ToastUtils.show(activity, R.string.add_success);
    }

    private void confirm(final Activity activity, final String url, final Map<String, String> body, final boolean retry) {
        body.put("deviceId", DeviceIdUtils.getDeviceId());
        body.put("platform", "ANDROID");
        JsonPostRequest<BaseResponse> request = new JsonPostRequest<>(url, BaseResponse.class, ApiConfig.bearerAuthHeader(), body,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if ("0".equals(response.code)) {
                            ToastUtils.show(activity, R.string.login_success);
                        } else if (!TextUtils.isEmpty(response.message)) {
                            ToastUtils.show(activity, response.message);
                        } else {
                            ToastUtils.show(activity, R.string.two_authentication_failed);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (retry && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            TokenRefresher.getInstance().refreshAccessToken(activity, new TokenRefresher.RefreshCallback() {
                                @Override
                                public void onSuccess() {
                                    confirm(activity, url, body, false);
                                }
                            });
                            return;
                        }
                        String message = ((MyVolleyError) error).getExceptionMessage();
                        ToastUtils.show(activity, TextUtils.isEmpty(message) ? activity.getString(R.string.two_authentication_failed) : message);
                    }
                });
        RequestQueueProvider.getRequestQueue(activity).add(request);
    }
}
