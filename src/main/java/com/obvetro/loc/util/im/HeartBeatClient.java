/*
 * Keeps a line-based TCP connection to the instant-messaging server with Netty, logs the current
 * account in, and dispatches server replies as app broadcasts and database writes. The constructor
 * starts connect on a background thread, which builds a pipeline and calls login; login blocks
 * until the socket is open, then sends the login line. Each received line is posted to
 * MessageHandler on the constructing thread's Looper, which hands it to the single-thread executor
 * as a MessageProcessor, so replies are handled one at a time in arrival order. Outgoing messages
 * go through sendMessage into pendingMessages, which MessageHandler polls for 60-second timeouts
 * and MessageProcessor clears on acknowledgment.
 */
package com.obvetro.loc.util.im;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obvetro.loc.R;
import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.CrashHandler;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.TaskRunner;
import com.obvetro.loc.widget.ToastUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.HashedWheelTimer;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every write to the channel ends in CRLF because the pipeline frames incoming data by line
 * endings, and the server is expected to read lines the same way.
 */
public class HeartBeatClient {

	/**
	 * A single thread, so MessageProcessor tasks and the shutdown task run one after another,
	 * never concurrently.
	 */
	private ExecutorService executor;
	/**
	 * Null until login's connect completes; sendMessage treats null as "not connected" and reports
	 * failure.
	 */
	protected Channel channel;

	private NioEventLoopGroup eventLoopGroup;
	/**
	 * Cache of friends keyed by the decimal string of relatedUserId; it is only built while null,
	 * so it is filled once on the first received message and not reloaded afterwards.
	 */
	private HashMap<String, TrackedContact> contactsById;
	/**
	 * Set from the stored account when a connect succeeds; sent back to the server in every cmd 6
	 * feedback line.
	 */
	public String userId;

	/**
	 * One shared instance placed in every pipeline that getHandlers builds, right after the
	 * IdleStateHandler.
	 */
	private final HeartbeatHandler heartBeatHandler = new HeartbeatHandler();

	private Bootstrap bootstrap;

	/**
	 * Passed to the ReconnectHandler created in connect.
	 */
	protected final HashedWheelTimer timer = new HashedWheelTimer();

	private ReconnectHandler pipelineFactory;

	private MessageHandler handler;

	/**
	 * Guarded by the "SYN_IM_MSG" lock; each entry's sequenceNo holds the time it was written,
	 * which the timeout scan measures against.
	 */
	private List<ChatMessage> pendingMessages = new ArrayList<ChatMessage>();

	/**
	 * Action and extra-key strings are the upper-cased class name plus a suffix, so senders and
	 * receivers must use these constants rather than literals.
	 */
	public static final String ACTION_SEND_FAIL = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_SEND_FAIL";
	public static final String SEND_FAIL_IMSG = HeartBeatClient.class.getName()
			.toUpperCase(Locale.ENGLISH) + ".SEND_FAIL_IMSG";

	public static final String ACTION_SEND_SUC = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_SEND_SUC";
	public static final String SEND_SUC_IMSG = HeartBeatClient.class.getName()
			.toUpperCase(Locale.ENGLISH) + ".SEND_SUC_IMSG";

	public static final String ACTION_RECEIVE_NEW_MSG = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_RECEIVE_NEW_MSG";
	public static final String RNM_IMESSAGE = HeartBeatClient.class.getName()
			.toUpperCase(Locale.ENGLISH) + ".RNM_IMESSAGE";

	public static final String ACTION_SEND_MSG = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_SEND_MSG";
	public static final String ACTION_FORCE_DOWNLINE = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".ACTION_FORCE_DOWNLINE";
	/**
	 * Built from the class name without upper-casing, so its case differs from the other actions.
	 */
	public static final String ACTION_NEW_ALARM = HeartBeatClient.class
			.getName() + ".ACTION_NEW_ALARM";
	public static final String SEND_MSG_IMESSAGE = HeartBeatClient.class
			.getName().toUpperCase(Locale.ENGLISH) + ".SEND_MSG_IMESSAGE";
	/**
	 * Built without upper-casing and without a dot before the suffix.
	 */
	public static final String ACTION_IM_CONNECTED = HeartBeatClient.class
			.getName() + "ACTION_IM_CONNECTED";

