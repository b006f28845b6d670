/*
 * Lets the user search the device's contacts as they type and returns the chosen phone number to
 * the caller. Once PermissionHelper runs the first Runnable given in onCreate, a TextWatcher is
 * attached to the input field, and every edit starts a ContactSearchThread. That thread queries
 * ContactUtils by phone number, falls back to a contact search, and posts the rows back to the UI
 * thread. There the rows replace searchContacts, unless the text has changed in the meantime.
 * SearchResultAdapter draws each row and highlights the matched part of the name through literal,
 * filtered, initial-letter or full-pinyin matching. Tapping a row returns its number as the
 * "number" extra with RESULT_OK, and a broadcast receiver keeps the input hint up to date.
 */
package com.obvetro.loc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.SortableItem;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ContactUtils;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchContactActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private RelativeLayout clearLayout;
    private TextView cancelView;
    ListView listView;
    /**
     * Written only on the UI thread, and always replaced by a new list rather than changed in
     * place. The adapter reads this field on every call, so assigning the field and notifying the
     * adapter is enough to show new results.
     */
    List<SortableItem> searchContacts = new ArrayList<>();
    /**
     * Created the first time any search result is applied, empty text included, and then only
     * notified on later searches.
     */
    SearchResultAdapter resultAdapter;
    private ContactNumReceiver numChangeReceiver;
    private ActivityHandler handler;
    /**
     * Each row holder created by getView is also added here.
     */
    private List<ResultHolder> holders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        ScreenUtil.setStatusBarColor(this, 16777215);
        ScreenUtil.setStatusBarLightMode(this, true);
        // On KITKAT and above, a spacer view at the top is sized to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View vAdjust = findViewById(R.id.v_adjust);
            int statusbarHeight = ScreenUtil.getStatusBarHeight(this);
            vAdjust.getLayoutParams().height = statusbarHeight;
        }
        String hintNumber = getIntent().getStringExtra("ContactNumHint");
        searchInput = (EditText) findViewById(R.id.edit_input_number);
        // The hint shows the "ContactNumHint" extra through the phoneb_contacts_num format string,
        // and stays as laid out when the extra is missing or empty.
        if (!TextUtils.isEmpty(hintNumber)) {
            searchInput.setHint(getString(R.string.phoneb_contacts_num, hintNumber));
        }
        String permission = "android.permission.READ_CONTACTS";
        String[] permissions = {permission};
        String[] msgs = {getString(R.string.permi_contact_priority_is_ban)};
        // Request code 0 is later matched by onRequestPermissionsResult and onActivityResult,
        // which hand their results to PermissionHelper. Searching is wired up only inside the
        // first Runnable, so the field does nothing until the helper runs it. The second Runnable
        // is empty.
        PermissionHelper.requestPermissions(SearchContactActivity.this, 0,
                msgs, permissions,
                new Runnable() {
                    @Override
                    public void run() {
                        new Thread("getAllContactsLIst") {
                            @Override
                            public void run() {
                                searchInput.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Each edit starts its own search thread. Only results
                                        // for the text still in the field are applied to the
                                        // list.
                                        new ContactSearchThread().start();
                                        // clearLayout is assigned further down in onCreate, and
                                        // the watcher reads the field only when an edit happens.
                                        // The clear button is shown only while the field holds
                                        // text.
                                        if (s.length() == 0) {
                                            clearLayout.setVisibility(View.GONE);
                                        } else {
                                            clearLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });


                            }
                        }.start();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
        clearLayout = (RelativeLayout) findViewById(R.id.rl_delete);
        clearLayout.setOnClickListener(this);
        clearLayout.setVisibility(View.GONE);
        ImageView deleteIV = (ImageView) findViewById(R.id.iv_delete);
        deleteIV.setImageBitmap(BitmapUtils.createTintedAlphaBitmap(R.mipmap.warning_close, -1));
        UiUtils.setBackground(deleteIV, BitmapUtils.createRoundRectStateDrawable(0, 570425344, null, android.R.attr.state_pressed));
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_searchContact);

        numChangeReceiver = new ContactNumReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvetro.mythcall.ui.SearchContactActivity.ContactNumChangeReceiver");
        // The receiver stays registered for the whole life of the activity and is unregistered in
        // onDestroy.
        registerReceiver(numChangeReceiver, filter);
        handler = new ActivityHandler(this);

        boolean small = ScreenUtil.isSmallScreen();
        searchInput.setTextSize(small ? 14 : 16);
        cancelView.setTextSize(small ? 13 : 15);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result's request code is passed on to PermissionHelper, whatever its
        // result code.
        PermissionHelper.checkPendingPermissions(SearchContactActivity.this, requestCode);
    }

    /**
     * Holds a row's two text views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    final class ResultHolder {
        TextView nameView;
        TextView numberView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_delete:
                String inputStr = searchInput.getText().toString();
                if (!TextUtils.isEmpty(inputStr)) {
                    // Clearing goes through the same TextWatcher as typing. It starts an empty
                    // search that clears the list and hides the clear button. The call is skipped
                    // when the field is already empty, so no search runs.
                    searchInput.setTextKeepState("");
                }
                break;
            case R.id.tv_cancel:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Plays the scale animations on every exit, including cancel and choosing a row.
        overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (numChangeReceiver != null) {
            // The field is set to null after unregistering, so a second onDestroy pass cannot
            // unregister the receiver twice.
            unregisterReceiver(numChangeReceiver);
            numChangeReceiver = null;
        }
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions);
    }

    final class SearchResultAdapter extends BaseAdapter {
        private TextView nameView, numberView;
        private ResultHolder holder;

        @Override
        public int getCount() {
            // getCount and getView lock the same interned string literal, so they exclude each
            // other.
            synchronized ("mSearchContacts") {
                return searchContacts.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = null;
            synchronized ("mSearchContacts") {
                // A new row is inflated only when nothing can be recycled. Otherwise the holder
                // comes back from the recycled view's tag.
                if (convertView == null) {
                    result = View.inflate(SearchContactActivity.this, R.layout.listview_searchcontact_item, null);
                    nameView = (TextView) result.findViewById(R.id.mtv_name);
                    numberView = (TextView) result.findViewById(R.id.mtv_number);
                    holder = new ResultHolder();
                    holder.nameView = nameView;
                    holder.numberView = numberView;
                    result.setTag(holder);
                    holders.add(holder);
                    UiUtils.setBackground(result, BitmapUtils.createRoundRectStateDrawable(16777215, 285212672, null, android.R.attr.state_pressed));
                } else {
                    holder = (ResultHolder) convertView.getTag();
                    result = convertView;
                }
                // The guard skips filling a row whose position is past the current list. Such a
                // row keeps its old text but still gets its text sizes set below.
                if (position < searchContacts.size()) {
                    SortableItem item = searchContacts.get(position);
                    final String number = item.label;
                    String name = item.value;
                    // The key is the field's current text, so highlighting always follows what is
                    // typed now.
                    String pageKey = searchInput.getText().toString();

                    int color = UiUtils.getColor(R.color.theme);
                    // A key made only of digits or only of letters, or holding Chinese, is not matched literally
                    boolean pinyin = true;
                    // String.matches tests the whole string, and "*" allows zero characters, so an
                    // empty key also takes this branch.
                    if (pageKey.matches("^[0-9]*")) {
                        pinyin = false;
                    } else if (pageKey.matches("^[a-zA-Z]*")) {
                        pinyin = false;
                    }

                    for (int i = 0; i < pageKey.length(); i++) {
                        char keyTemp = pageKey.charAt(i);
                        if (StringUtils.toPinyin(keyTemp) != null) {
                            pinyin = false;
                            break;
                        }
                    }

                    // The literal branch wraps every exact occurrence of the key. For example, key
                    // "a1" turns name "Ba1" into "B" followed by "a1" inside a font tag carrying
                    // the theme color as a decimal int.
                    if (pinyin && name.contains(pageKey) && !TextUtils.isEmpty(pageKey)) {
                        name = name.replace(pageKey, "<font color=" + color + ">" + pageKey + "</font>");
                    } else {
                        // Keep only digits, letters and Chinese characters of the key
                        String pnum = pageKey;
                        for (int i = 0; i < pnum.length(); i++) {
                            String temp = pnum.substring(i, i + 1);
                            char ptemp = pnum.charAt(i);
                            if (!temp.matches("^[0-9]*") && !temp.matches("^[a-zA-Z]*")) {
                                if (StringUtils.toPinyin(ptemp) == null) {
                                    // String.replace swaps every occurrence of that one character
                                    // for a single space, so pnum keeps its length and the loop
                                    // index stays valid.
                                    pnum = pnum.replace(temp, " ");
                                }
                            }
                        }
                        pnum = pnum.replace(" ", "").toLowerCase();

                        // Positions in the name of the characters kept by the same filtering
                        List<Integer> whiteList = new ArrayList<>();
                        // Collects the indices in the original name whose characters get wrapped
                        // in font tags.
                        List<Integer> posList = new ArrayList<>();
                        String nameShadow = name;
                        for (int i = 0; i < nameShadow.length(); i++) {
                            String temp = nameShadow.substring(i, i + 1);
                            char ptemp = nameShadow.charAt(i);
                            if (!temp.matches("^[0-9]*") && !temp.matches("^[a-zA-Z]*")) {
                                if (StringUtils.toPinyin(ptemp) == null) {
                                    // Replacing a character with a space keeps nameShadow the same
                                    // length as name, so i is also an index into name.
                                    nameShadow = nameShadow.replace(temp, " ");
                                } else {
                                    whiteList.add(i);
                                }
                            } else {
                                whiteList.add(i);
                            }
                        }
                        // Position k of nameTemp is the kept character at name index
                        // whiteList.get(k). For example, if toPinyin returns null for '-', "A-bC"
                        // gives whiteList [0,2,3] and nameTemp "abc".
                        String nameTemp = nameShadow.replace(" ", "").toLowerCase();
                        // This branch is a substring match on the filtered, lowercased name. With
                        // "A-bC" and key "ab", pos 0 maps to index 0, the walk skips '-', and it
                        // marks index 2, giving posList [0,2].
                        if (nameTemp.contains(pnum) && !TextUtils.isEmpty(pnum)) {
                            int pos = nameTemp.indexOf(pnum);
                            posList.add(whiteList.get(pos));
                            int times = 1, offset = 0;
                            // Walks forward in the original name from the first matched index and
                            // counts only kept characters, so skipped characters between matches
                            // are never highlighted.
                            while (times < pnum.length()) {
                                int add = 1 + offset;
                                String temp = name.substring(whiteList.get(pos) + add, whiteList.get(pos) + add + 1);
                                char ptemp = name.charAt(whiteList.get(pos) + add);
                                offset++;
                                if (temp.matches("^[0-9]*") || temp.matches("^[a-zA-Z]*")) {
                                    times++;
                                    posList.add(whiteList.get(pos) + add);
                                } else if (StringUtils.toPinyin(ptemp) != null) {
                                    times++;
                                    posList.add(whiteList.get(pos) + add);
                                }
                            }
                            String marked = "";
                            // Rebuilds the name one character at a time and wraps each index in
                            // posList in its own font tag.
                            for (int i = 0; i < name.length(); i++) {
                                String cc;
                                if (posList.contains(i)) {
                                    cc = "<font color=" + color + ">" + name.substring(i, i + 1) + "</font>";
                                } else {
                                    cc = name.substring(i, i + 1);
                                }
                                marked = marked + cc;
                            }
                            name = marked;
                        } else {
                            // Match against the pinyin initials of the name
                            StringBuilder pnumbuilder = new StringBuilder();
                            // Each filtered character becomes one character, either the first
                            // letter of its pinyin or itself. Indices into initials therefore line
                            // up with nameTemp and whiteList.
                            for (int i = 0; i < nameTemp.length(); i++) {
                                String temp = StringUtils.toPinyin(nameTemp.charAt(i));
                                if (temp == null) {
                                    pnumbuilder.append(nameTemp.substring(i, i + 1));
                                } else {
                                    pnumbuilder.append(temp.substring(0, 1));
                                }
                            }
                            String initials = pnumbuilder.toString();
                            // Matches the key against the initial letters. For example, if the two
                            // kept characters have pinyin starting with "z" and "s", key "zs"
                            // matches at 0 and the walk marks both characters.
                            if (initials.contains(pnum) && !TextUtils.isEmpty(pnum)) {
                                int pos = initials.indexOf(pnum);
                                posList.add(whiteList.get(pos));
                                // Starting offset at 1 with add = offset gives the same steps as
                                // the earlier walk's add = 1 + offset.
                                int times = 1, offset = 1;
                                while (times < pnum.length()) {
                                    int add = offset;
                                    String temp = name.substring(whiteList.get(pos) + add, whiteList.get(pos) + add + 1);
                                    char ptemp = name.charAt(whiteList.get(pos) + add);
                                    offset++;
                                    if (temp.matches("^[0-9]*") || temp.matches("^[a-zA-Z]*")) {
                                        times++;
                                        posList.add(whiteList.get(pos) + add);
                                    } else if (StringUtils.toPinyin(ptemp) != null) {
                                        times++;
                                        posList.add(whiteList.get(pos) + add);
                                    }
                                }
                                String marked = "";
                                for (int i = 0; i < name.length(); i++) {
                                    String cc;
                                    if (posList.contains(i)) {
                                        cc = "<font color=" + color + ">" + name.substring(i, i + 1) + "</font>";
                                    } else {
                                        cc = name.substring(i, i + 1);
                                    }
                                    marked = marked + cc;
                                }
                                name = marked;
                            } else {
                                // Match the full pinyin of the key against the full pinyin of the name
                                StringBuilder builder = new StringBuilder();
                                // Expands every key character that has pinyin into its full
                                // spelling, so a key with Chinese can match a name's pinyin.
                                for (int i = 0; i < pnum.length(); i++) {
                                    char chart = pnum.charAt(i);
                                    String temp = StringUtils.toPinyin(chart);
                                    if (temp == null) {
                                        builder.append(chart);
                                    } else {
                                        builder.append(temp);
                                    }
                                }
                                pnum = builder.toString();
                                // Maps each pinyin letter back to its character in the filtered name
                                List<Integer> wMap = new ArrayList<>();
                                builder = new StringBuilder();
                                // wMap gets one entry per output letter, which points back to that
                                // letter's index in the filtered name. For example, if the kept
                                // characters spell "li" and "ming", nameTemp becomes "liming" and
                                // wMap becomes [0,0,1,1,1,1].
                                for (int i = 0; i < nameTemp.length(); i++) {
                                    char chart = nameTemp.charAt(i);
                                    String temp = StringUtils.toPinyin(chart);
                                    if (temp == null) {
                                        builder.append(chart);
                                        wMap.add(i);
                                    } else {
                                        builder.append(temp);
                                        for (int j = 0; j < temp.length(); j++)
                                            wMap.add(i);
                                    }
                                }
                                nameTemp = builder.toString();
                                if (nameTemp.contains(pnum) && !TextUtils.isEmpty(pnum)) {
                                    int pos = nameTemp.indexOf(pnum);
                                    // The first and last matched letters are mapped back to name
                                    // indices. In the example above, key "ming" matches at 2,
                                    // giving wp = wpe = whiteList.get(1). Key "imi" matches at 1
                                    // and spans filtered indices 0 to 1, so both characters are
                                    // marked.
                                    int wp = wMap.get(pos);
                                    int wpe = wMap.get(pos + pnum.length() - 1);
                                    wp = whiteList.get(wp);
                                    wpe = whiteList.get(wpe);
                                    posList.add(wp);
                                    int times = 1, offset = 0;
                                    // The walk visits every index from wp+1 to wpe and marks only
                                    // the kept characters, so the loop runs wpe - wp times however
                                    // many are marked.
                                    while (times < wpe - wp + 1) {
                                        int add = 1 + offset;
                                        String temp = name.substring(wp + add, wp + add + 1);
                                        char ptemp = name.charAt(wp + add);
                                        offset++;
                                        times++;
                                        if (temp.matches("^[0-9]*") || temp.matches("^[a-zA-Z]*")) {
                                            posList.add(wp + add);
                                        } else if (StringUtils.toPinyin(ptemp) != null) {
                                            posList.add(wp + add);
                                        }
                                    }

                                    String marked = "";
                                    for (int i = 0; i < name.length(); i++) {
                                        String cc;
                                        if (posList.contains(i)) {
                                            cc = "<font color=" + color + ">" + name.substring(i, i + 1) + "</font>";
                                        } else {
                                            cc = name.substring(i, i + 1);
                                        }
                                        marked = marked + cc;
                                    }
                                    name = marked;

                                }
                            }
                        }
                    }
                    // The name may now contain font tags, so it is set through UiUtils.fromHtml
                    // rather than as plain text.
                    holder.nameView.setText(UiUtils.fromHtml(name));
                    // The number is highlighted separately by StringUtils.highlightMatch against
                    // the raw key and rendered as HTML too.
                    String num = StringUtils.highlightMatch(number, pageKey);
                    holder.numberView.setText(UiUtils.fromHtml(num));
                    // A new listener is set on each bind, so a recycled row always returns the
                    // number it currently shows.
                    result.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View v) {
                                                      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                      // The keyboard is hidden before the result is set
                                                      // and the activity closes.
                                                      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                      Intent i = new Intent();
                                                      i.putExtra("number", number);
                                                      setResult(RESULT_OK, i);
                                                      onBackPressed();
                                                  }
                                              }
                    );
                }

                // Row text is smaller on small screens, matching the sizing of the input in
                // onCreate.
                boolean small = ScreenUtil.isSmallScreen();
                holder.nameView.setTextSize(small ? 14 : 16);
                holder.numberView.setTextSize(small ? 10 : 12);
            }
            return result;
        }
    }

    final class ContactSearchThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The text is read once and used both for the query and for the staleness check. If
            // "1" then "12" is typed and the "1" thread finishes last, its rows are dropped
            // because the field reads "12".
            final String inputnum = searchInput.getText().toString();
            // Empty text skips any query and clears the list, but still creates the adapter the
            // first time.
            if (TextUtils.isEmpty(inputnum)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!inputnum.equals(searchInput.getText().toString())) {
                            return;
                        }
                        searchContacts.clear();
                        if (resultAdapter == null) {
                            resultAdapter = new SearchResultAdapter();
                            listView.setAdapter(resultAdapter);
                        } else {
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                });
                return;
            }
            ContactUtils.getInstance();
            SearchContactActivity context = SearchContactActivity.this;
            // Empty text has already returned above, so result always starts here as a new empty
            // list.
            final List<SortableItem> result = TextUtils.isEmpty(inputnum) ? ContactUtils.getAllContacts() : new ArrayList<SortableItem>();
            if (!TextUtils.isEmpty(inputnum)) {
                // Searches phone numbers first and reads columns 1, 5, 3 and 6 by position. The
                // number from column 3 is trimmed and then formatted.
                Cursor cursor = ContactUtils.searchPhones(context, inputnum);
                if (!ContactUtils.isCursorEmpty(cursor)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            SortableItem item = new SortableItem();
                            String id = cursor.getString(1);
                            String etp = cursor.getString(5);
                            String e = cursor.getString(3).trim();
                            String n = StringUtils.formatNumber(e);
                            item.init(etp, id, cursor.getString(6), n, "");
                            result.add(item);
                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed only on this path, after isCursorEmpty reports rows.
                    cursor.close();
                } else {
                    // When the phone search finds nothing, this falls back to
                    // ContactUtils.searchContacts. That cursor reads columns 0 and 3 by position,
                    // "data1" by name, and column 6, and its number is formatted twice.
                    cursor = ContactUtils.searchContacts(context, inputnum);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                SortableItem item = new SortableItem();
                                String id = cursor.getString(0);
                                String etp = cursor.getString(3);
                                String e = StringUtils.formatNumber(cursor.getString(cursor.getColumnIndex("data1")));
                                String n = StringUtils.formatNumber(e);
                                item.init(etp, id, cursor.getString(6), n, "");
                                result.add(item);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same staleness check as for empty text. Results from a thread whose text
                    // no longer matches the field are discarded.
                    if (!inputnum.equals(searchInput.getText().toString())) {
                        return;
                    }
                    // Assigning a new list here instead of editing the old one means a thread
                    // never touches a list the adapter is reading.
                    searchContacts = result;
                    if (result.size() >= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resultAdapter == null) {
                                    resultAdapter = new SearchResultAdapter();
                                    listView.setAdapter(resultAdapter);
                                } else {
                                    resultAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Updates the hint from the broadcast's "ContactNumHint" extra. Unlike onCreate, it applies
     * the extra even when it is missing or empty.
     */
    final class ContactNumReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String hintNumber = intent.getStringExtra("ContactNumHint");
            searchInput.setHint(getString(R.string.phoneb_contacts_num, hintNumber));
        }
    }

    /**
     * Being static, the handler holds the activity only through a WeakReference, so queued
     * messages do not keep the activity reachable.
     */
    static final class ActivityHandler extends Handler {
        WeakReference<SearchContactActivity> activityRef;

        private ActivityHandler(SearchContactActivity activity) {
            activityRef = new WeakReference<SearchContactActivity>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            activityRef.get();

        }
    }
}
