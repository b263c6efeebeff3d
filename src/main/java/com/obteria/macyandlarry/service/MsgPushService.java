/*
 * Background polling loop for new messages. onStartCommand posts fetch at once, and each
 * fetchNewMessages sends one request whose success or error callback schedules the next run 30 s
 * later, so the period is counted from each answer. During parsing, each message is marked as
 * incoming, unread and sent, then saved through MessageDao, and the sync stamps are stored; only
 * after that does the listener raise notifications and the tab tip. onDestroy clears running and
 * any queued run so the loop ends, and a missing user makes the service stop itself.
 */
package com.obteria.macyandlarry.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.ApiRequest;
import com.obteria.macyandlarry.business.MessageSyncSaver;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.NotificationHelper;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.obteria.macyandlarry.util.TabTipSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the signed-in user's new messages every 30 s while it runs: GET {api_url}/message/new?user_id=
 * &p2p_message_sync_at=&group_message_sync_at= → {"messages": [Message, ...], "sync": {"p2p_message_sync_at",
 * "group_message_sync_at", ...}}. Each message is stored, notified and tipped; the sync stamps are saved.
 */
public class MsgPushService extends Service {

    /**
     * The gap between one answer and the next request, not a fixed rate.
     */
    private static final long INTERVAL_MS = 30 * 1000L;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which
     * for a service is the main thread, so fetch runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Checked by scheduleNext, so an answer that arrives after onDestroy does not restart the
     * loop.
     */
    private boolean running;

    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            fetchNewMessages();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Removing any pending run first keeps repeated start commands from stacking queued
        // fetches.
        handler.removeCallbacks(fetch);
        handler.post(fetch);
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops the queued run. A request already sent may still answer, but running is now false,
        // so it does not reschedule.
        handler.removeCallbacks(fetch);
        super.onDestroy();
    }

    private void scheduleNext() {
        if (running) {
            handler.postDelayed(fetch, INTERVAL_MS);
        }
    }

    private void fetchNewMessages() {
        final Context context = getApplicationContext();
        User user = AccountHelper.getCurrentUser(context);
        if (user == null) {
            // With nobody signed in, the service stops and nothing is rescheduled; polling resumes
            // only on a new start command.
            stopSelf();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", user.getUserId());
        // The stamps saved after the previous batch, or an empty string when none has been saved
        // yet.
        params.put("p2p_message_sync_at", PrefsUtil.getString(context, "p2p_message_sync_at", ""));
        params.put("group_message_sync_at", PrefsUtil.getString(context, "group_message_sync_at", ""));
        new ApiRequest<List<Message>>(Request.Method.GET, ApiRequest.apiUrl(context, "/message/new"), params, null,
                new Response.Listener<List<Message>>() {
                    @Override
                    public void onResponse(List<Message> messages) {
                        // A null list and an empty list both skip the notifications and the tip
                        // but still reschedule.
                        if (messages != null && !messages.isEmpty()) {
                            for (Message message : messages) {
                                // One notification per message, in the order the server sent them;
                                // the tip is sent once per batch.
                                new NotificationHelper().showNotification(context, message);
                            }
                            TabTipSender.getInstance().sendChatTip(context);
                        }
                        // Scheduling from inside the callback means the next request starts only
                        // after this one has answered.
                        scheduleNext();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is retried after the same interval.
                        scheduleNext();
                    }
                }) {
            @Override
            protected List<Message> parse(String body) {
                // Reads the body as a tree so that its two parts can be mapped separately. A
                // missing key gives null from json.get, and Gson maps a null element to null, so a
                // body without "messages" saves nothing.
                JsonObject json = GSON.fromJson(body, JsonObject.class);
                List<Message> messages = GSON.fromJson(json.get("messages"), new TypeToken<List<Message>>() {
                }.getType());
                if (messages != null) {
                    MessageDao messageDao = new MessageDao();
                    for (Message message : messages) {
                        // Overrides whatever the body held for these local states: incoming,
                        // unread and sent.
                        message.is_come = 1;
                        message.is_read = 0;
                        message.send_state = SendStatus.SENT;
                        // Saving happens inside parse, so every message is stored before the
                        // listener shows a notification for it.
                        messageDao.saveMessage(context, message);
                    }
                }
                // Saved after the messages, so the stamps sent by the next poll advance only once
                // this batch is stored.
                MessageGroupInfo sync = GSON.fromJson(json.get("sync"), MessageGroupInfo.class);
                if (sync != null) {
                    new MessageSyncSaver().saveSyncTimestamps(context, sync);
                }
                // Null when the body has no messages, which the listener checks for.
                return messages;
            }
        }.send(context);
    }
}
