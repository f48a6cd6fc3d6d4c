/*
 * Serves as the device-binding screen, where a user either scans an encrypted company QR code or
 * starts a demo login. A scan result goes to onActivityResult, which decrypts it and routes it by
 * the keys it contains. The routes are a company link, VPN account details, an invite code, or
 * plain company data. Each route stores the host, keys and login flags through the shared
 * AccountUtil, ApiConfig and CompanyConfig state before it moves to the next screen. The demo path
 * posts a Volley login. A LoginStateEvent with value 0 applies the built-in company config.
 */
package com.meltera.idp4.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseNoDrawerActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.scan.CaptureActivity;
import com.meltera.idp4.activity.set.InviteRegisterActivity;
import com.meltera.idp4.activity.vpn.SangForPwdLoginActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.CertVpnInfoBean;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.ScanData;
import com.meltera.idp4.domain.VerifyInviteQrCodeBean;
import com.meltera.idp4.domain.VerifyInviteQrCodeRequest;
import com.meltera.idp4.fragments.LoginFragmentTwo;
import com.meltera.idp4.net.response.LoginResponse;
import com.meltera.idp4.net.response.VerifyInviteQrCodeResponse;
import com.meltera.idp4.utils.JzytJin;
import com.meltera.idp4.view.ShangshabanChangeTextSpaceView;
import com.sangfor.ssl.SangforAuth;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import unnamed.AppInfoUtil;
import unnamed.AccountUtil;
import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.AuthInterceptor;
import okhttp3.Call;
import okhttp3.Callback;
import unnamed.CertStatusStore;
import unnamed.ChannelUtils;
import unnamed.CompanyBinder;
import unnamed.CompanyConfig;
import unnamed.CompanyDecoder;
import unnamed.DeviceIdUtils;
import unnamed.ErrorReporter;
import org.greenrobot.eventbus.EventBus;
import com.bumptech.glide.Glide;
import unnamed.JsonParser;
import unnamed.JsonPostRequest;
import unnamed.LifecycleCallback;
import unnamed.LoginCallback;
import unnamed.LoginPrefs;
import unnamed.LoginStateEvent;
import unnamed.LogUtils;
import okhttp3.MediaType;
import unnamed.NetworkUtils;
import okhttp3.OkHttpClient;
import unnamed.ProgressDialogUtils;
import okhttp3.Request;
import okhttp3.RequestBody;
import unnamed.RequestQueueProvider;
import unnamed.SangforLoginTask;
import unnamed.SangforManager;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import unnamed.ToastUtils;
import unnamed.VpnManager;

/**
 * Implements LoginCallback and LifecycleCallback so it can pass itself to SangforManager,
 * SangforLoginTask and CompanyBinder. Those helpers report back through the base-class showLoading
 * and hideLoading.
 */
public class BindDeviceActivity extends BaseNoDrawerActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, LoginCallback, LifecycleCallback {


	/**
	 * Returns 0 because onCreate sets the layout itself with setContentView.
	 */
	@Override
	public int getLayoutResId() {
		return 0;
	}

