/*
 * Checks how the model classes read and write JSON: UserSession from account replies,
 * TrackedContact and Trace from friend entries, and ChatMessage both on the wire to a peer and in
 * the local message table. Rejected input is checked through the message of the LocException each
 * parser throws. The chat tests first call logIn, because the sending side takes its own id,
 * nickname and portrait from the stored login: after logIn("7", "Me", ...) the wire shows from 7
 * and the name Me. The last test also round-trips stored content and writes to MessageDatabase on
 * the application instance.
 */
package com.obvetro.loc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvetro.loc.db.MessageDatabase;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.LocException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's and the IM peer's JSON as the models read it, and the error replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ModelJsonTest {

    /**
     * Returns the LocException message. fail throws an AssertionError, which this catch does not
     * take, so a reply that is wrongly accepted fails the test; the return after fail only
     * satisfies the compiler.
     */
    private static String accountError(String reply) {
        try {
            new UserSession().loadFromJson(reply);
            fail("accepted " + reply);
            return null;
        } catch (LocException e) {
            return e.getMessage();
        }
    }

    @Test
    public void accountReplyFillsTheSessionAndAnErrorReplyGivesTheServersReason() throws Exception {
        UserSession s = new UserSession();
        // The null head URL and the empty nickname exercise the fallbacks checked below.
        s.loadFromJson("{\"id\":\"42\",\"nickName\":\"\",\"phoneNumber\":\"13812345678\",\"headImgUrl\":null,"
                + "\"countryCode\":86,\"vipExpireDate\":\"2999-01-01\",\"createTime\":\"2024-03-05T02:07:09\"}");
        assertEquals("42", s.userId);
        assertEquals(86, s.countryCode);
        assertEquals("", s.headImgUrl); // JSON null is no "null" text
        assertEquals("13812345678", s.getDisplayName()); // empty nickname: the phone number
        assertTrue(s.createTime > 0);
        assertEquals("2999-01-01", s.getVipExpireDate());
        // createTime is on the 24-hour clock: 12:07 is ten hours after 02:07
        long early = s.createTime;
        s.loadFromJson("{\"id\":\"42\",\"createTime\":\"2024-03-05T12:07:09\"}");
        // Worked example: ten hours is 10 × 3,600,000 = 36,000,000 ms. Read on a 12-hour clock,
        // 12:07 would parse as 00:07 and come out two hours earlier instead.
        assertEquals(early + 36000000L, s.createTime);

        // an expired VIP date reads as none: the VIP gate then stays closed
        s.loadFromJson("{\"id\":\"42\",\"nickName\":\"Bo\",\"vipExpireDate\":\"2001-01-01\"}");
        assertEquals("", s.getVipExpireDate());
        // With a nickname set, it is used instead of the phone number, which this reply does not
        // carry anyway.
        assertEquals("Bo", s.getDisplayName());

        // a reply without an id is a failure with the server's words
        assertEquals("phone taken", accountError("{\"reason\":\"phone taken\",\"msg\":\"other\"}"));
        // Without a reason, msg is the message.
        assertEquals("try later", accountError("{\"msg\":\"try later\"}"));
        // An empty id counts as missing and gets a fixed message.
        assertEquals("no userId", accountError("{\"id\":\"\"}"));
        // A non-JSON body fails with a message starting "Bad data", not with a bare parse error.
        assertTrue(accountError("<html>502</html>").startsWith("Bad data"));
    }

    @Test
    public void friendEntryCarriesItsLatestTraceWithLongitudeFirst() throws Exception {
        // Trace times are set relative to now, so the recency checks do not depend on when the
        // test runs.
        long now = System.currentTimeMillis();
        TrackedContact c = new TrackedContact();
        c.parseJson(new JSONObject("{\"id\":10,\"relatedUserId\":7,\"phoneNumber\":\"13900000001\",\"nickName\":\"Ann\","
                + "\"memoName\":\"Mum\",\"headImgUrl\":null,\"createTime\":\"2024-03-05T02:07:09.123+0800\","
                + "\"userTrace\":{\"traceTime\":" + (now - 60000) + ",\"gis\":\"116.397 39.908\",\"locationDesc\":\"Square\","
                + "\"battery\":0.8,\"curSpeed\":3.5,\"networkDesc\":\"WIFI\"}}"));
        assertEquals(10L, c.id);
        assertEquals(7, c.relatedUserId);
        // The expected epoch value keeps the 123 ms fraction and honours the +0800 offset written
        // in the string.
        assertEquals(1709575629123L, c.createTime);
        TrackedContact noon = new TrackedContact();
        noon.parseJson(new JSONObject("{\"id\":11,\"relatedUserId\":8,\"createTime\":\"2024-03-05T12:07:09.123+0800\"}"));
        // The same instant ten hours later, 36,000,000 ms more, so the hour is again read on the
        // 24-hour clock.
        assertEquals(1709575629123L + 36000000L, noon.createTime);
        // The memo name is shown in place of the nickname when both are present.
        assertEquals("Mum", c.getDisplayName());
        // JSON null becomes an empty string, not the text "null".
        assertEquals("", c.getHeadImgUrl());
        Trace t = c.trace;
        // gis holds longitude first and then latitude, separated by a space.
        assertEquals(116.397, t.lon, 1e-9);
        assertEquals(39.908, t.lat, 1e-9);
        assertEquals("Square", t.locationDesc);
        assertEquals(0.8, t.battery, 1e-9);
        assertEquals(3.5, t.curSpeed, 1e-9);
        assertEquals(-1, t.todayMovingSteps); // missing: the map shows no steps
        assertEquals("WIFI", t.networkDesc);
        assertTrue(t.isRecent()); // one minute old: online

        Trace old = new Trace();
        old.fromJson(new JSONObject("{\"traceTime\":" + (now - 4 * 60000) + "}"));
        assertFalse(old.isRecent()); // more than three minutes: offline
        // A trace without gis leaves lat at -1.
        assertEquals(-1, old.lat, 0);

        TrackedContact noTrace = new TrackedContact();
        noTrace.parseJson(new JSONObject("{\"relatedUserId\":8,\"createTime\":\"2024-03-05T02:07:09.123+0800\"}"));
        // A missing userTrace gives a null trace, not an empty one.
        assertNull(noTrace.trace);

        // Each entry must throw a LocException with a message: one lacks relatedUserId, and the
        // other's gis has only one coordinate.
        String[] bad = {
                "{\"createTime\":\"2024-03-05T02:07:09.123+0800\"}", // no relatedUserId
                "{\"relatedUserId\":8,\"createTime\":\"2024-03-05T02:07:09.123+0800\",\"userTrace\":{\"gis\":\"116.397\"}}",
        };
        for (String json : bad) {
            try {
                new TrackedContact().parseJson(new JSONObject(json));
                fail("accepted " + json);
            } catch (LocException expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }

    /**
     * Stores a user id, a cached .account JSON and the loaded flag, standing for a logged-in user.
     * The values are concatenated unescaped, so they must not contain quotes.
     */
    private static void logIn(String id, String nick, String head) {
        AppPreferences.getInstance().putString("KEY_STR_USERID", id);
        FileUtil.writeStringToCacheFile("{\"id\":\"" + id + "\",\"nickName\":\"" + nick + "\",\"headImgUrl\":\"" + head + "\"}",
                ".account");
        AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
    }

    /** What the peer reads from the JSON this side sends. */
    private static ChatMessage sendAndReceive(int type, ChatMessage.MessageContent content, ChatMessage out) throws Exception {
        // Addresses the message to peer 9, named Bob; the sender fields come from the logged-in
        // user set by logIn.
        out.fillOutgoing(content, type, "http://h/bob.png", "9", "Bob");
        // toJson(false) is the form sent on the wire; from, to and cmd are checked there before
        // the peer parses it.
        JSONObject wire = new JSONObject(out.toJson(false));
        assertEquals(7, wire.getLong("from"));
        assertEquals(9, wire.getLong("to"));
        assertEquals(2, wire.getInt("cmd"));
        ChatMessage in = new ChatMessage();
        // The same JSON parsed as a received message: from becomes peerId, while createTime and
        // the type carry over unchanged.
        in.parseJson(wire);
        assertTrue(in.isIncoming);
        assertEquals("7", in.peerId); // the sender, seen from the peer
        assertEquals(out.createTime, in.createTime);
        assertEquals(type, in.msgType);
        return in;
    }

    @Test
    public void chatMessageSentIsReadBackByThePeerWithItsContent() throws Exception {
        logIn("7", "Me", "http://h/me.png");

        ChatMessage text = new ChatMessage();
        ChatMessage.MessageContent c = text.new MessageContent();
        c.text = "hi";
        assertEquals("hi", sendAndReceive(1, c, text).content.text);
        assertFalse(text.isIncoming);
        assertEquals("2", text.protocolVersion); // sending

        ChatMessage loc = new ChatMessage();
        c = loc.new MessageContent();
        c.longitude = 116.4;
        c.latitude = 39.9;
        c.locationDesc = "Home";
        // Type 34 carries its coordinates and description in the content's longitude, latitude and
        // locationDesc.
        ChatMessage.MessageContent got = sendAndReceive(34, c, loc).content;
        assertEquals(116.4, got.longitude, 1e-9);
        assertEquals(39.9, got.latitude, 1e-9);
        assertEquals("Home", got.locationDesc);

        // an SOS carries the sender's own name and portrait
        ChatMessage sos = new ChatMessage();
        c = sos.new MessageContent();
        c.text = "";
        c.locationDesc = "Bridge";
        // With type 32 the received copy names the sender, Me with its portrait from logIn, not
        // the addressee Bob.
        ChatMessage in = sendAndReceive(32, c, sos);
        assertEquals("Me", in.nickName);
        assertEquals("http://h/me.png", in.avatarUrl);
        assertEquals("Bridge", in.content.locationDesc);

        // a peer id that is no number can't be sent
        ChatMessage bad = new ChatMessage();
        // fillOutgoing accepts the id "bob"; only toJson rejects it, because it cannot be read as
        // a number.
        bad.fillOutgoing(bad.new MessageContent(), 1, "", "bob", "Bob");
        try {
            bad.toJson(false);
            fail();
        } catch (LocException expected) {
        }
    }

    @Test
    public void storedContentRestoresAndLongTextMovesToAFile() throws Exception {
        // A voice message's URL, length and local file name must survive serializeContent followed
        // by restore.
        ChatMessage voice = new ChatMessage();
        ChatMessage.MessageContent c = voice.new MessageContent();
        c.filePath = "http://h/files/voice/1.amr";
        c.audioLength = 8;
        c.fileName = "/sdcard/1.amr";
        voice.fillOutgoing(c, 2, "", "9", "Bob");
        ChatMessage back = new ChatMessage();
        back.restore(3, 2, true, "9", "Bob", "", voice.serializeContent(), 5L, "0");
        assertEquals("http://h/files/voice/1.amr", back.content.filePath);
        assertEquals(8, back.content.audioLength);
        assertEquals("/sdcard/1.amr", back.content.fileName);

        StringBuilder sb = new StringBuilder();
        // Builds 300 characters cycling a to z, longer than the 255 that the stored form may take.
        for (int i = 0; i < 300; i++) {
            sb.append((char) ('a' + i % 26));
        }
        ChatMessage longText = new ChatMessage();
        c = longText.new MessageContent();
        c.text = sb.toString();
        longText.fillOutgoing(c, 1, "", "9", "Bob");
        String stored = longText.serializeContent();
        // The stored form stays within 255 characters; restore must still bring back all 300
        // characters of text.
        assertTrue(stored.length() <= 255);
        assertTrue(new JSONObject(stored).has("2")); // the text went to a file
        back = new ChatMessage();
        back.restore(4, 1, false, "9", "Bob", "", stored, 6L, "3");
        assertEquals(sb.toString(), back.content.text);

        // the message table keeps each message's direction and send state
        logIn("7", "Me", "");
        // Opened on the application instance; closed once both messages are read back, before the
        // assertions.
        MessageDatabase db = new MessageDatabase(MyApplication.getInstance()).open();
        ChatMessage sent = new ChatMessage();
        c = sent.new MessageContent();
        c.text = "";
        c.locationDesc = "Bridge";
        sent.fillOutgoing(c, 32, "", "9", "Bob");
        ChatMessage received = new ChatMessage();
        received.parseJson(new JSONObject("{\"msgType\":32,\"content\":\"\",\"from\":9,\"createTime\":7,"
                + "\"extras\":{\"nickName\":\"Bob\",\"locationDesc\":\"Park\"}}"));
        // Set after parsing, so the stored value 0 can be told apart from the sending side's 2.
        received.protocolVersion = "0";
        db.saveMessage(sent);
        db.saveMessage(received);
        // After saveMessage, each message's localId finds its row again.
        ChatMessage sentBack = db.getMessage(String.valueOf(sent.localId));
        ChatMessage receivedBack = db.getMessage(String.valueOf(received.localId));
        db.close();
        assertFalse(sentBack.isIncoming);
        assertEquals("2", sentBack.protocolVersion);
        assertEquals("Bridge", sentBack.content.locationDesc);
        assertTrue(receivedBack.isIncoming);
        assertEquals("0", receivedBack.protocolVersion);
        assertEquals("Park", receivedBack.content.locationDesc);
    }
}
