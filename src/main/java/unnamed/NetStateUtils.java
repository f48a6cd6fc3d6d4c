/*
 * Maps the active network, read through ConnectivityManager, to NONE, MOBILE or WIFI.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meltera.idp4.application.MelteRaApplication;

public class NetStateUtils {

    public static final int NONE = -1;
    public static final int MOBILE = 0;
    public static final int WIFI = 1;

    /**
     * @return int (- 1 不可用 ； 0 数据流量 ； 1 WIFI )
     */
    public static int getNetworkType() {
        // Uses the application context, so callers need not pass one.
        Context context = MelteRaApplication.getAppContext();
        int netWorkState = NONE;
        // 获取系统的连接服务
        ConnectivityManager connectManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络的连接情况
        NetworkInfo activeNetInfo = connectManager.getActiveNetworkInfo();
        // Null means no active network; a connected network of any other type, such as Ethernet,
        // also stays NONE because no branch matches.
        if (activeNetInfo == null) {
            LogUtils.logInfo("NetStateUtil", "您没有连接网络！");
            netWorkState = NONE;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            LogUtils.logInfo("NetStateUtil", "您已连接数据！");
            netWorkState = MOBILE;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            LogUtils.logInfo("NetStateUtil", "您已连接WIFI！");
            netWorkState = WIFI;
        }
        return netWorkState;
    }
}
