/*
 * Catches uncaught exceptions once installed as the default handler. uncaughtException formats the
 * stack trace, stamps the time and calls saveCrashLog, which gathers version and Build fields into
 * the shared deviceInfo map, joins them with the trace and picks the directory. writeLogFile then
 * writes that text on a separate thread and waits for it, so the file exists before the replaced
 * handler receives the crash. crashTime is set before saving because writeLogFile builds the file
 * name from it.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes each uncaught exception, with app version and Build fields, to a text file under
 * Android/data/<package>/crashLog on external storage, then hands it to the handler it replaced,
 * which ends the process.
 */
public class CrashHandler
        implements Thread.UncaughtExceptionHandler {

    /**
     * The pattern has only digits and hyphens, so the formatted time can sit directly inside the
     * log file name.
     */
    private DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);

    private String crashTime;
    /**
     * Shared across crashes and never cleared, so entries from an earlier call stay unless
     * overwritten; being a HashMap, its keys come out in no fixed order in the log.
     */
    private Map<String, String> deviceInfo = new HashMap<>();

    private Application application;

    /** The default handler when this one was made; it gets each crash after the log is written. */
    private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Application app){
        this.application = app;
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e( "程序出现异常了"
                , "Thread = " + t.getName() + "\nThrowable = " + e.getMessage());

        String stackTraceInfo = getStackTraceString(e);
        Log.e("stackTraceInfo", stackTraceInfo);

        Date date = new Date(System.currentTimeMillis());
        // Kept in a field because writeLogFile reads it to name the file.
        crashTime = timeFormat.format(date);

        deviceInfo.put("date",crashTime);

        saveCrashLog(stackTraceInfo);

        // When no handler was installed before this one, the crash goes no further than the log.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }


    /**
     * Collects the trace into a string; any exception while writing it returns an empty string,
     * which saveCrashLog treats as nothing to save.
     */
    private String getStackTraceString(Throwable e){

        StringWriter sw = new StringWriter();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(sw);
            ErrorReporter.writeStackTrace(e, pw);
        } catch (Exception ex) {
            return "";
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
        return sw.toString();
    }


    private void saveCrashLog(String stackTraceInfo){

        if (TextUtils.isEmpty(stackTraceInfo)) {
            return;
        }

        // Adds versionName, versionCode and every readable Build field to deviceInfo, next to the
        // date entry set just before.
        collectAppInfo(application.getApplicationContext());


        StringBuffer stringBuffer = new StringBuffer();

        for (Map.Entry<String,String> info :  deviceInfo.entrySet()) {
            String key = info.getKey();
            String value = info.getValue();
            // Each entry becomes one key=value line, for example versionCode=12.
            stringBuffer.append(key + "=" + value + "\n");
        }

        // A blank line separates the key=value header from the stack trace.
        stringBuffer.append( "\r\n" + stackTraceInfo);

        String fileDir = Environment.getExternalStorageDirectory() + File.separator
                                + "Android" + File.separator + "data" + File.separator +
                                application.getPackageName() + File.separator + "crashLog";

        File dir  = new File(fileDir);

        // If the directory is missing and mkdirs fails, no file is written and the crash is still
        // passed on.
        if (!dir.exists()){
            boolean result = dir.mkdirs();
            if (result){
                writeLogFile(stringBuffer.toString(),dir);
            }
        }else {//直接写入
            writeLogFile(stringBuffer.toString(),dir);
        }

    }



    private void writeLogFile(String info, File file){

        // The write runs on a new thread, with the name taken when it is scheduled; the crash is
        // handed on only once the write has ended.
        final String fileName = "idp4_" + crashTime + ".txt";
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;

                try {
                    // The text is encoded with the platform default charset and copied in chunks
                    // of up to 1024 bytes until read returns -1.
                    ByteArrayInputStream is = new ByteArrayInputStream(info.getBytes());
                    outputStream = new FileOutputStream(new File(file, fileName));
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n= is.read(buffer)) != -1){
                        outputStream.write(buffer,0,n);
                    }
                    outputStream.flush();
                    Log.e( "程序出异常了", "写入本地文件成功：" + file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    ErrorReporter.printStackTrace(e);
                } catch (IOException e) {
                    ErrorReporter.printStackTrace(e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            ErrorReporter.printStackTrace(e);
                        }
                    }

                }

            }
        });
        writer.start();
        try {
            // If this thread is interrupted while waiting, the wait ends early and the crash may
            // be handed on before the file is complete.
            writer.join();
        } catch (InterruptedException e) {
            ErrorReporter.printStackTrace(e);
        }
    }


    /**
     * Reads the app's own package info; a missing package is logged and the version keys are left
     * as they were.
     */
    public void collectAppInfo(Context context){
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            if (packageInfo != null){
                // A null versionName is stored as the text null, so the map never holds a null
                // value.
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName;
                String versionCode = packageInfo.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyCrashHandler", e.getMessage() );
        }

        //反射读取 Build 中定义的字段
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {

            try {
                field.setAccessible(true);// 设置成员的可访问性为true
                // Static fields are read with a null receiver; a field whose read or toString
                // throws, such as one holding null, is logged and skipped.
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e("MyCrashHandler", e.getMessage() );
            }
        }


    }

}
