package pellatro.endjl.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

public class Const {
    public static String DBDir = Environment.getExternalStorageDirectory() + "/pellatro/endjl/db/";
    public static String OldDBDir = Environment.getExternalStorageDirectory() + "/pellatro/endjl/";
    public static String dbPassword = "pellatro_endjl";
    public static double freeRate = 0.3;
    public static long freeDay = 7;

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) id = "";
        while (id.length() < 16) id += "0";
        return id;
    }

    public static boolean checkFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >= 300L * 1024 * 1024;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
