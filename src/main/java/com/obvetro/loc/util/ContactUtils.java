/*
 * Synchronous queries against the Android contacts provider. getAllContacts reads every contact
 * that has a phone number, in the provider's localized sort order, and turns each into a
 * SortableItem that carries an index letter for a side scroll bar. The two search methods return
 * raw cursors: one from the phone filter URI, the other from the Data table matched by display
 * name. Each method blocks on the content resolver, and the caller owns and must close any cursor
 * returned.
 */
package com.obvetro.loc.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obvetro.loc.model.SortableItem;
import com.obvetro.loc.ui.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 手机联系人相关的工具，静态方法都是同步阻塞的
 */
public final class ContactUtils {
    /**
     * Column order matters: the trailing comments give the index each column has in cursors
     * returned by searchPhones.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID, // 0
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 1
            ContactsContract.CommonDataKinds.Phone.TYPE, // 2 手机、单位、家庭
            ContactsContract.CommonDataKinds.Phone.NUMBER, // 3  数字
            ContactsContract.CommonDataKinds.Phone.LABEL, // 4 自定义类型时的标签
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 5
            "sort_key", // 6
    };

    private static ContactUtils sInstance;

    @NonNull
    public static ContactUtils getInstance() {
        // Created lazily on the first call.
        if (sInstance == null) {
            sInstance = new ContactUtils();
        }

        return sInstance;
    }

    /**
     * This is an inner, non-static class, so an instance can only be made through a ContactUtils
     * instance.
     */
    public final class ContactItem {
        private String key;
        public String label;

        public ContactItem(String label, String key) {
            this.label = label;
            this.key = key;
        }
    }

    /**
     * 获取所有联系人，返回列表
     */
    public static List<SortableItem> getAllContacts() {
        List<SortableItem> contacts = new ArrayList<SortableItem>();
        Context context = MyApplication.getInstance();
        // Any exception inside this block stops the scan and returns the contacts gathered so far.
        // An error therefore shows up as a shorter or empty list rather than a failure.
        try {
            //自行定义查询数据表
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            //自行定义加载数据表的列
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY,};
            //对通讯录数据进行过滤，筛选出包含号码的联系人
            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
            //执行查询
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, null,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC");
            // If moveToFirst returns false there are no rows, and the list comes back empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SortableItem item = new SortableItem();
                    //获取联系人ID
                    String contactId = cursor.getString(0);
                    //获取联系人姓名
                    String contactName = cursor.getString(1);

                    if (TextUtils.isEmpty(contactName)) {
                        contactName = "";
                    }

                    //获取排序键
                    String sortKey = cursor.getString(2);

                    // When the first sort-key character has a pinyin reading, the key becomes the
                    // name's full pinyin with spaces between syllables. Chinese names are then
                    // indexed by their romanised initial.
                    if (StringUtils.toPinyin(sortKey.charAt(0)) != null) {
                        sortKey = StringUtils.toPinyinWithSeparator(contactName, " "); // 汉字对应的拼音做滑动条的 key
                    }

                    // 正则表达式，判断首字符是否是英文字母
                    String firstChar;
                    String pattern;
                    if (!TextUtils.isEmpty(sortKey)) {
                        // Example: the sort key "zhang san" gives "z", which matches the letter
                        // pattern and becomes "Z". A key that starts with a digit or a symbol
                        // falls through to "#".
                        firstChar = sortKey.trim().substring(0, 1); // 以汉字对应的拼音的首字母做滑动条的 word
                        pattern = "^[A-Za-z]*";

                        firstChar = firstChar + "";
                        if (Pattern.compile(pattern).matcher(firstChar).matches()) {
                            firstChar = firstChar.toUpperCase(Locale.ENGLISH);
                        } else {
                            firstChar = "#";
                        }
                    } else {
                        firstChar = "#";
                    }


                    item.init(contactName, contactId, sortKey, "", firstChar);

                    contacts.add(item);
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            //ignore
        }
        return contacts;
    }

    /**
     * 通过联系人的姓名、拼音或者数字，返回对应的联系人
     */
    public static Cursor searchPhones(Context context, CharSequence text) {
        String str = text != null ? text.toString() : null;
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
        // The filter text is URL-encoded and appended as a path segment; the provider matches it
        // against names and numbers.
        uri = Uri.withAppendedPath(uri, Uri.encode(str));
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, "sort_key" + " "
                + "COLLATE" + " LOCALIZED ASC");
        return cursor;
    }

    /**
     * Moves the cursor to its first row as a side effect; the cursor must not be null.
     */
    public static boolean isCursorEmpty(Cursor cursor) {
        return !cursor.moveToFirst();
    }

    /**
     * 在全部联系人中查找联系人名字包含str的
     */
    public static Cursor searchContacts(Activity context, String str) {
        Uri CONTACT_URI = ContactsContract.Data.CONTENT_URI;
        CONTACT_URI = Uri.withAppendedPath(CONTACT_URI, "");
        // 名字作为参数传入，避免拼接到 SQL 中
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE" + " ?";
        // The name is bound as a LIKE argument wrapped in %, so "li" matches any display name
        // containing "li". A % or _ inside str still acts as a wildcard.
        String[] selectionArgs = new String[]{"%" + str + "%"};
        String mimeType = "(mimetype='" + Phone.CONTENT_ITEM_TYPE + "' AND " + Phone.NUMBER + " IS NOT NULL ) ";
        String sortField = Phone.SORT_KEY_PRIMARY;

        // Besides phone rows that have a number, the filter keeps IM rows whose data5 is -1 and
        // whose data6 is "sip" or "csip".
        mimeType += " OR (mimetype='vnd.android.cursor.item/im'  AND data5=-1 AND data6='sip')";
        mimeType += " OR (mimetype='vnd.android.cursor.item/im'  AND data5=-1 AND data6='csip')";


        // Final WHERE clause: display name not null AND (phone or SIP rows) AND (name LIKE ?). A
        // contact with several numbers yields one row per matching data row.
        selection = Contacts.DISPLAY_NAME + " IS NOT NULL  AND (" + mimeType + ") AND  ( " + selection + " ) ";
        String[] projection = new String[]{Data._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_ID, Phone.LOOKUP_KEY, sortField,};
        // Rows are ordered by the primary sort key with localized collation.
        return context.getContentResolver().query(CONTACT_URI, projection, selection, selectionArgs, sortField + " COLLATE" + " LOCALIZED ASC");
    }
}
