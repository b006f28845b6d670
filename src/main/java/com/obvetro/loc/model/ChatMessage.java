/*
 * Holds one chat message and converts it between three forms: the wire JSON sent or received
 * (toJson, parseJson), the public fields, and a compact storage string (serializeContent,
 * parseContent). msgType decides which MessageContent fields each conversion reads or writes.
 * Outgoing messages are filled by fillOutgoing, incoming ones by parseJson, and stored ones by
 * restore, which hands the stored string to parseContent. When a storage string would exceed 255
 * characters, the body is written to a file and the string keeps only that file's path. toJson
 * also needs the logged-in account from LocateApi to fill the from/to ids.
 */
package com.obvetro.loc.model;

import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * localId is assigned only in restore; none of the conversions below read or write it.
	 */
	public int localId, msgType, sendStatus;
	/**
	 * peerId is the other party's id kept as a string; toJson feeds it to Long.valueOf, so it must
	 * hold only digits there.
	 */
	public String protocolVersion, peerId, nickName, avatarUrl;
	/**
	 * Epoch milliseconds: fillOutgoing stamps the current time, and parseJson and restore copy it
	 * from their input.
	 */
	public long createTime;
	public long sequenceNo = 0;
	/**
	 * Every filling method overwrites this default: toJson and restore with their argument,
	 * fillOutgoing with false, and parseJson with true.
	 */
	public boolean isIncoming = true;
	public MessageContent content;
	
	/**
	 * One holder for every message kind; per msgType only some fields matter: 1 uses text, 2
	 * filePath and audioLength, 3 filePath and size, 5 filePath, coordinates, size and
	 * locationDesc, 32 text and locationDesc, and 34 to 36 coordinates and locationDesc. As an
	 * inner class it needs an enclosing ChatMessage to be created.
	 */
	public final class MessageContent implements Serializable{
		public String text;
		public String filePath;
		public String locationDesc;
		public double latitude;
		public double longitude;
		public int audioLength;
		public int width;
		public int height;
		public String fileName;
	}
	/**
	 * Builds the wire JSON: a per-type "content" value, an optional "extras" object, and fixed
	 * "status" 1 and "cmd" 2. The argument also overwrites the isIncoming field.
	 */
	public final String toJson(boolean isIncoming) throws LocException {
		try {
			this.isIncoming = isIncoming;
			ArrayList<String> list = new ArrayList<String>();
			// The account supplies the user's own id for from/to and, on outgoing type 32, the
			// user's own avatar and nickname.
			UserSession account = LocateApi.getInstance().loadAccount(list);
			JSONObject jsonMessage = new JSONObject();
			String content = "";
			// For type 32, incoming messages echo the stored peer avatar and nickname, while
			// outgoing ones put the account's own in the extras.
			if (msgType == 32) {
				if (isIncoming) {
					JSONObject extras = new JSONObject();
					extras.put("headImgUrl", avatarUrl);
					extras.put("locationDesc", this.content.locationDesc);
					extras.put("nickName", nickName);
					content = this.content.text;
					jsonMessage.put("extras", extras);
				}
				else {
					JSONObject extras = new JSONObject();
					extras.put("headImgUrl", account.headImgUrl);
					extras.put("locationDesc", this.content.locationDesc);
					extras.put("nickName", account.nickName);
					content = this.content.text;
					jsonMessage.put("extras", extras);
				}
			}
			else if (msgType == 1) {
				content = this.content.text;
			}
			else if (msgType == 2) {
				// Voice (type 2) sends the file path as content and the length in extras; the
				// other media types follow the same path-as-content pattern.
				JSONObject extras = new JSONObject();
				extras.put("audioLength", this.content.audioLength);
				jsonMessage.put("extras", extras);
				content = this.content.filePath;
			}
			else if (msgType == 3) {
				JSONObject extras = new JSONObject();
				extras.put("width", this.content.width);
				extras.put("height", this.content.height);
				jsonMessage.put("extras", extras);
				content = this.content.filePath;
			}
			else if (msgType == 5) {
				JSONObject extras = new JSONObject();
				extras.put("lon", this.content.longitude);
				extras.put("lat", this.content.latitude);
				extras.put("width", this.content.width);
				extras.put("height", this.content.height);
				extras.put("desc", this.content.locationDesc);
				jsonMessage.put("extras", extras);
				content = this.content.filePath;
			}
			else if (msgType == 34) {
				JSONObject extras = new JSONObject();
				// Coordinates travel as one string, longitude then latitude with a single space:
				// longitude 116.4 and latitude 39.9 give "116.4 39.9", which parseJson splits back
				// on that space.
				extras.put("gis", this.content.longitude + " " + this.content.latitude);
				extras.put("locationDesc", this.content.locationDesc);
				jsonMessage.put("extras", extras);
				content = this.content.text;
			}
			else if (msgType == 35) {
				JSONObject extras = new JSONObject();
				extras.put("gis", this.content.longitude + " " + this.content.latitude);
				extras.put("locationDesc", this.content.locationDesc);
				jsonMessage.put("extras", extras);
				content = this.content.text;
			}
			else if (msgType == 36) {
				JSONObject extras = new JSONObject();
				extras.put("gis", this.content.longitude + " " + this.content.latitude);
				extras.put("locationDesc", this.content.locationDesc);
				jsonMessage.put("extras", extras);
				content = this.content.text;
			}
			// A msgType matching no branch still produces a message, with content "" and no
			// extras.
			jsonMessage.put("content", content);
			jsonMessage.put("status", 1);
			jsonMessage.put("msgType", msgType);
			// The direction decides which side is the peer: incoming goes peer to self, outgoing
			// goes self to peer.
			if (isIncoming) {
				jsonMessage.put("from", Long.valueOf(peerId));
				jsonMessage.put("to", Long.valueOf(account.userId));
			}
			else {
				jsonMessage.put("from", Long.valueOf(account.userId));
				jsonMessage.put("to", Long.valueOf(peerId));
			}
			jsonMessage.put("cmd", 2);
			jsonMessage.put("createTime", createTime);
			return jsonMessage.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocException(LocateApi.getInstance().getErrorMessage(e, null));		
		}
	}
	
	/**
	 * Prepares a message for sending; it never touches localId, sendStatus or sequenceNo. The
	 * passed MessageContent is stored as is, not copied.
	 */
	public final  void fillOutgoing(MessageContent content, int msgType, String avatarUrl, String peerId, String nickName) throws LocException {
		try {
			this.content	= content;
			this.msgType	= msgType;
			this.peerId		= peerId;										// 要发送到哪，或从哪里收
			this.nickName	= nickName;										// 要保存的对方名字
			this.avatarUrl	= avatarUrl;									// 要保存的对方的头像
			this.isIncoming	= false;
			this.createTime = System.currentTimeMillis();
			// Outgoing messages are always tagged with protocol version "2".
			this.protocolVersion = "2";
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocException(LocateApi.getInstance().getErrorMessage(e, null));		
		}
	}
	
	/**
	 * Fills this message from received wire JSON and always marks it incoming. A fresh
	 * MessageContent replaces the old one, so fields the type does not carry stay at their
	 * defaults.
	 */
	public final void parseJson(JSONObject jsonMessage) throws LocException {
		try {
			// A missing msgType reads as 0, which matches no branch, leaving content empty; only
			// peerId and createTime are still set.
			msgType = jsonMessage.optInt("msgType");
			content = new MessageContent();
			this.isIncoming	= true;										// 接收
			if (msgType == 32) {
				JSONObject extras = jsonMessage.optJSONObject("extras");
				if (extras != null) {
					avatarUrl = StringUtils.getJsonString(extras, "headImgUrl");
					nickName = StringUtils.getJsonString(extras, "nickName");
					content.locationDesc = StringUtils.getJsonString(extras, "locationDesc");
				}
				content.text = StringUtils.getJsonString(jsonMessage, "content");
			}
			else if (msgType == 1) {
				content.text = StringUtils.getJsonString(jsonMessage, "content");
			}
			else if (msgType == 2) {
				JSONObject extras = jsonMessage.optJSONObject("extras");
				if (extras != null) {
					content.audioLength = extras.optInt("audioLength");
				}
				content.filePath = StringUtils.getJsonString(jsonMessage, "content");
			}
			else if (msgType == 5) {
				JSONObject extras = jsonMessage.optJSONObject("extras");
				if (extras != null) {
					// optDouble gives NaN for a missing "lat" or "lon", unlike the 320 and 480
					// defaults used for width and height. Without an extras object, all five
					// fields keep their zero or null defaults.
					content.latitude		= extras.optDouble("lat");
					content.longitude		= extras.optDouble("lon");
					content.width			= extras.optInt("width", 320);
					content.height			= extras.optInt("height", 480);
					content.locationDesc	= extras.optString("desc");
				}
				content.filePath = StringUtils.getJsonString(jsonMessage, "content");
			}
			else if (msgType == 3) {
				JSONObject extras = jsonMessage.optJSONObject("extras");
				if (extras != null) {
					content.width = extras.optInt("width", 320);
					content.height = extras.optInt("height", 480);
				}
				content.filePath = StringUtils.getJsonString(jsonMessage, "content");
			}
			else if (msgType == 34 || msgType == 35 || msgType == 36) {
				JSONObject extras = jsonMessage.optJSONObject("extras");
				if (extras != null) {
					String[] gis = extras.optString("gis").split(" ");
					try {
						// Coordinates are taken only when the split yields exactly two parts. A
						// bad number is logged and swallowed, so locationDesc is still read and
						// the coordinates keep their earlier values.
						if (gis.length == 2) {
							content.longitude = Double.valueOf(gis[0]);
							content.latitude = Double.valueOf(gis[1]);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					content.locationDesc = extras.optString("locationDesc"); 	
				}
			}
			// Because the message is incoming, "from" is the sender, which is the peer.
			peerId = StringUtils.getJsonString(jsonMessage, "from");
			createTime = jsonMessage.optLong("createTime");
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocException(LocateApi.getInstance().getErrorMessage(e, null));		
		}	
	}
	
	/**
	 * Rebuilds a stored message from saved column values; content must be a string produced by
	 * serializeContent for the same msgType.
	 */
	public final void restore(int localId, int msgType, boolean isIncoming, String peerId, String nickName, String avatarUrl, String content, long createTime, String protocolVersion) throws LocException {
		try {
			this.localId = localId;
			this.msgType = msgType;
			this.isIncoming = isIncoming;
			this.peerId = peerId;
			this.nickName = nickName;
			this.avatarUrl = avatarUrl;
			this.createTime = createTime;
			this.protocolVersion = protocolVersion;
			// The columns are assigned first because parseContent branches on msgType.
			parseContent(content);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LocException(LocateApi.getInstance().getErrorMessage(e, null));		
		}
	}
	
	/**
	 * Decodes the storage string: key "1" holds the body inline, and key "2" holds a path to a
	 * file that serializeContent wrote. Non-JSON text throws JSONException; an unknown msgType, or
	 * an object with neither key, leaves content empty.
	 */
	public final void parseContent(String text) throws JSONException {
		content = new MessageContent();
		if (msgType == 1) {
			JSONObject jo = new JSONObject(text);
			// For text messages key "1" is the plain text itself, not a nested object as in the
			// other types.
			if (jo.has("1")) {
				content.text = StringUtils.getJsonString(jo, "1");
			}
			else if (jo.has("2")) {
				File f = new File((StringUtils.getJsonString(jo, "2")));
				// The file holds the text as a serialized String object, so the cast depends on
				// serializeContent having written exactly that.
				content.text = (String) FileUtil.readObjectFromFile(f);
			}
		}
		else if (msgType == 3) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				content.filePath 	= StringUtils.getJsonString(jo, "1");
				// Missing sizes fall back to 320 by 480 dp converted to pixels for the current
				// screen.
				content.width		= jo.optInt("2", ScreenUtil.dpToPx(320.0F));
				content.height		= jo.optInt("3", ScreenUtil.dpToPx(480.0F));
				content.fileName	= StringUtils.getJsonString(jo, "4");
			}
			else if (jo.has("2")) {
				File f = new File((StringUtils.getJsonString(jo, "2")));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.filePath 	= StringUtils.getJsonString(jo, "1");
				content.width		= jo.optInt("2", ScreenUtil.dpToPx(320.0F));
				content.height		= jo.optInt("3", ScreenUtil.dpToPx(480.0F));
				content.fileName	= StringUtils.getJsonString(jo, "4");
			}
		}
		else if (msgType == 2) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.filePath 	= StringUtils.getJsonString(jo, "1");
					// optString returns "" for a missing length, and Integer.parseInt then throws
					// NumberFormatException rather than JSONException; restore catches it and
					// turns it into a LocException.
					content.audioLength	= Integer.parseInt(jo.optString("2"));
					content.fileName	= StringUtils.getJsonString(jo, "3");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				// The file holds the JSON text of the inner object, so it is parsed once more
				// before reading the numbered keys.
				jo = new JSONObject(s);
				content.filePath 	= StringUtils.getJsonString(jo, "1");
				content.audioLength	= Integer.parseInt(jo.optString("2"));
				content.fileName	= StringUtils.getJsonString(jo, "3");
			}
		}
		else if (msgType == 5) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.filePath = jo.optString("1");
					content.locationDesc = jo.optString("2");
					content.longitude = jo.optDouble("3");
					content.latitude = jo.optDouble("4");
					content.width = jo.optInt("5", ScreenUtil.dpToPx(320.0F));
					content.height = jo.optInt("6", ScreenUtil.dpToPx(480.0F));
					content.fileName = StringUtils.getJsonString(jo, "7");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.filePath = jo.optString("1");
				content.locationDesc = jo.optString("2");
				content.longitude = jo.optDouble("3");
				content.latitude = jo.optDouble("4");
				content.width = jo.optInt("5", ScreenUtil.dpToPx(320.0F));
				content.height = jo.optInt("6", ScreenUtil.dpToPx(480.0F));
				content.fileName = StringUtils.getJsonString(jo, "7");
			}
		}
		else if (msgType == 32) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.text = jo.optString("1");
					content.locationDesc = jo.optString("2");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.text = jo.optString("1");
				content.locationDesc = jo.optString("2");
			}
		}
		else if (msgType == 34) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.locationDesc = jo.optString("1");
					content.longitude = jo.optDouble("2");
					content.latitude = jo.optDouble("3");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.locationDesc = jo.optString("1");
				content.longitude = jo.optDouble("2");
				content.latitude = jo.optDouble("3");
			}
		}
		else if (msgType == 35) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.locationDesc = jo.optString("1");
					content.longitude = jo.optDouble("2");
					content.latitude = jo.optDouble("3");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.locationDesc = jo.optString("1");
				content.longitude = jo.optDouble("2");
				content.latitude = jo.optDouble("3");
			}
		}
		else if (msgType == 36) {
			JSONObject jo = new JSONObject(text);
			if (jo.has("1")) {
				jo = jo.optJSONObject("1");
				if (jo != null) {
					content.locationDesc = jo.optString("1");
					content.longitude = jo.optDouble("2");
					content.latitude = jo.optDouble("3");
				}
			}
			else if (jo.has("2")) {
				File f = new File(jo.optString("2"));
				String s = (String) FileUtil.readObjectFromFile(f);
				jo = new JSONObject(s);
				content.locationDesc = jo.optString("1");
				content.longitude = jo.optDouble("2");
				content.latitude = jo.optDouble("3");
			}
		}
	}
	
	/**
	 * Encodes content into the short string that restore later decodes; keys are positional digits
	 * rather than names. An unknown msgType returns "".
	 */
	public final String serializeContent() {
		String s = null;
		try {
			s = "";
			if (msgType == 1) {
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", content.text);
				s = contentJson.toString();
				// The limit counts the whole JSON string: a 250-character text gives {"1":"…"} of
				// 258 characters, so it is moved to a file.
				if (s != null && s.length() > 255) {
					// The file name is the current time in milliseconds plus a random suffix, so two
					// writes in the same millisecond get distinct names.
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					// If the write fails, the inline form is kept even though it is longer than
					// 255 characters.
					if (FileUtil.writeObjectToFile(content.text, output)) {
						contentJson.remove("1");
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 3) {
				JSONObject json = new JSONObject();
				json.put("1", content.filePath);
				json.put("2", content.width);
				json.put("3", content.height);
				json.put("4", content.fileName);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					// For the non-text types the file gets the inner object's JSON text, and the
					// replacement string keeps only key "2" with the path.
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 2) {
				JSONObject json = new JSONObject();
				json.put("1", content.filePath);
				json.put("2", content.audioLength);
				json.put("3", content.fileName);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 5) {
				JSONObject json = new JSONObject();
				json.put("1", content.filePath);
				json.put("2", content.locationDesc);
				json.put("3", content.longitude);
				json.put("4", content.latitude);
				json.put("5", content.width);
				json.put("6", content.height);
				json.put("7", content.fileName);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 32) {
				JSONObject json = new JSONObject();
				json.put("1", content.text);
				json.put("2", content.locationDesc);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 34) {
				JSONObject json = new JSONObject();
				json.put("1", content.locationDesc);
				json.put("2", content.longitude);
				json.put("3", content.latitude);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 35) {
				JSONObject json = new JSONObject();
				json.put("1", content.locationDesc);
				json.put("2", content.longitude);
				json.put("3", content.latitude);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
			else if (msgType == 36) {
				JSONObject json = new JSONObject();
				json.put("1", content.locationDesc);
				json.put("2", content.longitude);
				json.put("3", content.latitude);
				JSONObject contentJson = new JSONObject();
				contentJson.put("1", json);
				s = contentJson.toString();
				if (s != null && s.length() > 255) {
					File output = FileUtil.getFilesDirFile("body", newBodyFileName(), "", false);
					if (FileUtil.writeObjectToFile(json.toString(), output)) {
						contentJson = new JSONObject();
						contentJson.put("2", output.getAbsolutePath());
						s = contentJson.toString();
					}
				}
			}
		}
		catch (JSONException e) {
			// A JSONException is logged and the method returns what s held at that point, which is
			// "" unless a form had already been built.
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Used by every spill branch above, so each body written to the "body" directory gets its own
	 * file.
	 */
	private static String newBodyFileName() {
		return System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
	}
}