	/**
	 * Set true when the server sends cmd 4 and false when a connect attempt fails.
	 */
	public boolean connected = false;

	/**
	 * Runs when bootstrap.connect finishes. On success it reloads the stored account to fill
	 * userId; on failure it fires channelInactive down the failed channel's pipeline, whose first
	 * handler is the ReconnectHandler.
	 */
	private ChannelFutureListener connectListener = new ChannelFutureListener() {
		@Override
		public final void operationComplete(ChannelFuture future) throws Exception {
			AppLogger.logError("im", "HeartBeatsClient--operationComplete:" + future.isSuccess());
			if (future.isSuccess()) {
				List<String> messages = new ArrayList<String>();
				UserSession account = LocateApi.getInstance().loadAccount(messages);
				userId = account.userId;
				AppLogger.logError("im", "HeartBeatsClient--operationComplete--userId:" + userId + ","+ Thread.currentThread().getName() + ","+ android.os.Process.myPid());
			} else {
				connected = false;
				future.channel().pipeline().fireChannelInactive();
			}
		}
	};


	/**
	 * Returns "" instead of null before the first successful connect.
	 */
	public final String getUserId() {
		AppLogger.logError("im", "onlineId:" + userId + ","+ this + ","+ Thread.currentThread().getName() + ","+ android.os.Process.myPid());
		return userId == null ? "" : userId;
	}

