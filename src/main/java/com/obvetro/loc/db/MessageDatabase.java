/*
 * Stores chat messages, staged friend nick and head changes, country area codes and daily step
 * counts in one SQLite database, whose helper creates all four tables on first use. Callers must
 * call open() before any other method, because every query goes through db and only open() assigns
 * it. Most message reads are limited to the account returned by LocateApi.loadAccount through
 * selfId, and give an empty result, 0 or null when no account is loaded. Nick and head changes are
 * staged in updateHead by saveHeadInfo and later copied into messages by applyHeadInfo. The step
 * methods all lock on the same string literal.
 */
package com.obvetro.loc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvetro.loc.model.ChatMessage;
import com.obvetro.loc.model.TrackedContact;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.DateUtil;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.step.TodayStepData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MessageDatabase
{
    private final Context context;
    /**
     * Null until open() runs, and every query method uses it without a check. close() does not
     * clear it.
     */
    public SQLiteDatabase db;
    private DatabaseHelper helper;
    /**
     * Lets open() and close() run their work once per pair, and expirePendingMessages reads it to
     * decide whether to close.
     */
    private boolean opened;

    public MessageDatabase(Context context1)
    {
        opened = false;
        context = context1;
        helper = new DatabaseHelper(context);
    }

    public MessageDatabase open()
        throws SQLException
    {
        if (!opened)
        {
            // getWritableDatabase creates scanner.db and runs DatabaseHelper.onCreate the first
            // time it is called.
            db = helper.getWritableDatabase();
            opened = true;
        }
        return this;
    }

    public void close()
    {
        if (opened)
        {
            helper.close();
            opened = false;
        }
    }

    /**
     * Returns the areacode column, index 2 of the projection, as an int for the first matching
     * country row. The fuzzy query runs only when the exact lookup gave -1. The result is -1 when
     * neither lookup finds a row.
     */
    public int getAreaCode(String country)
    {
        int i = -1;
        try
        {
            Cursor cursor = db.query("countrycode", new String[] {
                "country", "timezone", "areacode"
            }, "country=?", new String[] {
                country
            }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    i = cursor.getInt(2);
                try
                {
                    cursor.close();
                }
                catch (Exception exception)
                {
                }
            }
        }
        catch (Exception exception)
        {
            // A failed exact query is treated like no match, so the fuzzy lookup still runs.
            i = -1;
        }
        if (i == -1)
        {
            // No exact match: fall back to a substring match in either direction
            try
            {
                // Example: the argument "South Korea" matches a stored "Korea" through the second
                // clause, and the argument "Korea" matches a stored "South Korea" through the
                // first. When several rows match, the first row the query returns wins.
                Cursor cursor1 = db.query("countrycode", new String[] {
                    "country", "timezone", "areacode"
                }, "country like '%'||?||'%' OR ? like '%'||country||'%'", new String[] {
                    country, country
                }, null, null, null);
                if (cursor1 != null)
                {
                    if (cursor1.moveToFirst())
                        i = cursor1.getInt(2);
                    cursor1.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Builds one entry per friend of the current account, with the newest conversation first. The
     * SQL text is assembled with String.format, so userId is written into the statement instead of
     * being bound.
     */
    public List<ChatMessage> getConversations()
    {
        List<ChatMessage> list;
        ArrayList<String> arraylist;
        list = new ArrayList<ChatMessage>();
        arraylist = new ArrayList<String>();
        // arraylist is passed in but not read afterwards. Only the returned session is used.
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            // Latest message per friend, with the number of unread messages (state 0) of that friend
            String s = String.format("select %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, %s.%s, B.%s, B.%s from %s INNER JOIN (select id ,%s ,max(%s) as %s, sum(case when %s=%s then 1 else 0 end) as %s from %s where %s=%s group by %s) B on %s.id=B.id GROUP BY B.%s ORDER BY B.%s DESC", new Object[] {
                "messages", "friendId", "messages", "body", "messages", "subject", "messages", "headUrl", "messages", "friendNick", 
                "messages", "state", "messages", "id", "time", "state", "messages", "friendId", 
                "time", "time", "state", "0", "state", "messages", "selfId", 
                usersession.userId, "friendId", "messages", "friendId", "time"
            });
            // In SQLite a bare column next to max() takes its value from the row that holds the
            // maximum. So B.id is each friend's newest message, and the join fetches that row's
            // body, subject, head and nick.
            Cursor cursor = db.rawQuery(s, new String[0]);
            if (cursor != null)
            {
                while (cursor.moveToNext()) 
                {
                    String s1 = cursor.getString(0);
                    String s2 = cursor.getString(1);
                    int i = cursor.getInt(2);
                    String s3 = cursor.getString(3);
                    String s4 = cursor.getString(4);
                    String s5 = cursor.getString(5);
                    int j = cursor.getInt(6);
                    // Column 7 is B.time, the friend's newest time. Column 8 is B.state, which the
                    // subquery redefines as the unread count, not a message state.
                    long l = cursor.getLong(7);
                    int k = cursor.getInt(8);
                    try
                    {
                        ChatMessage chatmessage = new ChatMessage();
                        try
                        {
                            // sendStatus receives the unread count. protocolVersion receives the
                            // stored state column, which matches saveMessage writing
                            // protocolVersion into state.
                            chatmessage.peerId = s1;
                            chatmessage.msgType = i;
                            chatmessage.avatarUrl = s3;
                            chatmessage.nickName = s4;
                            chatmessage.protocolVersion = s5;
                            chatmessage.localId = j;
                            chatmessage.createTime = l;
                            chatmessage.sendStatus = k;
                            chatmessage.parseContent(s2);
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                            // Any failure while filling or parsing becomes a LocException that is
                            // caught below. One bad row is logged and skipped, and the rest of the
                            // list is still built.
                            throw new LocException(LocateApi.getInstance().getErrorMessage(exception, null));
                        }
                        list.add(chatmessage);
                    }
                    catch (LocException locexception)
                    {
                        locexception.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Counts state 0 messages for the current account across all friends, using the cursor's row
     * count instead of COUNT(*). Returns 0 when there is no session.
     */
    public int getUnreadCount()
    {
        ArrayList<String> arraylist;
        int i;
        i = 0;
        arraylist = new ArrayList<String>();
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            Cursor cursor = db.rawQuery(String.format(" select * from %s where %s=%s and %s=%s", new Object[] {
                "messages", "selfId", usersession.userId, "state", "0"
            }), new String[0]);
            if (cursor != null)
            {
                i = cursor.getCount();
                cursor.close();
            }
        }
        return i;
    }

    /**
     * Returns at most the 11 newest messages with this friend that are older than time, oldest first,
     * because of "time ASC". This is an empty list when there is no session or no matching row.
     */
    public List<ChatMessage> getMessagesBefore(String friendId, long time)
    {
        List<ChatMessage> list;
        ArrayList<String> arraylist;
        list = new ArrayList<ChatMessage>();
        arraylist = new ArrayList<String>();
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            // restore() takes the values by position, so this projection order decides which
            // column feeds which argument.
            String as[] = new String[8];
            as[0] = "id";
            as[1] = "subject";
            as[2] = "isReceive";
            as[3] = "friendNick";
            as[4] = "headUrl";
            as[5] = "body";
            as[6] = "time";
            as[7] = "state";
            Cursor cursor = db.query("messages", as, "friendId=? and time< ? and selfId=? ", new String[] {
                String.valueOf(friendId), String.valueOf(time), String.valueOf(usersession.userId)
            }, null, null, "time ASC");
            if (cursor != null)
            {
                int i = cursor.getCount();
                int j;
                String s1;
                int k;
                String s2;
                String s3;
                String s4;
                long l1;
                // Only the newest rows are read, starting 11 rows before the end
                if (i > 10)
                    j = i - 11;
                else
                    j = 0;
                // Example: 15 matching rows give j = 4, so positions 4 to 14, eleven rows, are
                // read. 7 rows give j = 0 and all seven are read. On an empty cursor
                // moveToPosition fails and nothing is added.
                if (cursor.moveToPosition(j))
                {
                    do
                    {
                        k = cursor.getInt(0);
                        int i1 = cursor.getInt(1);
                        int j1 = cursor.getInt(2);
                        s1 = cursor.getString(3);
                        s2 = cursor.getString(4);
                        s3 = cursor.getString(5);
                        l1 = cursor.getLong(6);
                        s4 = cursor.getString(7);
                        try
                        {
                            ChatMessage chatmessage = new ChatMessage();
                            // isReceive becomes a boolean by comparing it with 1. friendId comes
                            // from the argument, because the query already filters on it.
                            chatmessage.restore(k, i1, j1 == 1, friendId, s1, s2, s3, l1, s4);
                            list.add(chatmessage);
                        }
                        catch (LocException locexception)
                        {
                            locexception.printStackTrace();
                        }
                        if (!cursor.moveToNext())
                            break;
                    } while (true);
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Uses the same 11-row window as getMessagesBefore, but counts only rows whose subject is 2.
     * Other subjects never take a place in the window.
     */
    public List<ChatMessage> getMessagesBeforeSubject(String friendId, long time)
    {
        List<ChatMessage> list;
        ArrayList<String> arraylist;
        list = new ArrayList<ChatMessage>();
        arraylist = new ArrayList<String>();
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            String as[] = new String[8];
            as[0] = "id";
            as[1] = "subject";
            as[2] = "isReceive";
            as[3] = "friendNick";
            as[4] = "headUrl";
            as[5] = "body";
            as[6] = "time";
            as[7] = "state";
            Cursor cursor = db.query("messages", as, "friendId=? and time< ? and selfId=? and subject=2", new String[] {
                String.valueOf(friendId), String.valueOf(time), String.valueOf(usersession.userId)
            }, null, null, "time ASC");
            if (cursor != null)
            {
                int i = cursor.getCount();
                int j;
                String s1;
                int k;
                String s2;
                String s3;
                String s4;
                long l1;
                // Only the newest rows are read, starting 11 rows before the end
                if (i > 10)
                    j = i - 11;
                else
                    j = 0;
                if (cursor.moveToPosition(j))
                {
                    do
                    {
                        k = cursor.getInt(0);
                        int i1 = cursor.getInt(1);
                        int j1 = cursor.getInt(2);
                        s1 = cursor.getString(3);
                        s2 = cursor.getString(4);
                        s3 = cursor.getString(5);
                        l1 = cursor.getLong(6);
                        s4 = cursor.getString(7);
                        try
                        {
                            ChatMessage chatmessage = new ChatMessage();
                            chatmessage.restore(k, i1, j1 == 1, friendId, s1, s2, s3, l1, s4);
                            list.add(chatmessage);
                        }
                        catch (LocException locexception)
                        {
                            locexception.printStackTrace();
                        }
                        if (!cursor.moveToNext())
                            break;
                    } while (true);
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Looks up one message by row id within the current account. Returns null when there is no
     * session or no such row. If restore throws, the exception is logged and the partly filled
     * object is still returned, because it was assigned before restore ran.
     */
    public synchronized ChatMessage getMessage(String localId)
    {
        ChatMessage chatmessage;
        ArrayList<String> arraylist;
        chatmessage = null;
        arraylist = new ArrayList<String>();
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            String as[] = new String[9];
            as[0] = "id";
            as[1] = "subject";
            as[2] = "friendId";
            as[3] = "friendNick";
            as[4] = "headUrl";
            as[5] = "isReceive";
            as[6] = "body";
            as[7] = "time";
            as[8] = "state";
            Cursor cursor = db.query("messages", as, "id=? and selfId=? ", new String[] {
                localId, String.valueOf(usersession.userId)
            }, null, null, null);
            if (cursor != null)
                if (cursor.moveToFirst())
                {
                    int i = cursor.getInt(0);
                    int j = cursor.getInt(1);
                    String s1 = cursor.getString(2);
                    String s2 = cursor.getString(3);
                    String s3 = cursor.getString(4);
                    int k = cursor.getInt(5);
                    String s4 = cursor.getString(6);
                    long l = cursor.getLong(7);
                    String s5 = cursor.getString(8);
                    try
                    {
                        chatmessage = new ChatMessage();
                        chatmessage.restore(i, j, k == 1, s1, s2, s3, s4, l, s5);
                    }
                    catch (LocException locexception)
                    {
                        locexception.printStackTrace();
                    }
                }
            if (cursor != null)
                cursor.close();
        }
        return chatmessage;
    }

    /**
     * Sets state to 4 on every row whose state is 2, for all accounts and friends, and reports
     * whether any row changed. It opens the database itself. Because open() leaves opened true, it
     * always closes before returning, so a caller that opened earlier must call open() again to
     * keep using db.
     */
    public synchronized boolean expirePendingMessages()
    {
        boolean flag;
        open();
        flag = true;
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("state", "4");
        if (db.update("messages", contentvalues, String.format("%s=?", new Object[] {
    "state"
        }), new String[] {
    "2"
        }) <= 0)
            flag = false;
        if (opened)
            close();
        return flag;
    }

    /**
     * Moves one message from state 0 to 1 only if it belongs to friendId and is still unread. Read
     * or unknown ids are left as they are. It does not filter by account and returns true whatever
     * the update count.
     */
    public boolean markMessageRead(String friendId, int localId)
    {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("state", "1");
        db.update("messages", contentvalues, String.format("%s=? and %s=? and %s=?", new Object[] {
            "friendId", "state", "id"
        }), new String[] {
            String.valueOf(friendId), "0", String.valueOf(localId)
        });
        return true;
    }

    /**
     * Takes the newest row by time for this friend and account.
     * Returns null when there is nothing to read.
     */
    public ChatMessage getLastMessage(String friendId)
    {
        ChatMessage chatmessage;
        ArrayList<String> arraylist;
        UserSession usersession;
        chatmessage = null;
        arraylist = new ArrayList<String>();
        usersession = LocateApi.getInstance().loadAccount(arraylist);
        if (usersession != null)
        {
            String as[] = new String[9];
            as[0] = "id";
            as[1] = "subject";
            as[2] = "friendId";
            as[3] = "friendNick";
            as[4] = "headUrl";
            as[5] = "isReceive";
            as[6] = "body";
            as[7] = "time";
            as[8] = "state";
            Cursor cursor = db.query("messages", as, "friendId=? and selfId=? ", new String[] {
                String.valueOf(friendId), String.valueOf(usersession.userId)
            }, null, null, "time DESC");
            if (cursor != null && cursor.moveToFirst())
            {
                int i = cursor.getInt(0);
                int j = cursor.getInt(1);
                String s2 = cursor.getString(2);
                String s3 = cursor.getString(3);
                String s4 = cursor.getString(4);
                int k = cursor.getInt(5);
                String s5 = cursor.getString(6);
                long l = cursor.getLong(7);
                String s6 = cursor.getString(8);
                try
                {
                    chatmessage = new ChatMessage();
                    // As in getMessage, a restore failure is logged and the partly filled message
                    // is returned.
                    chatmessage.restore(i, j, k == 1, s2, s3, s4, s5, l, s6);
                }
                catch (LocException locexception)
                {
                    locexception.printStackTrace();
                }
            }
            if (cursor != null)
                cursor.close();
        }
        return chatmessage;
    }

    /**
     * Checks whether any stored message for this friend has a nick or head different from the
     * given ones. If so, it stages the new pair in updateHead for applyHeadInfo and returns true.
     * In SQL a NULL column compares as unknown with !=, so a NULL nick or head alone does not mark
     * a row as different.
     */
    public synchronized boolean saveHeadInfo(String friendId, String nickName, String headUrl)
    {
        boolean flag;
        String as[];
        flag = false;
        as = new String[2];
        as[0] = "friendNick";
        as[1] = "headUrl";
        Cursor cursor = null;
        cursor = db.query("messages", as, "friendId=? and (friendNick!=? or headUrl!=?)", new String[] {
            friendId, nickName, headUrl
        }, null, null, null);
        if (cursor != null)
        {
            int count = cursor.getCount();
            cursor.close();
            flag = count > 0;
        }
        // Nick or head changed: remember the new values for this friend
        if (flag)
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("friendId", friendId);
            contentvalues.put("head", headUrl);
            contentvalues.put("nick", nickName);
            // Updates first and inserts only when nothing was staged for this friend, so a later
            // change overwrites the staged pair instead of adding a row.
            if (db.update("updateHead", contentvalues, "friendId=?", new String[] {
    String.valueOf(friendId)
}) <= 0)
                db.insert("updateHead", null, contentvalues);
        }
        return flag;
    }

    /**
     * Copies the staged nick and head for friendId onto every message of that friend, then deletes
     * the staged row. Returns true only when messages were updated and the staged row was deleted.
     * With nothing staged it returns false and changes nothing.
     */
    public boolean applyHeadInfo(String friendId)
    {
        Cursor cursor;
        boolean flag;
        flag = false;
        cursor = db.query("updateHead", new String[] {
            "head", "nick"
        }, "friendId=? ", new String[] {
            friendId
        }, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            String s1 = cursor.getString(0);
            String s2 = cursor.getString(1);
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("friendNick", s2);
            contentvalues.put("headUrl", s1);
            boolean flag1;
            if (db.update("messages", contentvalues, String.format("%s=?", new Object[] {
    "friendId"
}), new String[] {
    friendId
}) > 0)
                flag1 = true;
            else
                flag1 = false;
            // The staged row is removed even when no message was updated, so each staged pair is
            // applied at most once.
            if (db.delete("updateHead", String.format("%s=?", new Object[] {
    "friendId"
}), new String[] {
    friendId
}) > 0)
                flag = flag1;
        }
        if (cursor != null)
            cursor.close();
        return flag;
    }

    public boolean hasStep(TodayStepData todaystepdata)
    {
        boolean flag;
        // String literals are interned, so every synchronized ("SYN_STEP") block in the process
        // locks the same object. The step methods here therefore run one at a time.
        synchronized ("SYN_STEP")
        {
            Cursor cursor = db.rawQuery("SELECT * FROM step WHERE today = ?", new String[] {
                todaystepdata.today
            });
            // Only the count matters, so any row with this today value, including a duplicate made
            // by insertStep, counts.
            if (cursor.getCount() <= 0)
                flag = false;
            else
                flag = true;
            cursor.close();
        }
        return flag;
    }

    public TodayStepData getTodayStep()
    {
        synchronized ("SYN_STEP")
        {
            // The key is the current date formatted with the pattern yyyy-MM-dd. Rows written with
            // another format for today are not found.
            String s = DateUtil.getDateFormat("yyyy-MM-dd").format(new Date());
            Cursor cursor = db.rawQuery("SELECT * FROM step WHERE today = ?", new String[] {
                s
            });
            // Returns null when no row exists for today. When several rows exist, only the first
            // is read.
            if (cursor == null || !cursor.moveToFirst())
            {
                if (cursor != null)
                    cursor.close();
                return null;
            }
            TodayStepData todaystepdata = new TodayStepData();
            // Columns are looked up by name because the query selects *. The date column maps to
            // updateTime.
            todaystepdata.today = cursor.getString(cursor.getColumnIndex("today"));
            todaystepdata.updateTime = cursor.getLong(cursor.getColumnIndex("date"));
            todaystepdata.step = cursor.getLong(cursor.getColumnIndex("step"));
            cursor.close();
            return todaystepdata;
        }
    }

    /**
     * Finds the row by todaystepdata.today and rewrites date and step. Returns false when no row has
     * that key, so callers can fall back to insertStep.
     */
    public boolean updateStep(TodayStepData todaystepdata)
    {
        boolean flag;
        synchronized ("SYN_STEP")
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("date", todaystepdata.updateTime);
            contentvalues.put("step", todaystepdata.step);
            if (db.update("step", contentvalues, "today = ?", new String[] {todaystepdata.today}) <= 0)
                flag = false;
            else
                flag = true;
        }
        return flag;
    }

    /**
     * Always adds a row. The step table has no unique key on today, so calling this while a row
     * exists creates a second one. updateStep returning false is the case where this insert
     * applies.
     */
    public void insertStep(TodayStepData todaystepdata)
    {
        synchronized ("SYN_STEP")
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("today", todaystepdata.today);
            contentvalues.put("date", todaystepdata.updateTime);
            contentvalues.put("step", todaystepdata.step);
            db.insert("step", null, contentvalues);
        }
    }

    /**
     * Returns every step row in whatever order SQLite yields, since no ORDER BY is given. An empty
     * table gives an empty list.
     */
    public List<TodayStepData> getAllSteps()
    {
        List<TodayStepData> list;
        synchronized ("SYN_STEP")
        {
            Cursor cursor;
            cursor = db.rawQuery("SELECT * FROM step", new String[0]);
            list = new ArrayList<TodayStepData>();
            while (cursor.moveToNext())
            {
                TodayStepData todaystepdata = new TodayStepData();
                todaystepdata.today = cursor.getString(cursor.getColumnIndex("today"));
                todaystepdata.updateTime = cursor.getLong(cursor.getColumnIndex("date"));
                todaystepdata.step = cursor.getLong(cursor.getColumnIndex("step"));
                list.add(todaystepdata);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Inserts one message for the current account and writes the new row id back into
     * chatmessage.localId. It returns true even when the insert fails: insert then returns -1, and
     * localId becomes -1. A loaded session is required, because userId is read from it directly.
     */
    public boolean saveMessage(ChatMessage chatmessage)
    {
        ContentValues contentvalues = new ContentValues();
        ArrayList<String> arraylist = new ArrayList<String>();
        UserSession usersession = LocateApi.getInstance().loadAccount(arraylist);
        contentvalues.put("selfId", usersession.userId);
        String s = chatmessage.peerId;
        contentvalues.put("friendId", s);
        int i = chatmessage.msgType;
        contentvalues.put("subject", Integer.valueOf(i));
        contentvalues.put("body", chatmessage.serializeContent());
        String s1 = chatmessage.avatarUrl;
        // Except for type 32, take the head image from the matching friend
        if (i != 32)
        {
            arraylist.clear();
            // For any type other than 32, peerId must parse as an integer, since it is compared
            // with each contact's relatedUserId. The first match wins and also updates
            // chatmessage.avatarUrl. With no match, or no contacts, the message's own avatarUrl is
            // kept.
            List<TrackedContact> list = LocateApi.getInstance().loadFriends(arraylist);
            int j = 0;
            while (j < list.size()) 
            {
                TrackedContact trackedcontact = list.get(j);
                if (trackedcontact.relatedUserId == Integer.parseInt(s))
                {
                    s1 = trackedcontact.getHeadImgUrl();
                    chatmessage.avatarUrl = s1;
                    break;
                }
                j++;
            }
        }
        contentvalues.put("headUrl", s1);
        String s2;
        // Incoming messages are stored with isReceive "1". The readers map isReceive == 1 to the
        // boolean passed to restore().
        if (chatmessage.isIncoming)
            s2 = "1";
        else
            s2 = "0";
        contentvalues.put("isReceive", s2);
        contentvalues.put("friendNick", chatmessage.nickName);
        // protocolVersion goes into the state column. Other methods read that column as read
        // status (0 unread, 1 read) and as 2 and 4 in expirePendingMessages.
        contentvalues.put("state", chatmessage.protocolVersion);
        contentvalues.put("time", Long.valueOf(chatmessage.createTime));
        // The autoincrement row id is cast to int. Later lookups by id, such as getMessage and
        // markMessageRead, use this value.
        chatmessage.localId = (int)db.insert("messages", null, contentvalues);
        return true;
    }

    /**
     * Opens scanner.db at schema version 1.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper
    {

        private Context context;

        /**
         * Runs only when the database file is first created. With onUpgrade empty and the version
         * fixed at 1, an existing file keeps its old tables whatever this method now creates.
         */
        @Override
        public final void onCreate(SQLiteDatabase sqlitedatabase)
        {
            sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS countrycode(id integer primary key autoincrement,country varchar(64),areacode varchar(64),timezone varchar(64));");
            sqlitedatabase.execSQL("create table messages (id integer primary key autoincrement,time varchar(64),friendId varchar(64),friendNick varchar(64),headUrl varchar(64),isReceive varchar(64),selfId varchar(64),subject varchar(64),body varchar(255),state varchar(64))");
            // The index leads with friendId, which fits the per-friend queries that filter on
            // friendId and sort on time.
            sqlitedatabase.execSQL("create index x on messages(friendId,time,state,selfId);");
            sqlitedatabase.execSQL("create table updateHead (id integer primary key autoincrement,head varchar(64),friendId varchar(64),nick varchar(64))");
            // step has no unique constraint on today, which is why updating and inserting are
            // separate calls.
            sqlitedatabase.execSQL("CREATE TABLE IF NOT EXISTS step (id INTEGER PRIMARY KEY AUTOINCREMENT, today TEXT, date long, step long);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j)
        {
        }

        DatabaseHelper(Context context1)
        {
            super(context1, "scanner.db", null, 1);
            context = context1;
        }
    }

}
