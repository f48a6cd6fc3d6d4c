/*
 * Receives raw push message strings through start intents, parses each one into a PushBaseMessage,
 * and passes both the parsed object and the original text to the handler chosen by
 * PushMessageHandler.create. Each message is handled synchronously inside onStartCommand on the
 * main thread.
 */
package com.meltera.idp4.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.meltera.idp4.domain.push.PushBaseMessage;

import unnamed.PushMessageParser;
import unnamed.LogUtils;
import unnamed.PushMessageHandler;

public class PushMessageHandleService extends Service {

    PushMessageParser<PushBaseMessage> messageParser = new PushMessageParser<>(PushBaseMessage.class);

    public PushMessageHandleService() {
    }

    /**
     * Callers use this to deliver a message: it puts the text in the "message" extra and starts
     * the service.
     */
    public static void enqueue(Context context, String message) {
        Intent intent = new Intent(context, PushMessageHandleService.class);
        intent.putExtra("message", message);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent with no message, which is skipped.
        if (intent == null) {
            return START_STICKY;
        }

        String originMessage = intent.getStringExtra("message");
        LogUtils.logInfo("PushMessageHandleService", "received new_pop intent: handle message: " + originMessage);
        PushBaseMessage pushBaseMessage = messageParser.parse(originMessage);

        PushMessageHandler pushMessageHandler = PushMessageHandler.create(pushBaseMessage, originMessage);
        pushMessageHandler.handle(this);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Starts itself again whenever it is destroyed, so a stop does not leave it down.
        startService(new Intent(this, PushMessageHandleService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