	/**
	 * Request code for the camera, phone-state and storage bundle. The location request uses 1234,
	 * the scanner activity uses 273, and code 1 is forwarded to the Sangfor SDK.
	 */
	private  final  int permissionRequestCode = 123;
	TextView firstLoginText;
	TextView demoText;
	Button scanButton;
	ImageView gifView;
	/*** Sangfor 统一认证管理*/
	SangforManager certLoginManager;
	private ShangshabanChangeTextSpaceView textSpaceView;

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity,BindDeviceActivity.class));
	}

	@Override
 		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);

		// Must be set before any scan result arrives, because handleInviteQrCode reads the
		// subscriber id from it.
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The guard avoids registering twice. onDestroy unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initViews();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LoginStateEvent event) {
		// Any nonzero value only closes the loading dialog. Zero applies the built-in enterprise
		// config through handleEnterpriseConfig.
		if (event.getValue() != 0) {
			hideLoading();
		} else {
			// The stored "vpn_enterprise_host", when set, takes the place of the default company's fixed host.
			String host = CertStatusStore.getString(this, "vpn_enterprise_host");
			// replace swaps every occurrence of the fixed host, so the logoUrl prefix in
			// defaultConfigJson follows the stored host too.
			handleEnterpriseConfig(TextUtils.isEmpty(host) ? defaultConfigJson : defaultConfigJson.replace("http://203.0.113.10", host));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The demo click sets this flag to true. Each return to the foreground clears it.
		LoginPrefs.setLockPending(this, false);

	}

	/**
	 * 获取到相机权限 电话的权限 WRITE_EXTERNAL_STORAGE访问内存的权限
	 */
	private void requestScanPermissions() {

		// The scanner opens at once only if all three permissions are held. Otherwise all three
		// are requested together, and the answer arrives in onRequestPermissionsResult under code
		// 123.
		int cameraPermissions = checkSelfPermission(Manifest.permission.CAMERA);
		int phonePermissions = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
		int storagePermissions = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (cameraPermissions == PackageManager.PERMISSION_GRANTED
			&& phonePermissions == PackageManager.PERMISSION_GRANTED
			&& storagePermissions == PackageManager.PERMISSION_GRANTED) {
			startQrScan();
		} else {
			requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE},permissionRequestCode);
		}

	}

	/**
	 * 请求获取位置权限
	 */
	private void requestLocationPermission() {

		// If coarse location is already granted, the demo login starts. Otherwise the answer comes
		// back under code 1234.
		int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (locationPermission == PackageManager.PERMISSION_GRANTED) {
			loginWithDemo();
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1234);
		}
	}


	private void initViews() {
		firstLoginText = (TextView) findViewById(R.id.tv_first_login);
		TextView companyInfoText = (TextView) findViewById(R.id.company_info_text);
		demoText = (TextView) findViewById(R.id.first_login_tv_get_demo);
		scanButton = (Button) findViewById(R.id.first_login_btn_scan);
		textSpaceView = (ShangshabanChangeTextSpaceView) findViewById(R.id.tv_content);
		// Builds the text as app name, "V", version name, a newline and a space, then the company
		// info string.
		companyInfoText.setText(getString(R.string.app_name) + "V" + AppUtils.getVersionName(this) + "\n " + getString(R.string.company_info));
		textSpaceView.setText(R.string.first_login_info7);
		demoText.setText(Html.fromHtml(getString(R.string.login_please_press)));


		textSpaceView.setSpacing(4f);
		scanButton.setOnClickListener(this);
		demoText.setOnClickListener(this);
		gifView=(ImageView)findViewById(R.id.iv_bind_device_gif);
		// Plays the bg2 drawable as an animated GIF, caching the source data on disk.
		Glide.with(this)
			.load(R.drawable.bg2)
			.asGif()
			.diskCacheStrategy(DiskCacheStrategy.SOURCE)
			.into(gifView);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.first_login_btn_scan:
				// Runtime permission checks apply only from Android M upward. Older versions grant
				// permissions at install time, so the scanner opens directly.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					requestScanPermissions();
				} else {
					startQrScan();
				}
				break;
			case R.id.first_login_tv_get_demo:
				// Marks the lock as pending before any permission dialog or demo login starts.
				LoginPrefs.setLockPending(this, true);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					requestLocationPermission();
				} else {
				loginWithDemo();
				}
				break;
		}
	}

	/**
	 * 启动扫描二维码界面
	 */
	private void startQrScan() {

		// Without a network the scanner never opens, because every later route needs the server. A
		// no_net toast is shown instead.
		boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
		if(networkAvailable) {
			Intent intent = new Intent(this, CaptureActivity.class);
			//设置界面标题
			intent.putExtra("title", getString(R.string.bind_company));
			intent.putExtra("content", getResources().getString(R.string.idp_zxing_msg_default_status));
			//设置扫描类型
			intent.putExtra("scan_type", 2);
			//跳转到扫描二维码的Activity
			startActivityForResult(intent, 273);
		}else {
			ToastUtils.show(this,R.string.no_net);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == permissionRequestCode) {

			// Both branches decide on the first entry of grantResults. An empty array, as when the
			// request is interrupted, counts as denied and shows a toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startQrScan();
			} else {
				ToastUtils.show(this,R.string.device_no_permissions);
			}
		}else if(requestCode==1234){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				loginWithDemo();
			} else {
				ToastUtils.show(this,R.string.gps_no_permissions);
			}
		}
		// Hands the result to the base class after the local handling.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/**
	 * 扫码处理
	 * @param requestCode 请求码
	 * @param resultCode 结果码
	 * @param data 数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 goes to the Sangfor SDK. A scan result needs non-null data, RESULT_OK and
		// code 273, and anything else is ignored.
		if (requestCode == 1) {
			// 交给 Sangfor SDK 处理认证结果
			SangforAuth.getInstance().onActivityResult(requestCode, resultCode);
		} else if (data != null && Activity.RESULT_OK == resultCode && requestCode == 273) {
			String contents = data.getStringExtra("RESULT_SCAN");
			LogUtils.logInfo(getLogTag(), getLogTag() + " contents received");
			try {
				// The scanned text must be JSON with string fields authKey and info. A missing
				// field or bad JSON throws, and the catch below shows qr_error.
				JSONObject jsonObject = new JSONObject(contents);
				String authKey = jsonObject.getString("authKey");
				String info = jsonObject.getString("info");
				String decode;
				// An authKey of exactly 8 characters is first turned into the real key by
				// JzytJin.getValueData. Keys of any other length are used to decrypt info as they
				// are.
				if (authKey.length() == 8) {
					JzytJin jzytJin = new JzytJin();
					String calculate = jzytJin.getValueData(authKey);
					decode = CompanyDecoder.decode(info, calculate);
				} else {

					decode = CompanyDecoder.decode(info, authKey);
				}
				LogUtils.logInfo("BindDeviceActivity", "decrypt done");

				// Routes by substring matches anywhere in the decrypted text, in a fixed order.
				// qrCodeLinkUrl wins first. Next comes the vh/vp/un/us group, then the invite
				// group (state, enterpriseUuid, creator, host). Anything left falls to
				// handleScanData.
				if (decode.contains("qrCodeLinkUrl")) {// 二维码绑定
					handleQrLinkUrl(decode);
				} else if (decode.contains("vh") && decode.contains("vp") && decode.contains("un") && decode.contains("us")) {   // VPN 认证信息绑定
					// A VPN payload with an eid other than "fgw" is dropped without any message.
					// Without an eid, the user is told to scan a company code.
					if (decode.contains("eid")) {
						String eid = new JSONObject(decode).getString("eid");
						if ("fgw".equals(eid)) {
							handleBindInfo(decode);
						}
					} else {
						ToastUtils.show(this, R.string.plean_scan_bind_company);

					}
				} else if (decode.contains("state") && decode.contains("enterpriseUuid") && decode.contains("creator")&&decode.contains("host")) {
					handleInviteQrCode(decode);

				}else {
					handleScanData(decode);
				}

			} catch (Exception exception) {
				ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));

			}
		}
	}


	private void handleBindInfo(String info) throws JSONException {
		// Resets the session, then parses the text as a JSONObject to check it. A JSONException
		// from that parse goes back to onActivityResult, which shows qr_error.
		AppUtils.resetSession(this);//主动清除session
		// 校验内容是否为合法 JSON
		JSONObject jsonObject = new JSONObject(info);
		//设置登录标志位为已登录
		VpnManager.setEnabled(this, true);
		AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);
		CertVpnInfoBean cvi = JsonParser.fromJson(info, CertVpnInfoBean.class);
		if (cvi == null) {
			ToastUtils.show(this, R.string.qr_error);
			return;
		}
		// CERT logs in here through SangforLoginTask with the loading dialog shown. Every other
		// login type saves the VPN host and ports, the login type and the SANGFOR channel, then
		// passes the credentials to SangForPwdLoginActivity and closes this screen.
		if ("CERT".equals(cvi.getLoginType())) {
			//证书登录
			certLoginManager = new SangforManager(BindDeviceActivity.this, getApplication(),0);
			certLoginManager.setCallback(BindDeviceActivity.this);
			certLoginManager.setLoginType("CERT");
			showLoading();
			new SangforLoginTask(this,this).login(cvi);
			} else {
			//密码登录
			ChannelUtils.saveVpnConfig(this, cvi.getVpnHost(), cvi.getVpnPort(), cvi.getPolicyport());
			ChannelUtils.saveVpnLoginType(this, cvi.getLoginType());
			ChannelUtils.setChannel(this, "SANGFOR");
			Intent intent = new Intent();
			intent.setClass(this, SangForPwdLoginActivity.class);
			intent.putExtra("sangForLoginType", cvi.getLoginType());
			intent.putExtra("userName", cvi.getUsername());
			intent.putExtra("userSecret", cvi.getUserSecret());
			startActivity(intent);
			finish();
		}
	}


	/**
	 * These fields are written in handleInviteQrCode and read later inside its HTTP callback.
	 * inviteBean and host must stay untouched until that callback runs.
	 */
	private VerifyInviteQrCodeBean inviteBean;
	private String host;
			private TelephonyManager telephonyManager;
			private String subscriberId;

	// 处理邀请注册二维码
	private void handleInviteQrCode(String decode) {

		Gson gson = new Gson();
		inviteBean = gson.fromJson(decode, VerifyInviteQrCodeBean.class);
		host = inviteBean.getHost();
		// Drops one trailing slash, so a host ending in "api/" becomes "api". An empty host throws
		// here, and onActivityResult turns that into qr_error.
		if (inviteBean.getHost().charAt(host.length() - 1) == '/') {
			host = host.substring(0, host.length() - 1);
			LogUtils.logInfo("BindDeviceActivity", "host->" + host);
		}
		try {
			// getSubscriberId can throw, for example without phone-state permission. The error is
			// reported, and an empty id falls back to DeviceIdUtils.getFallbackId.
			subscriberId = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}

		if (TextUtils.isEmpty(subscriberId)) {
			subscriberId = DeviceIdUtils.getFallbackId();
		}
		// A device id is required for the request. Without one, push is resumed and the flow stops
		// with a no_deviceId toast.
		if (TextUtils.isEmpty(DeviceIdUtils.getDeviceId())) {
			JPushInterface.resumePush(MelteRaApplication.getAppContext());
			ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_deviceId);
			return;
		}
		// The global base URL and the stored host change before the server confirms the invite.
		ApiConfig.baseUrl = host;
		CompanyConfig.saveHost(this, host);
		CompanyConfig.setBaseUrl(this, host);

		showLoading();
		String url = host + ApiConfig.verifyInviteQrCodePath;
		VerifyInviteQrCodeRequest request = new VerifyInviteQrCodeRequest(inviteBean.getState(),inviteBean.getEnterpriseUuid(),inviteBean.getCreator(),"ANDROID",DeviceIdUtils.getDeviceId(),subscriberId);
		OkHttpClient httpClient;
		// Uses a client with a custom SSL socket factory and a header interceptor when
		// AppInfoUtil.needsInterceptors says so. Otherwise a plain OkHttpClient is used.
		if (AppInfoUtil.needsInterceptors(this)) {
			OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
			AuthInterceptor interceptor = new AuthInterceptor();
			httpClientBuilder.sslSocketFactory(interceptor.createSslSocketFactory(this));
			httpClientBuilder.addInterceptor(new MelteRaApplication.HeaderInterceptor());
			httpClient = httpClientBuilder.build();

		} else {
			httpClient = new OkHttpClient();
		}

		MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
		RequestBody requestBody = RequestBody.create(mediaType, new Gson().toJson(request));



		Request httpRequest = new Request.Builder().url(url).post(requestBody).build();
		Call call = httpClient.newCall(httpRequest);

		// OkHttp calls back on a background thread, so every UI change is posted with
		// runOnUiThread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.logInfo("BindDeviceActivity", "error-->" + e.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						ProgressDialogUtils.dismiss();
						ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
					}
				});
			}


			@Override
			public void onResponse(Call call, final okhttp3.Response response) throws IOException {
				// Only HTTP 200 reads the body, and it does so on the background thread. Any other
				// status shows the network error toast.
				if (response.code() == 200) {
					final String result = response.body().string();
					LogUtils.logInfo("BindDeviceActivity", "result-->" + result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							Gson gson = new Gson();
							/*
                             * 可能某些情况服务器返回为空，做此非空判断，给用户友好提示。
                             */
							if (TextUtils.isEmpty(result)) {
								return;
							}
							VerifyInviteQrCodeResponse baseResponse
								= gson.fromJson(result, VerifyInviteQrCodeResponse.class);
							// Code "0" with an enterpriseId opens InviteRegisterActivity with the
							// invite fields and finishes this screen. "0" without an id shows
							// invite_register_less. "400" means the code has expired, and other
							// codes are only logged.
							switch (baseResponse.code) {
								case "0":
									if(!TextUtils.isEmpty(baseResponse.enterpriseId)){
										Intent intent = new Intent(BindDeviceActivity.this,InviteRegisterActivity.class);
										intent.putExtra("from",1);
										intent.putExtra("host",host);
										intent.putExtra("enterpriseId",baseResponse.enterpriseId);
										intent.putExtra("state",inviteBean.getState());
										intent.putExtra("enterpriseuuid",inviteBean.getEnterpriseUuid());
										intent.putExtra("creator",inviteBean.getCreator());
										startActivity(intent);
										finish();
									}else{
										ToastUtils.show(MelteRaApplication.getAppContext(), R.string.invite_register_less);
									}

									break;
								case "400":
									ToastUtils.show(MelteRaApplication.getAppContext(), R.string.qr_code_lose_efficacy);
									break;
								default:
									LogUtils.logInfo("BindDeviceActivity", "baseResponse.errorNumber-->" + baseResponse.code);
									break;
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
								hideLoading();
							ToastUtils.show(MelteRaApplication.getAppContext(), R.string.net_word_error_info);
						}
					});

				}
			}
		});


	}
	/**
	 * 按返回退出登录锁定
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with back clears the login flag that the scan routes set.
		AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), false);
	}


	/**
	 * 二维码绑定
	 */
	private void handleScanData(String decode) {
		// One-time login codes are rejected here with a must-login message.
		if (decode.contains("oneTimeLoginCode")) {
			ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.login_must_login));
		} else {
			try {

				Gson gson = new Gson();
				ScanData scanData = gson.fromJson(decode, ScanData.class);
				LogUtils.logInfo(getLogTag(), getLogTag() + " jsonObject:" + scanData.toString());
				AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
				AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
				AccountUtil.setLoginType(MelteRaApplication.getAppContext(), scanData.loginType);

				LogUtils.logInfo("HTTP_URL","scanData.enterpriseHost2-->"+scanData.enterpriseHost);

				// Applies the same single trailing-slash trim as the invite path before the host
				// is stored globally.
				if ( scanData.enterpriseHost.charAt(scanData.enterpriseHost.length()-1)=='/'){

					scanData.enterpriseHost= scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);

					LogUtils.logInfo("BindDeviceActivity","9999->"+ scanData.enterpriseHost);

				}
				ApiConfig.baseUrl =  scanData.enterpriseHost;
				CompanyConfig.saveHost(this, scanData.enterpriseHost);
				CompanyConfig.setBaseUrl(this, scanData.enterpriseHost);
				LogUtils.logInfo("httpUrl","5555"+scanData.enterpriseHost);

				AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
				AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);
				//判断有效地址
				if (!TextUtils.isEmpty(scanData.appKey) && !TextUtils.isEmpty(scanData.appSecret)
					&& !TextUtils.isEmpty(scanData.enterpriseHost) && !TextUtils.isEmpty(scanData.logoUrl)) {
					finish();
					if (AccountActivity.instance!=null){
						AccountActivity.instance.finish();
					}
					AccountActivity.launchLoginAt(this,null);
				}
			} catch (Exception e) {
				ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
				ErrorReporter.report(e);
			}
		}
	}


	// 公司二维码扫描返回的json中含有qrCodeLinkUrl
	private void handleQrLinkUrl(String decode) throws JSONException {
		CompanyBinder companyBinder = new CompanyBinder(this,this);
		SangforLoginTask sangforLoginTask = new SangforLoginTask(this,this);

		JSONObject scanData = new JSONObject(decode);
		String qrCodeLinkUrl = scanData.getString("qrCodeLinkUrl");
		// Closes any open progress dialog before the chosen path starts its own work.
		if (ProgressDialogUtils.isShowing()) {

			ProgressDialogUtils.dismiss();

		}
		// The contains check comes first so that getBoolean does not throw when the key is absent.
		// With VPN enabled, login goes through SangforLoginTask. Otherwise the VPN flag, channel
		// and VpnManager state are cleared before the company is fetched by its link.
		if (decode.contains("enabledVPN") && scanData.getBoolean("enabledVPN")) {
			AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);
			sangforLoginTask.login(decode, scanData, "BindDeviceActivity");
			BindDeviceActivity.this.finish();
		}else{
			CertStatusStore.putBoolean(BindDeviceActivity.this, "is_geer_vpn", false);
			ChannelUtils.clearChannel(BindDeviceActivity.this);
			VpnManager.reset(BindDeviceActivity.this);
			companyBinder.requestCompanyByUrl(qrCodeLinkUrl, true);
		}
	}


	@Override
	protected String getLogTag() {
		return BindDeviceActivity.class.getSimpleName();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
	}

	private void loginWithDemo() {

		// Clears the login flag, unlike the scan routes, and marks the session as a demo.
		CertStatusStore.putBoolean(this, "DemoLogin", true);
		AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), false);
		showLoading();
		// The static flag must be set before configureBaseUrl, which receives it to choose the
		// URLs.
		LoginFragmentTwo.handSuccessPending = true;
		ApiConfig.configureBaseUrl(this, LoginFragmentTwo.handSuccessPending);


		RequestQueue requestQueue = RequestQueueProvider.getRequestQueue(this.getApplicationContext());
		LogUtils.logInfo("NetService.LOGIN_URL", "--" + ApiConfig.logonUrl);
		JsonPostRequest request = new JsonPostRequest<>(
			ApiConfig.logonUrl,
			LoginResponse.class,
			ApiConfig.demoLoginParams(),
			new Response.Listener<LoginResponse>() {
				@Override
				public void onResponse(LoginResponse response) {
					onLoginSuccess(response.secret, response.userInfo, response.accessTokenDto, response.isAdmin());
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onLoginFailed(error);
				}
			});
		// The tag groups this request so that the queue can find or cancel it by tag.
		request.setTag(BindDeviceActivity.class.getSimpleName());

		requestQueue.add(request);
	}

	private void onLoginSuccess(String secret, IDPUser userInfo,
	                            AccessTokenDto accessTokenDto, boolean isAdmin) {
		// Saves user, token, admin flag and secret before the main screen opens, so the next
		// screen can read them.
		IDPUser.storeIDPUserInfo(MelteRaApplication.getAppContext(), userInfo);
		AccessTokenDto.storeAccessTokenDtoInfo(MelteRaApplication.getAppContext(), accessTokenDto);
		LoginResponse.storeIsAdmin(MelteRaApplication.getAppContext(), isAdmin);
		LoginResponse.storeNewSecret(MelteRaApplication.getAppContext(), secret);

		IDPMainActivity.startWithGestureAndDemo(this, false, true);
		BindDeviceActivity.this.finish();

		hideLoading();
		ToastUtils.show(this, R.string.login_success);
	}

	private String pendingInfo = "";
	SpannableString spannableText = null;

	private void onLoginFailed(VolleyError error) {
		hideLoading();
		ToastUtils.show(MelteRaApplication.getAppContext(), error.getMessage());
	}

	/**
	 * The built-in enterprise config that onEventMainThread passes to handleEnterpriseConfig. Its
	 * host text is what the stored enterprise host replaces.
	 */
	private String defaultConfigJson = "{\"enterpriseHost\":\"http://203.0.113.10\",\"enterpriseFullName\":\"示例企业服务中心\",\"enterpriseShortName\":\"示例中心\",\"enterprisePhone\":\"000-00000000\",\"logoUrl\":\"http://203.0.113.10/public/image/example_logo\",\"appKey\":\"YOUR_APP_KEY\",\"appSecret\":\"YOUR_APP_SECRET\",\"enterpriseId\":\"fgw\",\"pkiCode\":\"YOUR_PKI_CODE\"}";

	// 显示请求窗口
	@Override
	public void showLoading() {
		super.showLoading();
	}

	// 取消显示窗口
	@Override
	public void hideLoading() {
		super.hideLoading();
	}

	/**
	 * Follows the handleScanData steps, and also clears SPG_Cert_Status, saves the pki code and
	 * marks the channel as bound. Any exception, such as an empty enterpriseHost, shows qr_error
	 * and is reported.
	 */
	private void handleEnterpriseConfig(String config) {
		try {
			ScanData scanData = JsonParser.fromJson(config,ScanData.class);
			LogUtils.logInfo("BindDeviceActivity", "BindDeviceActivity jsonObject:" + scanData.toString());
			AccountUtil.setAppKey(MelteRaApplication.getAppContext(), scanData.appKey);
			AccountUtil.setAppSecret(MelteRaApplication.getAppContext(), scanData.appSecret);
			AccountUtil.setLoginType(MelteRaApplication.getAppContext(), scanData.loginType);

			if ( scanData.enterpriseHost.charAt(scanData.enterpriseHost.length()-1)=='/'){

				scanData.enterpriseHost= scanData.enterpriseHost.substring(0, scanData.enterpriseHost.length() - 1);

				LogUtils.logInfo("BindDeviceActivity","9999->"+ scanData.enterpriseHost);

			}
			LogUtils.logInfo("TAG","scanData.enterpriseHost-->"+scanData.enterpriseHost);

			LogUtils.logInfo("HTTP_URL","scanData.enterpriseHost-->"+scanData.enterpriseHost);

			ApiConfig.baseUrl =  scanData.enterpriseHost;
			CompanyConfig.saveHost(this, scanData.enterpriseHost);
			CompanyConfig.setBaseUrl(this, scanData.enterpriseHost);
			LogUtils.logInfo("httpUrl","4444"+scanData.enterpriseHost);
			CertStatusStore.putBoolean(this,"SPG_Cert_Status", false);
			AccountUtil.saveScanData(MelteRaApplication.getAppContext(), scanData);
			AccountUtil.savePkiCode(MelteRaApplication.getAppContext(), scanData.pkiCode);
			AccountUtil.setLoginFlag(MelteRaApplication.getAppContext(), true);

			ChannelUtils.setChannelBound(this, true);

			if (!TextUtils.isEmpty(scanData.appKey) && !TextUtils.isEmpty(scanData.appSecret)
				&& !TextUtils.isEmpty(scanData.enterpriseHost) && !TextUtils.isEmpty(scanData.logoUrl)) {
				finish();

				if (AccountActivity.instance!=null){

					AccountActivity.instance.finish();

				}

				AccountActivity.launchLoginAt(this,null);
			}
		} catch (Exception e) {
			ToastUtils.show(MelteRaApplication.getAppContext(), getString(R.string.qr_error));
			ErrorReporter.report(e);
		}
	}

	/**
	 * Both EasyPermissions callbacks are empty. Permission answers are handled in
	 * onRequestPermissionsResult instead.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}
}