	/**
	 * Returns at once: the group is shut down on the executor thread, which waits there for it to
	 * finish. Removing pending MONITER_MSGS stops the timeout polling loop.
	 */
	public final void shutdown() {
		executor.execute(new Thread() {
			@Override
			public final void run() {
				try {
					if (eventLoopGroup != null)
					eventLoopGroup.shutdownGracefully().sync();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		MessageHandler messageHandler = handler;
		if (messageHandler != null)
			messageHandler.removeMessages(2);
	}

	/**
	 * Unlike shutdown, this blocks the calling thread until the event loop group has fully
	 * terminated.
	 */
	public final void disconnect() {
		NioEventLoopGroup eventLoopGroup = this.eventLoopGroup;
		if (eventLoopGroup != null) {
			eventLoopGroup.shutdownGracefully();
			AppLogger.logError("im", "disConnect2--isShutdown: "
					+ eventLoopGroup.isShutdown() + ",isTerminated: "
					+ eventLoopGroup.isTerminated() + ",isShuttingDown: "
					+ eventLoopGroup.isShuttingDown());
		}
		MessageHandler messageHandler = handler;
		if (messageHandler != null)
			messageHandler.removeMessages(2);
		// Polls once a second; the loop ends only when the group reports both shut down and
		// terminated, so the caller may sleep several seconds.
		if (this.eventLoopGroup != null) {
			while (!this.eventLoopGroup.isTerminated() || !this.eventLoopGroup.isShutdown()) {
				SystemClock.sleep(1000L);
				AppLogger.logError("im", "disConnect2--isShutdown--while: "
						+ this.eventLoopGroup.isShutdown() + ",isTerminated: "
						+ this.eventLoopGroup.isTerminated()
						+ ",isShuttingDown: "
						+ this.eventLoopGroup.isShuttingDown());
			}
			AppLogger.logError("im", "disConnect2--isShutdown--after while: "
					+ this.eventLoopGroup.isShutdown() + ",isTerminated: "
					+ this.eventLoopGroup.isTerminated() + ",isShuttingDown: "
					+ this.eventLoopGroup.isShuttingDown());
		}
	}

	/**
	 * When flag is true the timeout monitor loop is started right away; it keeps rescheduling
	 * itself only while pendingMessages is non-empty.
	 */
	public HeartBeatClient(boolean flag) {
		// Handler without an explicit Looper, so it binds to the Looper of the thread running this
		// constructor, and all its messages are handled there.
		handler = new MessageHandler(this, (byte) 0);
		executor = Executors.newSingleThreadExecutor();
		AppLogger.logError("im", "HeatBeatClient construct");
		// connect ends in a blocking sync on the socket, so it runs on its own thread; any failure
		// is only printed and does not reach the caller.
		new Thread(){
			@Override
			public final void run() {
				try {
					AppLogger.logError("im", "HeatBeatClient before init");
					// "host:port" of the IM server (the locate.im setting); login splits it
					connect(System.getProperty("locate.im"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		if (flag) {
			handler.removeMessages(2);
			handler.sendEmptyMessage(2);
		}

	}

	/**
	 * Builds a fresh event loop group and bootstrap on every call, so a new connect replaces the
	 * fields that shutdown and disconnect act on.
	 */
	public final void connect(final String host) throws Exception {
		AppLogger.logError("im", "HeartBeatsClient--initAlarm--connect");
		eventLoopGroup = new NioEventLoopGroup();
		bootstrap = new Bootstrap();
		bootstrap.group(eventLoopGroup).channel(NioSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO));
		// The pipeline layout is supplied through the ReconnectHandler so that it can be rebuilt
		// for each new channel.
		pipelineFactory = new ReconnectHandler(this, this.timer, host) {
			@Override
			public final ChannelHandler[] getHandlers() {
				// Order matters: inbound bytes are split into lines, decoded to String and then
				// handed to the last handler, while outbound Strings pass through StringEncoder.
				// The IdleStateHandler raises a writer-idle event after 20 seconds without writes,
				// which reaches the heartbeat handler placed after it.
				return new ChannelHandler[] { this,
						new IdleStateHandler(0, 20, 0, TimeUnit.SECONDS),
						HeartBeatClient.this.heartBeatHandler,
						new LineBasedFrameDecoder(Integer.MAX_VALUE),
						new StringDecoder(),
						new StringEncoder(),
						new ChannelInboundHandlerAdapter() {

							private StringBuffer buffer;

							// Runs on a Netty I/O thread; it does no work itself and only forwards
							// each line to MessageHandler, which moves processing off the event
							// loop.
							@Override
							public final void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
								String str = null;
				                try {
									if (buffer == null)
				                    buffer = new StringBuffer();
									str = (String) msg;
									AppLogger.logError("im","HeartBeatsClient--channelRead message:" + str);
									Message message = handler.obtainMessage();
									message.what = MessageHandler.MSG_ARRIVED;
									message.obj = str;
									handler.sendMessage(message);
				                } catch (Exception e) {
				                    e.printStackTrace();
				                } finally {
									ReferenceCountUtil.release(msg);
				                }
							}
						}

				};
			}
		};
		// The port argument is only used in the failure log; the port actually dialed is parsed
		// from host.
		login(8200, host, this.pipelineFactory);
	}

	/**
	 * Does nothing when no stored account exists, so no channel is opened and channel stays as it
	 * was.
	 */
	public final void login(int port, String host, final ReconnectHandler reconnectHandler) throws Exception {
		List<String> messages = new ArrayList<String>();
		UserSession account = LocateApi.getInstance().loadAccount(messages);
		if (account != null) {
			String id = account.userId;
			AppLogger.logError(AppLogger.im,"onlineId:" + id + "," + this + ","
					+ Thread.currentThread().getName() + ","
					+ android.os.Process.myPid());
			try {
			    ChannelFuture f;
				// Installing the initializer and starting the connect are done under one lock so
				// two logins cannot swap each other's handlers on the shared bootstrap.
				synchronized (bootstrap) {
					bootstrap.handler(new ChannelInitializer<Channel>() {
						@Override
						public final void initChannel(Channel channel)
								throws Exception {
							channel.pipeline().addLast(reconnectHandler.getHandlers());
						}
					});
					// The text after the last colon is the port: "h:9000" gives host "h" and port
					// 9000. A value with no colon makes substring throw, which is caught below and
					// rethrown.
					int colon = host.lastIndexOf(':');
					f = bootstrap.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
					f.addListener(this.connectListener);
				}
				// Blocks until the connect attempt completes; a failed connect throws here and
				// goes to the catch.
				channel = f.sync().channel();

				Date date = new Date();
				// The client id ends with a day-hour-minute-second-millisecond stamp, so each
				// login sends a different client id.
				String simpleDateFormat = DateUtil.getDateFormat("ddHHmmssSSS").format(date);
				Object[] clientId = new Object[4];
				clientId[0] = id;
				clientId[1] = id;
				clientId[2] = ScreenUtil.getDeviceId();
				clientId[3] = simpleDateFormat;
				// userId is inserted without quotes, so it must be numeric for the line to be
				// valid JSON; for id 42 the line starts
				// {"cmd":1,"userId":42,"clientId":"ANDROID_42_.
				String loginJson = String.format(
				        "{\"cmd\":1,\"userId\":%s,\"clientId\":\"ANDROID_%s_%s_%s\"}",
				        clientId);
				AppLogger.logError("im", "login: " + loginJson);
				channel.writeAndFlush(loginJson + "\r\n");
			} catch (Throwable e) {
				// An unresolvable host is logged as just the exception name; anything else logs
				// the full report, and the caller always gets a wrapped exception.
				String report = CrashHandler.getInstance().buildReport(e);
				if (report.contains("UnresolvedAddressException")) {
					report = "UnresolvedAddressException";
				}
				AppLogger.logError("im", "connect fail: "
								+ report
								+ ",host:" + host + ",port:" + port);
				throw new Exception("connects to  fails", e);
			}
		}
	}

	/**
	 * Runs on the constructing thread's Looper and serves three jobs: announcing a failed send,
	 * polling pendingMessages for timeouts, and passing each received line to the executor.
	 */
	static final class MessageHandler extends Handler {

		public static final int MSG_ARRIVED = 1;
		public static final int MONITER_MSGS = 2;
		public static final int MSG_SEND_FAIL = 5;
		/**
		 * Weak, so a pending message does not keep a discarded client alive; once it is gone,
		 * messages are ignored.
		 */
		private WeakReference<HeartBeatClient> clientRef;

		MessageHandler(HeartBeatClient client, byte b) {
			this(client);
		}

		private MessageHandler(HeartBeatClient client) {
			clientRef = new WeakReference<HeartBeatClient>(client);
		}

		@Override
		public final void handleMessage(Message message) {
			super.handleMessage(message);
			// The same interned literal is locked in sendMessage and MessageProcessor, so the
			// timeout scan, the ack removal and additions to pendingMessages exclude each other.
			synchronized ("SYN_IM_MSG") {
				HeartBeatClient client = clientRef.get();
				if (client != null) {
					Intent intent = null;
	                switch (message.what) {
	                // Sent by the timeout scan; broadcasts the failed message inside this app's
	                // package and shows the send-failed toast.
	                case MSG_SEND_FAIL:
	                	intent = new Intent(ACTION_SEND_FAIL);
	                	ChatMessage obj = (ChatMessage) message.obj;
	                	intent.putExtra(SEND_FAIL_IMSG, obj);
	                	intent.setPackage(MyApplication.getInstance().getPackageName());
	                	MyApplication myApp = MyApplication.getInstance();
						myApp.sendBroadcast(intent);
						ToastUtil.showToast(MyApplication.getInstance().getString(R.string.customtoast_sendfail));
		                break;
		                
	                // Re-posts itself every 100 ms while anything is pending, so the loop stops by
	                // itself once the list is empty and restarts when sendMessage adds one.
	                case MONITER_MSGS:
	                	client.handler.removeMessages(MONITER_MSGS);
	                	if (client.pendingMessages.size() > 0) {
							client.handler.sendEmptyMessageDelayed(MONITER_MSGS, 100L);
						}
	                	List<Integer> overTimeMsg = new ArrayList<Integer>();
	                	for (int i = 0; i < client.pendingMessages.size(); i++) {
	            			ChatMessage msg = client.pendingMessages.get(i);
	            			long sequenceNo = msg.sequenceNo;
							// A message written at t=1000 is reported as failed once the scan runs
							// after t=61000, because 61001 - 1000 = 60001 exceeds 60000.
							if (System.currentTimeMillis() - sequenceNo > 60000L) {
		            			Message message2 = client.handler.obtainMessage();
		            			message2.what = MSG_SEND_FAIL;
		            			message2.obj = msg;
		            			client.handler.sendMessage(message2);
		            			AppLogger.logError("im","HeartBeatsClient--handleMessage MONITER_MSG_NOT_ARRIVE MSG_SEND_FAIL,moniterMSGs:"
	    								+ client.pendingMessages.toString());
		            			overTimeMsg.add(i);
							}
	            		}
	                	// remove from the highest index down so earlier removals don't shift later ones
	                	for (int i = overTimeMsg.size() - 1; i >= 0; i--) {
	    					int intValue = overTimeMsg.get(i);
							client.pendingMessages.remove(intValue);
	    				}
		                break;
					// Casts obj to String, which holds because only channelRead posts this code.
					case MSG_ARRIVED:
						Object receivedMessage;
						try {
							receivedMessage = message.obj;
							// Queuing on the single-thread executor keeps database and network
							// work off the Looper thread while preserving arrival order.
							client.executor.execute(client.new MessageProcessor((String) receivedMessage, (byte) 0));
	                    }
	                    catch (Exception exception) {
	                        exception.printStackTrace();
	                    }
		                break;

	                default:
		                break;
	                }
	                return;
				}
			}

		}

	}

	/**
	 * Run as a Runnable on the executor, not started as its own thread. It parses one server line
	 * and switches on its "cmd": 5 acknowledges a send, 4 marks connected, 3 and 2 deliver
	 * messages, 7 forces the user offline.
	 */
	final class MessageProcessor extends Thread {

		private String message;

		MessageProcessor(String s, byte b) {
			this(s);
		}

		private MessageProcessor(String s) {
			message = s;
		}

		@Override
		public final void run() {

			try {
				AppLogger.logError("im", "ThreadHandleMessage--MSG_ARRIVED message:" + message);
				// A line that is not valid JSON throws here and is dropped by the catch at the
				// end.
				JSONObject obj = new JSONObject(message);
				int cmd = obj.optInt("cmd");
				// Reuses the value 5 of MSG_SEND_FAIL as the server's acknowledgment command.
				if (cmd == MessageHandler.MSG_SEND_FAIL) {
					synchronized ("SYN_IM_MSG") {
					for (int i = 0; i < pendingMessages.size(); i++) {
						ChatMessage originalMessage = pendingMessages.get(i);
						if (cmd == MessageHandler.MSG_SEND_FAIL) {
							long createTime = originalMessage.createTime;
							long resCreateTime = obj.optLong("createTime");
							// The reply matches a pending message when its createTime equals that
							// message's createTime exactly; a reply with no createTime reads as 0.
							if (resCreateTime - createTime == 0L) {
								// Removing at i is safe only because the loop breaks right after;
								// this and the timeout scan are the only ways entries leave
								// pendingMessages.
								pendingMessages.remove(i);
								
                                // 发送成功
                                if (originalMessage.msgType == 32) {
                                	// Only messages of type 32 get a success toast, posted to the
                                	// UI thread because this code runs on the executor.
                                	TaskRunner.getInstance();
                                	Runnable tostRunnable = new Runnable() {
    									@Override
    									public final void run() {
    		                               ToastUtil.showToast(MyApplication.getInstance().getString(R.string.customtoast_sendsuc));
    									}
    								};
                                	TaskRunner.runOnUiThread(tostRunnable);
                                }
                                // The in-memory copy and the stored row both get state "3", so the
                                // broadcast and the database agree.
                                originalMessage.protocolVersion = "3";
                                
                                MessageDatabase messageDB = new MessageDatabase(MyApplication.getInstance());
                                messageDB.open();
                                
                                String COL_ID = "id";
                                String COL_PROTOCOL_VERSION = "state";
                                String TABLE_NAME = "messages";
                                
                                String localId = String.valueOf(originalMessage.localId);
                                ContentValues values = new ContentValues();
                                values.put(COL_PROTOCOL_VERSION, "3");
                                String whereClause = String.format("%s=?", COL_ID);
                                String[] whereArgs = {localId};
                                // Updates the row whose id equals the message's localId; if no row
                                // matches, nothing changes and no error is raised.
                                messageDB.db.update(TABLE_NAME, values, whereClause, whereArgs);
								
                                messageDB.close();
								
								// 发送广播
								Intent sendSucIntent = new Intent(ACTION_SEND_SUC);
								sendSucIntent.putExtra(SEND_SUC_IMSG, originalMessage);
								sendSucIntent.setPackage(MyApplication.getInstance().getPackageName());
								MyApplication.getInstance().sendBroadcast(sendSucIntent);
								
								// Stops at the first match, so duplicate createTime values
								// acknowledge only one pending message per reply.
								break;
							}
						}

					}
					}
				} 
				
				else if (cmd == 4) {
					// The connected broadcast has no package set, unlike the other broadcasts.
					connected = true;
					Intent intent = new Intent(ACTION_IM_CONNECTED);
					MyApplication.getInstance().sendBroadcast(intent);
					
				} else if (cmd == 3 || cmd == 2) {
					// Both commands run the same enrichment: 3 does it for each entry of the
					// "offline" array and 2 for the line itself. Afterwards both send the cmd 6
					// feedback.
					if (cmd == 3) {
						// A missing or non-array "offline" field skips delivery but still sends
						// the feedback.
						JSONArray offlineMsgs = obj.optJSONArray("offline");
						if (offlineMsgs != null) {
							for (int i = 0; i < offlineMsgs.length(); i++) {
								JSONObject msgJson = offlineMsgs.optJSONObject(i);
								int msgType = msgJson.optInt("msgType");
								ChatMessage receivedMessage;
								// Type 32 entries are broadcast as alarms and also stored and
								// broadcast as ordinary messages below.
								if (msgType == 32) {
									Intent newAlarm = new Intent(ACTION_NEW_ALARM);
									newAlarm.putExtra("EXTRA_STR_MSG", msgJson.toString());
									newAlarm.setPackage(MyApplication.getInstance().getPackageName());
									MyApplication.getInstance().sendBroadcast(newAlarm);
								}		
								// A parse failure is only printed; the partly filled message is
								// still saved and broadcast.
								ChatMessage cm = new ChatMessage();
				                cm.protocolVersion = "0";
				                try {
					                cm.parseJson(msgJson);
				                } catch (LocException e) {
					                e.printStackTrace();
				                }

								receivedMessage = cm;												
								// Built from the friend list on first need; the key is the decimal
								// string of relatedUserId so it matches peerId.
								if (contactsById == null) {
                                    List<String> fbs = new ArrayList<String>();
                                    fbs.clear();
                                    List<TrackedContact> friendBeans = LocateApi.getInstance().loadFriends(fbs);
                                    contactsById = new HashMap<String,TrackedContact>();
                                    for (int k = 0; k < friendBeans.size(); k++) {
                                        TrackedContact friendBean = friendBeans.get(k);
                                        String relatedUserId = String.valueOf(friendBean.relatedUserId);
                                        contactsById.put(relatedUserId, friendBean);
                                    }
								}
								TrackedContact friendBean = contactsById.get(receivedMessage.peerId);
								String nickName = "";
								String headImgUrl = "";			
								// Display name precedence is memo name, then nickname, then phone
								// number.
								if (friendBean != null) {
									if (!TextUtils.isEmpty(friendBean.memoName)) {
										nickName = friendBean.memoName;
									} else if (!TextUtils.isEmpty(friendBean.nickName)) {
										nickName = friendBean.nickName;
									} else {
										nickName = friendBean.phoneNumber;
									}
								    headImgUrl = friendBean.getHeadImgUrl();
								} else {
									// For a peer not in the friend list, profile info is fetched
									// and stored, and if storing succeeds the name and avatar of
									// the newest stored message from that user take over.
									List<String> messages = new ArrayList<String>();
									UserSession friend = LocateApi.getInstance().loadFriendInfo(messages, receivedMessage.peerId);
									if (friend != null) {
										nickName = friend.getDisplayName();
										headImgUrl = friend.headImgUrl;
										MessageDatabase messageDB = new MessageDatabase(MyApplication.getInstance());
										messageDB.open();
	                                    boolean saveHeadInfo = messageDB.saveHeadInfo(String.valueOf(friend.userId), nickName, headImgUrl);
	                                    if (saveHeadInfo){
	                                        ChatMessage msg = messageDB.getLastMessage(String.valueOf(friend.userId));
	                                        if (msg != null) {
	                                        	nickName = msg.nickName;
	                                        	headImgUrl = msg.avatarUrl;
	                                        }
	                                    }
	                                    messageDB.close();
									}
								}								
								// Null values become "" so the saved and broadcast message never
								// carries null name or avatar.
								if (TextUtils.isEmpty(nickName)) {
									nickName = "";
								}
								if (TextUtils.isEmpty(headImgUrl)) {
									headImgUrl = "";
								}
								receivedMessage.nickName = nickName;
			                    receivedMessage.avatarUrl = headImgUrl;
								
								// save
			                    MyApplication myApp = MyApplication.getInstance();
			                    // Each message opens and closes its own database connection.
			                    MessageDatabase messageDB = new MessageDatabase(myApp);
			                    messageDB.open();
			                    messageDB.saveMessage(receivedMessage);
			                    messageDB.close();
			                    // 发Receive广播
			                    Intent receiveNewIntent = new Intent(ACTION_RECEIVE_NEW_MSG);
			                    receiveNewIntent.putExtra(RNM_IMESSAGE, receivedMessage);
			                    receiveNewIntent.setPackage(MyApplication.getInstance().getPackageName());
			                    MyApplication.getInstance().sendBroadcast(receiveNewIntent);
			                    
			                    // Types 35 and 36 clear the friends-loaded flag and tell the map
			                    // screen, which forces a friend reload there; the cache in
			                    // contactsById is not cleared.
			                    if (msgType == 35 || msgType == 36) {
			                        AppPreferences.getInstance().putBoolean("KEY_BOL_FRIEND_LOADED", false);
									Intent shouldUpdateIntent = new Intent(MapActivity.ACTION_FRIEND_LOADED);
									MyApplication.getInstance().sendBroadcast(shouldUpdateIntent);
								}
											
							}


						}
							
					} else if  (cmd == 2) {
						// Same handling as one offline entry, except the alarm extra carries the
						// raw line instead of the re-serialized entry.
						int msgType = obj.optInt("msgType");
						ChatMessage receivedMessage;
						if (msgType == 32) {
							Intent newAlarm = new Intent(ACTION_NEW_ALARM);
							newAlarm.putExtra("EXTRA_STR_MSG", message);
							newAlarm.setPackage(MyApplication.getInstance().getPackageName());
							MyApplication.getInstance().sendBroadcast(newAlarm);
						}		
						ChatMessage cm = new ChatMessage();
		                cm.protocolVersion = "0";
		                try {
			                cm.parseJson(new JSONObject(message));
		                } catch (LocException e) {
			                e.printStackTrace();
		                }

						receivedMessage = cm;							
						if (contactsById == null) {
                            List<String> fbs = new ArrayList<String>();
                            fbs.clear();
                            List<TrackedContact> friendBeans = LocateApi.getInstance().loadFriends(fbs);
                            contactsById = new HashMap<String,TrackedContact>();
                            for (int k = 0; k < friendBeans.size(); k++) {
                                TrackedContact friendBean = friendBeans.get(k);
                                String relatedUserId = String.valueOf(friendBean.relatedUserId);
                                contactsById.put(relatedUserId, friendBean);
                            }
						}
						TrackedContact friendBean = contactsById.get(receivedMessage.peerId);
						String nickName = "";
						String headImgUrl = "";			
						if (friendBean != null) {
							if (!TextUtils.isEmpty(friendBean.memoName)) {
								nickName = friendBean.memoName;
							} else if (!TextUtils.isEmpty(friendBean.nickName)) {
								nickName = friendBean.nickName;
							} else {
								nickName = friendBean.phoneNumber;
							}
						    headImgUrl = friendBean.getHeadImgUrl();
						} else {
							List<String> messages = new ArrayList<String>();
							UserSession friend = LocateApi.getInstance().loadFriendInfo(messages, receivedMessage.peerId);
							if (friend != null) {
								nickName = friend.getDisplayName();
								headImgUrl = friend.headImgUrl;
								MessageDatabase messageDB = new MessageDatabase(MyApplication.getInstance());
								messageDB.open();
                                boolean saveHeadInfo = messageDB.saveHeadInfo(String.valueOf(friend.userId), nickName, headImgUrl);
                                if (saveHeadInfo){
                                    ChatMessage msg = messageDB.getLastMessage(String.valueOf(friend.userId));
                                    if (msg != null) {
                                    	nickName = msg.nickName;
                                    	headImgUrl = msg.avatarUrl;
                                    }
                                }
                                messageDB.close();
							}
						}								
						if (TextUtils.isEmpty(nickName)) {
							nickName = "";
						}
						if (TextUtils.isEmpty(headImgUrl)) {
							headImgUrl = "";
						}
						receivedMessage.nickName = nickName;
	                    receivedMessage.avatarUrl = headImgUrl;
						
						// save
	                    MyApplication myApp = MyApplication.getInstance();
	                    MessageDatabase messageDB = new MessageDatabase(myApp);
	                    messageDB.open();
	                    messageDB.saveMessage(receivedMessage);
	                    messageDB.close();
	                    // 发Receive广播
	                    Intent receiveNewIntent = new Intent(ACTION_RECEIVE_NEW_MSG);
	                    receiveNewIntent.putExtra(RNM_IMESSAGE, receivedMessage);
	                    receiveNewIntent.setPackage(MyApplication.getInstance().getPackageName());
	                    MyApplication.getInstance().sendBroadcast(receiveNewIntent);
	                    
	                    if (msgType == 35 || msgType == 36) {
	                        AppPreferences.getInstance().putBoolean("KEY_BOL_FRIEND_LOADED", false);
							Intent shouldUpdateIntent = new Intent(MapActivity.ACTION_FRIEND_LOADED);
							MyApplication.getInstance().sendBroadcast(shouldUpdateIntent);
						}
										
							
					}
					
					// Sent after every cmd 2 or 3 line, even when delivery failed to parse.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("userId", userId);
						jsonObject.put("cmd", 6);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					String requestStr = jsonObject.toString();
					AppLogger.logError("im", "sendFeedback: ".concat(String.valueOf(requestStr)));
					// channel is assumed set here, which holds once login has completed, since
					// lines only arrive on a connected channel.
					channel.writeAndFlush(requestStr+"\r\n");
					
				} else if (cmd == 7){
                    // Broadcast without a package restriction; receivers decide what forced
                    // offline means.
                    Intent forceDownLine = new Intent(ACTION_FORCE_DOWNLINE);
                    MyApplication.getInstance().sendBroadcast(forceDownLine);
				}				

			} catch (JSONException e3) {
				e3.printStackTrace();
			}

		}
	}

	/**
	 * Announces the message, writes it as a JSON line and registers it for acknowledgment; success
	 * only means the write was queued without an exception, not that the server got it.
	 */
	public final void sendMessage(ChatMessage message) {
		boolean isSent = false;
		// ACTION_SEND_MSG is broadcast before any send attempt, so listeners see it even when the
		// send fails right after.
		Intent sendIntent = new Intent(ACTION_SEND_MSG);
        sendIntent.putExtra(SEND_MSG_IMESSAGE, message);
        sendIntent.setPackage(MyApplication.getInstance().getPackageName());
        MyApplication.getInstance().sendBroadcast(sendIntent);
		if (channel != null) {
			try {				
				String messageAsJson = message.toJson(false);
				
				AppLogger.logError("im", "HeartBeatsClient--sendMessage: "
								+ messageAsJson);
				channel.writeAndFlush(messageAsJson+"\r\n");
				isSent = true;
				long l = System.currentTimeMillis();
				// sequenceNo is overwritten with the send time and is what the 60-second timeout
				// scan measures.
				message.sequenceNo = l;
				synchronized ("SYN_IM_MSG") {
					pendingMessages.add(message);
				}
				// Removing then sending keeps just one monitor message queued and starts a scan
				// right away.
				handler.removeMessages(MessageHandler.MONITER_MSGS);
				handler.sendEmptyMessage(MessageHandler.MONITER_MSGS);		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no channel or an exception during write, failure is reported at once, without
		// waiting for the timeout.
		if (!isSent) {
            sendIntent = new Intent(ACTION_SEND_FAIL);
            sendIntent.putExtra(SEND_FAIL_IMSG, message);
            MyApplication myApp = MyApplication.getInstance();
            sendIntent.setPackage(myApp.getPackageName());
            myApp.sendBroadcast(sendIntent);
            ToastUtil.showToast(myApp.getString(R.string.customtoast_sendfail));
		}
	}
}
