/*
 * Turns scanned QR text into a bound company configuration. A URL is built from the scan by
 * ProgressDialogUtils.formatUrl and fetched either with OkHttp (requestCompanyByUrl) or Volley
 * (requestCompanyByVolley). The response's auth key goes through new JzytJin().getValueData, whose
 * result CompanyDecoder.decode applies to the info field to produce ScanData JSON. Binding stores
 * the app key, secret, login type, host, scan data and flags, points ApiConfig.baseUrl at the
 * host, then opens a login screen. The request methods use the activity and progress callback, so
 * instances must come from the two-argument constructor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.login.SMSLoginActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.net.MyVolleyError;
import com.meltera.idp4.net.response.QRResponse;
import com.meltera.idp4.utils.JzytJin;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyBinder {

    /**
     * Used for UI-thread posts, toasts, finish calls and as the Context for config writes.
     */
    private Activity activity;
    /**
     * Loading indicator: shown when the OkHttp request starts, hidden in every response or failure
     * callback.
     */
    private LifecycleCallback progress;

    /**
     * Leaves activity and progress null. Only the two-argument constructor gives the request
     * methods what they dereference.
     */
    public CompanyBinder(){}

    public CompanyBinder(LifecycleCallback progressCallback,Activity activity) {
        this.progress = progressCallback;
        this.activity = activity;
    }

    public void requestCompanyByUrl(String result, final Boolean finish) {
        // Balanced by hideLoading in both OkHttp callbacks below.
        progress.showLoading();
        String url = ProgressDialogUtils.formatUrl(result);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        HttpManager.getInstance()
                .buildClient()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // OkHttp calls back on a background thread, so every UI step is posted to
                        // the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 加载取消
                                progress.hideLoading();
                                //取消提示框
                                ProgressDialogUtils.dismiss();
                                // Any IOException, whether a timeout, DNS failure or refused
                                // connection, gets the same no-network toast.
                                ToastUtils.show(activity, R.string.no_net);
                                LogUtils.logInfo("DownloadCompany", ";e->" + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Read on the background thread because string() does blocking I/O and can
                        // be consumed only once. The text is then handed to the UI runnable.
                        final String res = response.body().string();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.hideLoading();
                                QRResponse qrResponse = JsonParser.fromJson(res, QRResponse.class);
                                // Unparsable text gives only a toast, without the LoadingEvent the
                                // coded failures post.
                                if (qrResponse == null){
                                    ToastUtils.show(activity, R.string.qr_error);
                                    return;
                                }
                                String code = qrResponse.code;
                                // No code means the auth key and info sit at the top level. Code
                                // "200" means they are nested under "data" and need a second
                                // parse.
                                if (code == null) {
                                    String content = new JzytJin().getValueData(qrResponse.getAuthKey());
                                    String unboxedData = CompanyDecoder.decode(qrResponse.getInfo(), content);
                                    bindScannedCompany(unboxedData);
                                    if (finish) {
                                        activity.finish();
                                    }
                                } else if (code.equals("200")) {
                                    try {
                                        // Re-parses the raw text because "data" is a nested
                                        // object. getString throws JSONException when that key is
                                        // missing, which lands in the catch.
                                        JSONObject jsonObject = new JSONObject(res);
                                        String dataJsonStr = jsonObject.getString("data");
                                        // 转换为对象
                                        Gson gson = new Gson();
                                        QRResponse resObj = gson.fromJson(dataJsonStr, QRResponse.class);
                                        String content = new JzytJin().getValueData(resObj.getAuthKey());
                                        String unboxedData = CompanyDecoder.decode(resObj.getInfo(), content);
                                        // 保存
                                        bindScannedCompany(unboxedData);
                                        if (finish) {
                                            activity.finish();
                                        }
                                    } catch (JSONException e) {
                                        ErrorReporter.report(e);
                                        EventBus.getDefault().post(new LoadingEvent(1));
                                        ToastUtils.show(activity, R.string.qr_error);
                                    }
                                } else if (code.equals("401")) {
                                    EventBus.getDefault().post(new LoadingEvent(1));
                                    ToastUtils.show(activity, R.string.toast_qr_no_our_company);
                                } else if (code.equals("425")) {
                                    EventBus.getDefault().post(new LoadingEvent(1));
                                    ToastUtils.show(activity, R.string.toast_company_qr_useless);
                                } else if (code.equals("426")) {
                                    EventBus.getDefault().post(new LoadingEvent(1));
                                    ToastUtils.show(activity, R.string.toast_qr_out_time);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Persists the decoded ScanData, then navigates only when four fields are non-empty. Any
     * exception gives a qr_error toast plus a report, and settings already written before the
     * throw stay stored. For example, a null ScanData or an empty host (charAt(-1)) throws.
     */
    private void bindScannedCompany(String data) {
        try {
            ScanData scanData = JsonParser.fromJson(data, ScanData.class);
            LogUtils.logInfo("DownloadCompany", "DownloadCompany jsonObject:" + scanData.toString());
            AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
            AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
            // 保存登录方式
            AccountUtil.setLoginType(
                    MelteRaApplication.getAppContext(),
                    scanData.loginType
            );
            LogUtils.logInfo("BindDeviceActivity", "绑定公司！");
            // Drops one trailing slash: "h/" becomes "h", but "h//" becomes "h/".
            if (scanData.enterpriseHost.charAt(scanData.enterpriseHost.length() - 1) == '/') {
                scanData.enterpriseHost = scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);
                LogUtils.logInfo("DownloadCompany", "9999->" + scanData.enterpriseHost);
            }
            LogUtils.logInfo("TAG","scanData.enterpriseHost-->" +  scanData.enterpriseHost);
            LogUtils.logInfo("HTTP_URL","scanData.enterpriseHost-->" +  scanData.enterpriseHost);
            // 统一地址
            ApiConfig.baseUrl = scanData.enterpriseHost;
            CompanyConfig.saveHost(activity, scanData.enterpriseHost);
            CompanyConfig.setBaseUrl(activity, scanData.enterpriseHost);
            LogUtils.logInfo("httpUrl", "4444" + scanData.enterpriseHost);

            // Resets the cert status flag for the newly bound company. The Volley path does not do
            // this.
            CertStatusStore.putBoolean(activity, "SPG_Cert_Status", false);
            AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
            AccountUtil.savePkiCode(MelteRaApplication.getAppContext(), scanData.pkiCode);
            AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);
            // 渠道配置保存

            ChannelUtils.setChannelBound(activity, true);
            // 绑定成功，跳转
            ToastUtils.show(activity, R.string.bind_success);

            // All four must be non-empty. A host of "/" passes the slash trim but becomes "", so
            // no navigation happens, though everything above is already saved.
            if (!TextUtils.isEmpty(scanData.appKey)
                    && !TextUtils.isEmpty(scanData.appSecret)
                    && !TextUtils.isEmpty(scanData.enterpriseHost)
                    && !TextUtils.isEmpty(scanData.logoUrl))
                {
                    // Closes the scanning activity and any open AccountActivity before the login
                    // launch, so only the new login screen remains.
                    activity.finish();
                    if (AccountActivity.instance != null) {
                        AccountActivity.instance.finish();
                    }
                    AccountActivity.launchLoginAt(activity, null);
            }
        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), activity.getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }

    /*
    * 通过Volley请求公司信息
    * */
    public void requestCompanyByVolley(
            String qrContent,
            final boolean finish,
            final Context context
    ){
        final RequestQueue requestQueue;
        requestQueue = RequestQueueProvider.getRequestQueue(activity);
        // Unlike the OkHttp path, this GET sends the bearer auth header.
        JsonGetRequest<QRResponse> request = new JsonGetRequest<>(
                ProgressDialogUtils.formatUrl(qrContent),
                QRResponse.class,
                ApiConfig.bearerAuthHeader(),
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        progress.hideLoading();
                        QRResponse response = (QRResponse) object;
                        // Code "0" binds, and so does no code (the top-level shape, as in
                        // requestCompanyByUrl). Any other code just hides the progress.
                        if (response.code == null || response.code.equals("0")) {
                            String content = new JzytJin().getValueData(response.getAuthKey());
                            String unboxedData = CompanyDecoder.decode(response.getInfo(), content);
                            // This call navigates and finishes the activity itself. The finish
                            // below runs only when the caller asked for it.
                            bindCompanyAndOpenLogin(unboxedData);
                            if (finish) {
                                activity.finish();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.hideLoading();
                        handleVolleyError(error);
                    }
                },
                requestQueue
        );
        // 设置超时时间
        request.setTag("DownloadCompany");
        // 30000 ms timeout with 0 retries and a backoff multiplier of 0, so the request is tried
        // once. The tag lets the queue cancel it by "DownloadCompany".
        request.setRetryPolicy(new DefaultRetryPolicy(30000,0,0));
        requestQueue.add(request);
    }

    /**
     * A null or empty message is dropped without a toast. A message containing "JSONException"
     * gets result_error, and any other goes to MyVolleyError.toast.
     */
    private void handleVolleyError(VolleyError e){
        if (!TextUtils.isEmpty(e.getMessage())){
            if (e.getMessage().contains("JSONException")) {
                ToastUtils.show(MelteRaApplication.getAppContext(), R.string.result_error);
            }else {
                MyVolleyError.toast(e);
            }
        }
    }
    /*
    * 扫码绑定公司
    * */
    private void bindCompanyAndOpenLogin(String data) {
        // Same storage steps as bindScannedCompany, except loginType is written only when non-null
        // and the cert flag is not reset. It always navigates, to SMS login or regular login.
        try {
            final ScanData scanData = JsonParser.fromJson(data, ScanData.class);
            LogUtils.logInfo("DownloadCompany", "DownloadCompany jsonObject:" + scanData.toString());
            AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
            AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
            // 保存登录方式
            if (scanData.loginType != null) {
                AccountUtil.setLoginType(
                        MelteRaApplication.getAppContext(),
                        scanData.loginType
                );}
            LogUtils.logInfo("BindDeviceActivity", "绑定公司！");
            // Same single trailing-slash trim as in bindScannedCompany.
            if (scanData.enterpriseHost.charAt(scanData.enterpriseHost.length() - 1) == '/') {
                scanData.enterpriseHost = scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);
                LogUtils.logInfo("DownloadCompany", "9999->" + scanData.enterpriseHost);
            }
            LogUtils.logInfo("TAG","scanData.enterpriseHost-->" +  scanData.enterpriseHost);
            LogUtils.logInfo("HTTP_URL","scanData.enterpriseHost-->" +  scanData.enterpriseHost);
            // 统一地址
            ApiConfig.baseUrl = scanData.enterpriseHost;
            CompanyConfig.saveHost(activity, scanData.enterpriseHost);
            CompanyConfig.setBaseUrl(activity, scanData.enterpriseHost);
            LogUtils.logInfo("httpUrl", "4444" + scanData.enterpriseHost);
            AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
            AccountUtil.savePkiCode(MelteRaApplication.getAppContext(), scanData.pkiCode);
            AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);
            // 渠道配置保存
            ChannelUtils.setChannelBound(activity, true);
            // The login screen is chosen from ChannelUtils, read after the binding is saved,
            // rather than from scanData.loginType directly.
            final String channelType = ChannelUtils.getLoginType(activity);
            // Volley already calls back on the main thread, so this queues the toast and
            // navigation after the current work.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 绑定成功，跳转
                    ToastUtils.show(activity, R.string.bind_success);
                    // SMS login opens only for login type "USER_SMS" with all four fields set. Any
                    // missing field falls back to the regular login screen.
                    if (!TextUtils.isEmpty(scanData.appKey)
                            && !TextUtils.isEmpty(scanData.appSecret)
                            && !TextUtils.isEmpty(scanData.enterpriseHost)
                            && !TextUtils.isEmpty(scanData.logoUrl)
                            && channelType.equals("USER_SMS"))
                    {
                        Intent intent = new Intent();
                        intent.setClass(activity, SMSLoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // The regular login path also finishes the activity, so both branches
                        // leave the scanning screen.
                        AccountActivity.launch(activity, AccountActivity.OpenType.Login, null);
                        activity.finish();

                    }
                }
            });
        } catch (Exception e) {
            ToastUtils.show(MelteRaApplication.getAppContext(), activity.getString(R.string.qr_error));
            ErrorReporter.report(e);
        }
    }
}
