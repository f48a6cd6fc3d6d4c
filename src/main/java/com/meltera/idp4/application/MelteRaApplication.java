package com.meltera.idp4.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.meltera.idp4.R;
import com.meltera.idp4.activity.base.BaseSecurityActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.voice.VoicePrintActivity;
import com.meltera.idp4.domain.AccessTokenDto;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.service.LocationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.ApiConfig;
import unnamed.CertStatusStore;
import unnamed.CrashHandler;
import unnamed.LockUtils;

/**
 * The process's Application: exposes itself statically, keeps the activities registered for exit
 * and the one in front, owns the Baidu location service and its listener, and opens the unlock
 * screen when a signed-in user brings the app back to the front.
 */
public class MelteRaApplication extends Application {

    // Set first in onCreate: ErrorNumberConstants reads its strings through it when the enum loads.
    private static MelteRaApplication instance;

    /**
     * Stores each real fix under CertStatusStore "lontitude" / "latitude" (spelled as
     * LoginFragmentTwo reads them for the certificate login); a fix-less report keeps the last one.
     */
    public static BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null || location.getLocType() == BDLocation.TypeCriteriaException) {
                return;
            }
            CertStatusStore.putString(instance, "lontitude", String.valueOf(location.getLongitude()));
            CertStatusStore.putString(instance, "latitude", String.valueOf(location.getLatitude()));
        }
    };

    public LocationService locationService;

    // Registered through addActivity; a second Back on the login screen finishes them all.
    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;
    // Activities between onStart and onStop: going from 0 to 1 means the app came to the front.
    private int startedCount;
    // Time of the first Back press; a second one within 2 s leaves the app.
    private long lastBackPress;

    public static Context getAppContext() {
        return instance;
    }

    public static MelteRaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        JPushInterface.init(this);
        locationService = new LocationService(getApplicationContext());
        // The bound company's host (or the demo address) is only set at bind time; restore it.
        ApiConfig.configureBaseUrl(this, CertStatusStore.getBoolean(this, "DemoLogin"));
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * The resumed activity, or the last one resumed while none is; null once it is destroyed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Back on the login screen: the first press asks for a second, which within 2 s finishes the
     * registered activities and the current one.
     */
    public void handleBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackPress < 2000) {
            lastBackPress = 0;
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
            if (currentActivity != null) {
                currentActivity.finish();
            }
        } else {
            lastBackPress = now;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tracks the front activity, and on the way back to the front opens the unlock screen of the
     * user's lock type while IDPMainActivity's lock flags are raised (they are cleared when a
     * check passes, see BaseSecurityActivity.markAuthenticated). Unlock screens never lock
     * themselves.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            if (startedCount == 1 && IDPUser.isLogin(activity)
                    && (IDPMainActivity.needGestureLock || IDPMainActivity.needUnlockVerify)
                    && !(activity instanceof BaseSecurityActivity)
                    && !(activity instanceof GestureActivity)
                    && !(activity instanceof VoicePrintActivity)) {
                LockUtils.openUnlockScreen(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedCount > 0) {
                startedCount--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }

    /**
     * The app's interceptor, added after AuthInterceptor's: a call that carries no Authorization
     * header gets the stored bearer token (some calls, e.g. the certificate download, rely on it).
     */
    public static class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (request.header("Authorization") == null && instance != null) {
                String token = AccessTokenDto.getAccessTokenDto(instance).accessToken;
                if (!TextUtils.isEmpty(token)) {
                    request = request.newBuilder().header("Authorization", "bearer " + token).build();
                }
            }
            return chain.proceed(request);
        }
    }
}
