/*
 * Holds the instant-messaging connection for the signed-in account, sends chat messages through
 * its binder, and plays a tick or vibrates when a message arrives. onStartCommand replaces or
 * stops the HeartBeatClient when the login state or user id no longer matches it. sendMessage
 * stores each new message and sends it when connected; otherwise it replaces the client and queues
 * the message. The connected broadcast, caught by the receiver registered in onCreate, makes the
 * handler flush that queue back through the binder, and the queue is only touched inside blocks
 * synchronized on the literal "SYN_IM_MSG".
 */
package com.obvetro.loc.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.TaskRunner;
import com.obvetro.loc.util.im.HeartBeatClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMService extends Service {
    private ImBinder binder = new ImBinder();
    /**
     * 即时通讯客户端
     */
    private HeartBeatClient connection;
    private ImReceiver receiver;
    /**
     * Holds messages that found the client disconnected. Both places that use it lock on
     * "SYN_IM_MSG", and identical string literals are one interned object, so they share a single
     * monitor.
     */
    private ArrayList<ChatMessage> pendingMessages = new ArrayList<>();
    private PendingHandler handler;
	private ExecutorService executor;
    /**
     * Created in onCreate and released in onDestroy; it is played for new messages only in normal
     * ringer mode.
     */
    private MediaPlayer tickPlayer;
    /**
     * Fetched on the first new message that arrives while haptic feedback is on; the vibrate
     * branch checks the same setting, so it is set whenever it is used.
     */
    private Vibrator vibrator = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.logError("im", "IMService--onCreate");
        tickPlayer = MediaPlayer.create(this, R.raw.tick);
        tickPlayer.setVolume(1f, 1f);
        connection = new HeartBeatClient(false);
        receiver = new ImReceiver();
        // Created on the thread that runs onCreate, which is the main thread, so queue flushes run
        // there.
        handler = new PendingHandler(this);
        executor = Executors.newSingleThreadExecutor();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HeartBeatClient.ACTION_IM_CONNECTED);
        intentFilter.addAction(HeartBeatClient.ACTION_RECEIVE_NEW_MSG);
        // Registered on the application context, which is also the context onDestroy uses to
        // unregister it.
        getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Example: a client online as 17 while the session belongs to user 42 is disconnected and
        // replaced; an empty onlineId, or one that matches, leaves the client as it is.
        final String onlineId = connection.getUserId();
        UserSession session = LocateApi.getInstance().loadAccount(new ArrayList<>());
        // Counting as logged in needs both a stored session and the KEY_BOL_LOGINED flag;
        // otherwise the else branch disconnects.
        boolean isLogined =
                session != null && AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED");
        if (isLogined) {
            String userId = session.userId;
            AppLogger.logError("im", "IMService--onStartCommand--onlineId:" + onlineId + ",userId:" + userId + "," + connection + "," + Thread.currentThread().getName() + "," + Process.myPid());
            if (!TextUtils.isEmpty(onlineId) && !onlineId.equals(userId)) {
				// disconnect runs off the calling thread, and the replacement client is then
				// created back on the main thread through TaskRunner.
				new Thread() {
					@Override
					public void run() {
						connection.disconnect();
						AppLogger.logError("im", "IMService--onStartCommand--disConnect");
						TaskRunner.prepare();
						TaskRunner.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								connection = new HeartBeatClient(true);
							}
						});
					}
				}.start();
            }
        } else {
			// When logged out, the client is disconnected and its userId set to -1 on a background
			// thread, so the log after start() may run before that finishes.
			new Thread() {
				@Override
				public void run() {
					AppLogger.logError("im", "IMService--onStartCommand--onlineId:" + onlineId + ",stop," + connection + "," + Thread.currentThread().getName() + "," + Process.myPid());
					connection.disconnect();
					connection.userId = "-1";
					AppLogger.logError("im", "onlineId:-1," + connection + "," + Thread.currentThread().getName() + "," + Process.myPid());
					AppLogger.logError("im", "IMService--onStartCommand--onlineId:" + connection.getUserId() + ",stop ok," + connection + "," + Thread.currentThread().getName() + "," + Process.myPid());
				}
			}.start();
            AppLogger.logError("im", "IMService--onStartCommand--onlineId:" + connection.getUserId() + ",stop ok," + connection + "," + Thread.currentThread().getName() + "," + Process.myPid());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.logError("im", "IMService--onDestroy");
        // Shuts the client down first, then unregisters the receiver and drops any queued flush
        // (what 0), so neither reaches the destroyed service.
        connection.shutdown();
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        if (handler != null) {
            handler.removeMessages(0);
        }
		if (executor != null) executor.shutdown();
        tickPlayer.release();
    }



    public final class ImBinder extends Binder {
        /**
         * The handler holds this same lock while flushing; Java monitors are reentrant, so the
         * flush calling back into this method doesn't block itself.
         */
        public final void sendMessage(ChatMessage message) {
            synchronized ("SYN_IM_MSG") {
                MessageDatabase db = new MessageDatabase(MyApplication.getInstance());
                db.open();
                // The message is stored before sending, so it stays in the database even when it
                // is only queued. A queued message flushed later has its row (localId) already.
                if (message.localId == 0)
                    db.saveMessage(message);
                db.close();
                // Types 35 and 36 are also broadcast under ACTION_SEND_MSG, with the message in
                // EXTRA_SERIAL_MSG.
                if (message.msgType == 35 || message.msgType == 36) {
                    Intent intent = new Intent("ACTION_SEND_MSG");
                    intent.putExtra("EXTRA_SERIAL_MSG", message);
					sendBroadcast(intent);
                }
				if (connection.connected) {
					connection.sendMessage(message);
				} else {
					// While disconnected, the old client is shut down and a new one is built; its
					// connected broadcast later makes the handler resend the queue. The JSON is
					// only for the log, so a toJson failure still queues the message.
					connection.shutdown();
					AppLogger.logError("im", "IMService--sendMessage--disConnect");
					connection = new HeartBeatClient(true);
					String msgStr = null;
					try {
						msgStr = message.toJson(false);
					} catch (LocException e) {
						e.printStackTrace();
					}
					AppLogger.logError("im", "IMService--sendMessage--cached msg:" + msgStr);
					pendingMessages.add(message);
				}
            }
        }
    }

    final class ImReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if (action.equals(HeartBeatClient.ACTION_IM_CONNECTED)) {
                AppLogger.logError("im", "IMService--onReceive--ACTION_IM_CONNECTED");
                handler.sendEmptyMessage(0);
            } else if (action.equals(HeartBeatClient.ACTION_RECEIVE_NEW_MSG)) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int mode = audio.getRingerMode();
                // Haptic feedback counts as on when the setting is missing, since the default
                // passed is 1.
                boolean shakeOn = (Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1);
                if (shakeOn) {
                    if (vibrator == null) {
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    }
                }
                switch (mode) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        try {
                            // Errors from the player are swallowed, so a failed tick never stops
                            // the receiver.
                            tickPlayer.start();
                        } catch (Exception err) {
                        }
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        //ignored
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (shakeOn) {
                            // Waits 200 ms, vibrates 200 ms, pauses 300 ms, then vibrates 300 ms;
                            // repeat -1 plays the pattern once.
                            long[] pattern = {200, 200, 300, 300};
                            vibrator.vibrate(pattern, -1);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Static and holding only a weak reference, so a queued message doesn't keep a destroyed
     * service alive; if the service is gone, the message is dropped.
     */
    static final class PendingHandler extends Handler {
        private WeakReference<IMService> serviceRef;
        public PendingHandler(IMService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final IMService service  = serviceRef.get();
            if (service == null) {
                return;
            }
            int what = msg.what;
            switch (what) {
                case 0:
                    synchronized ("SYN_IM_MSG") {
                        // Sent messages are collected and removed after the loop, because removing
                        // inside the index loop would skip entries. Only the messages queued before
                        // the flush are sent: one that fails again is queued again by sendMessage,
                        // and removing its first entry leaves it queued once.
                        ArrayList<ChatMessage> removeMessages = new ArrayList<>();
                        int pendingCount = service.pendingMessages.size();
                        for (int i = 0; i < pendingCount; i++) {
                            ChatMessage pendingMessage = service.pendingMessages.get(i);
                            service.binder.sendMessage(pendingMessage);
                            removeMessages.add(pendingMessage);
                        }
                        for (int i = 0; i < removeMessages.size(); i++) {
                            service.pendingMessages.remove(removeMessages.get(i));
                        }
                    }
                    break;
            }
        }
    }
}
