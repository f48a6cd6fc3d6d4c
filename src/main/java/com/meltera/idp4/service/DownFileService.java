/*
 * Downloads an APK from a URL given in the start intent and saves it to a fixed file under
 * external storage, reporting progress in one of two modes. Type 1 drives a DownloadNotifier
 * directly from the OkHttp callback thread. Type 2 posts messages to a Handler that updates an
 * ApkDownloadDialog. onStartCommand must set the shared fields (context, URL, type, and notifier
 * or dialog) before startDownload's callbacks read them. A successful download is also announced
 * on the default EventBus.
 */
package com.meltera.idp4.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.meltera.idp4.R;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.dialog.implement.ApkDownloadDialog;
import com.meltera.idp4.domain.AccessTokenDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ToastUtils;
import unnamed.DownloadNotifier;
import unnamed.ProgressDialogUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import unnamed.ErrorReporter;
import unnamed.MessageEvent;

public class DownFileService extends Service {
    private Context context;
    private String apkUrl;

    private DownloadNotifier notifier;
    private int progress;
    /**
     * 1 means notification progress and 2 means dialog progress. Any other value still downloads
     * and posts the EventBus event, but updates neither the notifier nor the dialog.
     */
    private int downloadType;
    //APK下载进度Dialog
    private ApkDownloadDialog downloadDialog;

