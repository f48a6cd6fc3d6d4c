package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltera.idp4.domain.AddIdpAppBean;
import com.meltera.idp4.domain.AddNetwordOtpRespone;
import com.meltera.idp4.domain.NetworkAppBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's store of OTP apps: the network (third-party) apps and the IDP apps, each kept as a
 * Gson JSON list in the preferences file "otp_apps". The lists shown on the OTP pages are read
 * from here.
 */
public class IdpAppManager {

    private static final String PREFS = "otp_apps";
    private static final String KEY_NETWORK_APPS = "network_apps";
    private static final String KEY_IDP_APPS = "idp_apps";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private IdpAppManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // The state lives in the preferences, so every instance sees the same data.
    public static IdpAppManager getInstance(Context context) {
        return new IdpAppManager(context);
    }

    // ---- network apps

    public List<NetworkAppBean> getApps() {
        return read(KEY_NETWORK_APPS, new TypeToken<List<NetworkAppBean>>() { }.getType());
    }

    public void saveApps(List<NetworkAppBean> apps) {
        prefs.edit().putString(KEY_NETWORK_APPS, gson.toJson(apps)).apply();
    }

    public void clearApps() {
        prefs.edit().remove(KEY_NETWORK_APPS).apply();
    }

    public void deleteApp(String uuid) {
        List<NetworkAppBean> apps = getApps();
        for (int i = apps.size() - 1; i >= 0; i--) {
            if (uuid != null && uuid.equals(apps.get(i).getUuid())) {
                apps.remove(i);
            }
        }
        saveApps(apps);
    }

    // Whether a stored network app was added from this otpauth URI.
    public boolean isExist(String otpauthUrl) {
        for (NetworkAppBean app : getApps()) {
            if (otpauthUrl != null && otpauthUrl.equals(app.getOtpauthUri())) {
                return true;
            }
        }
        return false;
    }

    // Adds the app the server created, as its reply describes it.
    public void save(AddNetwordOtpRespone response) {
        List<NetworkAppBean> apps = getApps();
        apps.add(new NetworkAppBean(response.getUuid(), response.getAccountName(), response.getIssuer(),
                response.getSecret(), response.getOtpauthUri()));
        saveApps(apps);
    }

    // ---- IDP apps

    public List<AddIdpAppBean> getIdpApps() {
        return read(KEY_IDP_APPS, new TypeToken<List<AddIdpAppBean>>() { }.getType());
    }

    /**
     * Adds a scanned IDP app, replacing one with the same application id and user.
     */
    public void addIdpApp(AddIdpAppBean app) {
        List<AddIdpAppBean> apps = getIdpApps();
        removeFrom(apps, app);
        apps.add(app);
        prefs.edit().putString(KEY_IDP_APPS, gson.toJson(apps)).apply();
    }

    public void remove(AddIdpAppBean app) {
        List<AddIdpAppBean> apps = getIdpApps();
        removeFrom(apps, app);
        prefs.edit().putString(KEY_IDP_APPS, gson.toJson(apps)).apply();
    }

    /**
     * Replaces the IDP apps with the server's backup for this device (deviceId is the device the
     * backup was asked for). Returns 1 when the stored list changed, else 0.
     */
    public int syncIdpApps(List<AddIdpAppBean> otpUserList, String deviceId) {
        String json = gson.toJson(otpUserList);
        if (json.equals(gson.toJson(getIdpApps()))) {
            return 0;
        }
        prefs.edit().putString(KEY_IDP_APPS, json).apply();
        return 1;
    }

    private static void removeFrom(List<AddIdpAppBean> apps, AddIdpAppBean app) {
        for (int i = apps.size() - 1; i >= 0; i--) {
            AddIdpAppBean a = apps.get(i);
            if (same(a.getApplicationId(), app.getApplicationId()) && same(a.getUsername(), app.getUsername())) {
                apps.remove(i);
            }
        }
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private <T> List<T> read(String key, java.lang.reflect.Type type) {
        List<T> list = null;
        try {
            list = gson.fromJson(prefs.getString(key, null), type);
        } catch (RuntimeException e) {
            // An unreadable list counts as empty.
        }
        return list == null ? new ArrayList<T>() : list;
    }
}
