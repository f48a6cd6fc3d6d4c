package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meltera.idp4.domain.AddIdpAppBean;
import com.meltera.idp4.domain.AddNetwordOtpRespone;
import com.meltera.idp4.domain.NetworkAppBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The device's store of OTP apps: the network (third-party) apps and the IDP apps, each kept as a
 * Gson JSON list in the preferences file "otp_apps". The lists shown on the OTP pages are read
 * from here.
 */
public class IdpAppManager {

    private static final String PREFS = "otp_apps";
    private static final String KEY_NETWORK_APPS = "network_apps";
    private static final String KEY_IDP_APPS = "idp_apps";

    private static IdpAppManager instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private IdpAppManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized IdpAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new IdpAppManager(context);
        }
        return instance;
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

    /**
     * An otpauth URI is already added when a stored network app holds it as one of its values.
     */
    public boolean isExist(String otpauthUrl) {
        for (NetworkAppBean app : getApps()) {
            for (Map.Entry<String, JsonElement> e : gson.toJsonTree(app).getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().equals(otpauthUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the app the server created: the reply's "data" object, or the reply itself when it has
     * none, read as a NetworkAppBean.
     */
    public void save(AddNetwordOtpRespone response) {
        JsonObject json = gson.toJsonTree(response).getAsJsonObject();
        JsonElement data = json.get("data");
        NetworkAppBean app = gson.fromJson(data != null && data.isJsonObject() ? data : json, NetworkAppBean.class);
        List<NetworkAppBean> apps = getApps();
        apps.add(app);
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
    public int syncIdpApps(List<?> otpUserList, String deviceId) {
        List<AddIdpAppBean> apps = new ArrayList<>();
        for (Object item : otpUserList) {
            apps.add(gson.fromJson(gson.toJsonTree(item), AddIdpAppBean.class));
        }
        String json = gson.toJson(apps);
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