    public DownFileService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is meant to be started, not bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts this sticky service. Nothing is
        // downloaded then, because the URL extra is gone.
        if (intent == null) {
            return START_STICKY;
        }
        context = getApplicationContext();
        apkUrl = intent.getStringExtra("apkUrl");
        downloadType = intent.getIntExtra("type", 1);
        if (downloadType == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifier = new DownloadNotifier();
                notifier.init(context, R.mipmap.app_logo);
            } else {
                notifier = new DownloadNotifier();
                notifier.init(context, R.mipmap.app_logo);
            }
        } else if (downloadType == 2) {
            Activity activity = MelteRaApplication.getInstance().getCurrentActivity();
            // The dialog needs a live activity, so this falls back to IDPMainActivity.instance
            // when the current activity is absent or finishing.
            if (activity == null || activity.isFinishing()) {
                activity = IDPMainActivity.instance;
            }
            downloadDialog = new ApkDownloadDialog(activity);
        }

        startDownload(apkUrl);
        return START_STICKY;
    }

    private OkHttpClient httpClient;

    public void startDownload(final String url) {

        // The request is asynchronous, so startDownload returns at once and all further work
        // happens in the callbacks below.
        httpClient = new OkHttpClient();
        String accessToken = AccessTokenDto.getAccessTokenDto(MelteRaApplication.getAppContext()).accessToken;
        // Sends the stored access token as a bearer header. The URL is normalised by formatUrl,
        // and the same formatted string is reused for the completion notification and the EventBus
        // event.
        Request request = new Request.Builder().header("Authorization", "bearer " + accessToken).url(ProgressDialogUtils.formatUrl(url)).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure becomes message 4, so the handler shows the failure and the
                // no-network toast on its own thread.
                Message message = Message.obtain();
                message.what = 4;
                handler.sendMessage(message);
                ProgressDialogUtils.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 status is streamed; any other status, including other 2xx codes, goes
                // to the failure branch.
                if (response.code() == 200) {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    byte[] bs = new byte[20480];
                    //临时变量
                    int len = 0;
                    //保存到本地SD卡
                    String filePath = getDownloadDirectory();
                    try {
                        //获取输入流
                        is = response.body().byteStream();
                        //完整的文件大小
                        long total = response.body().contentLength();

                        // The path is always IDaaS/<app_name>.apk, so each download truncates and
                        // overwrites the previous file.
                        File file = new File(filePath, buildApkFileName(ProgressDialogUtils.formatUrl(url)));
                        fos = new FileOutputStream(file);
                        long sum = 0;
                        int currentProgress = 0;
                        while ((len = is.read(bs)) != -1) {
                            fos.write(bs, 0, len);
                            sum += len;
                            // Whole-number percentage: with total 4,000,000 and sum 1,000,000,
                            // 0.25 × 100 gives 25. If the server sends no length, contentLength is
                            // -1 and progress stays 0 for the whole download.
                            progress = total > 0 ? (int) ((sum * 1.0f / total) * 100) : 0;
                            //进度百分比变化时才通知
                            if (downloadType == 1) {
                                // Reports only when the whole percentage changes, so there are
                                // about 101 updates at most, however many 20 KB chunks are read.
                                if ((currentProgress != progress)) {
                                    currentProgress = progress;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        notifier.updateProgress(100, progress);
                                    } else {
                                        notifier.updateProgress(100, progress);
                                    }
                                }
                            } else if (downloadType == 2) {
                                if ((currentProgress != progress)) {
                                    currentProgress = progress;
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    message.arg1 = progress;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                        // Completion is signalled only after end of stream is reached and the
                        // output is flushed; the EventBus post below happens only on this success
                        // path.
                        fos.flush();
                        if (downloadType == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notifier.showComplete(ProgressDialogUtils.formatUrl(url));
                            } else {
                                notifier.showComplete(ProgressDialogUtils.formatUrl(url));
                            }
                        } else if (downloadType == 2) {
                            Message message = Message.obtain();
                            message.what = 2;
                            handler.sendMessage(message);
                        }

                        EventBus.getDefault().post(new MessageEvent(0, ProgressDialogUtils.formatUrl(url)));
                    } catch (Exception e) {
                        // Any error while reading or writing is reported and shown as a failure;
                        // the partly written file is left on disk.
                        ErrorReporter.report(e);
                        if (downloadType == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notifier.showFailed();
                            } else
                                notifier.showFailed();
                        } else if (downloadType == 2) {
                            Message message = Message.obtain();
                            message.what = 4;
                            handler.sendMessage(message);
                        }
                    } finally {
                        // Each stream is closed in its own try, so a failed close of one still
                        // lets the other close; close errors are ignored.
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                } else {
                    // For a non-200 response, type 1 marks the notification failed directly, and
                    // type 2 goes through message 4.
                    if (downloadType == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notifier.showFailed();
                        } else {
                            notifier.showFailed();
                        }
                    } else if (downloadType == 2) {
                        Message message = Message.obtain();
                        message.what = 4;
                        handler.sendMessage(message);
                    }

                }
            }
        });
    }

    private String getDownloadDirectory() throws IOException {
        // Uses the IDaaS folder under the external storage root. mkdirs returns false both when
        // the folder already exists and when it cannot be made, and the absolute path is returned
        // in either case.
        File file = new File(Environment.getExternalStorageDirectory(), "/IDaaS");
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    /**
     * Ignores the URL; the name is always the app_name string plus ".apk".
     */
    private String buildApkFileName(String url) {
        return MelteRaApplication.getAppContext().getString(R.string.app_name) + ".apk";
    }

    /**
     * Created along with the service, so it runs on the main thread and keeps dialog and toast
     * calls off the OkHttp thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 1 carries the percent in arg1, 2 means finished and closes the dialog, 3 marks the
            // dialog failed without closing it, and 4 means failure in either mode and always
            // shows the no-network toast. Cases 1 to 3 assume type 2 with a dialog set.
            switch (msg.what) {
                case 1:
                    downloadDialog.updateProgress(msg.arg1);
                    break;
                case 2:
                    downloadDialog.onDownloadComplete();
                    downloadDialog.close();
                    break;
                case 3:
                    downloadDialog.onDownloadFailed();
                    break;
                case 4:
                    if (downloadType == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notifier.showFailed();
                        } else
                            notifier.showFailed();
                    } else if (downloadType == 2) {
                        if (null != downloadDialog) {
                            downloadDialog.onDownloadFailed();
                            downloadDialog.close();
                        }
                    }
                    //Toast提示未联网
                    ToastUtils.show(MelteRaApplication.getAppContext(), R.string.no_net);
                    break;
            }
            return false;
        }
    });

}
