/*
 * Searches the candidate list held by the PinyinSearch singleton as the user types, lists the
 * matches, and on a tap broadcasts the chosen entry and closes. Every edit creates a SearchThread,
 * which takes the current text and the next search number on the UI thread and does the matching
 * on its own thread. It posts the result list to SearchHandler, which runs on the UI thread, drops
 * lists whose number is not the latest searchCount, replaces the results field, and creates
 * ResultAdapter on the first delivery. Matches are ordered as pinyin matches first, then name and
 * code matches.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.Candidate;
import com.obvetro.loc.model.Segment;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.PinyinSearch;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.SearchDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private RelativeLayout clearButton;
    private TextView cancelButton;
    private ListView resultList;

    /**
     * Created in onCreate on the UI thread, so its messages are handled there and searchCount and
     * results are only touched on that thread.
     */
    private SearchHandler handler;

    /**
     * The handler replaces this list as a whole rather than changing it in place; the adapter
     * reads it on every call.
     */
    private List<Candidate> results = new ArrayList<>();
    private ResultAdapter adapter;
    // Numbers the searches as they start; only the latest one's results are shown.
    private int searchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // When the theme colour needs it, the v_status view is given the status bar height so the
        // content starts below the bar.
        if (ScreenUtil.needsStatusBarPadding(this, UiUtils.getColorRes(R.color.theme))) {
            findViewById(R.id.v_status).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        }
        handler = new SearchHandler(this);
        findViewById(R.id.ll_parent);
        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new thread starts on every edit and nothing cancels the earlier ones; results
                // of an earlier search that arrive after a later one has started are dropped.
                new SearchThread().start();
                // The clear button shows only while the field holds text.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton = (RelativeLayout) findViewById(R.id.rl_delete);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);
        ImageView clearImageView = (ImageView) findViewById(R.id.iv_delete);
        // The clear icon gets an oval background whose colour changes when pressed, with the close
        // bitmap tinted white.
        UiUtils.setViewBackground(clearImageView, BitmapUtils.createOvalStateDrawable(0xff666666, 0x88666666, android.R.attr.state_pressed));
        clearImageView.setImageBitmap(BitmapUtils.createTintedAlphaBitmap(R.mipmap.warning_close, 0xffffffff));
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        resultList = (ListView) findViewById(R.id.lv_searchResult);

        boolean smallScreen = ScreenUtil.isSmallScreen();
        // Small screens get text two points smaller in the field and in the cancel button.
        searchInput.setTextSize(smallScreen ? 14 : 16);
        cancelButton.setTextSize(smallScreen ? 13 : 15);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.rl_delete: {
                // Emptying the field fires the text watcher, so a search for "" starts; an empty
                // keyword matches every name, so the full list is shown again.
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    searchInput.setTextKeepState("");
                }
                break;
            }
            case R.id.tv_cancel: {
                onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a closed screen alive; it returns
     * early once the activity is gone or unavailable.
     */
    static final class SearchHandler extends Handler {
        private SearchHandler(SearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private WeakReference<SearchActivity> activityRef;

        @Override
        public void handleMessage(Message msg) {
            SearchActivity activity = activityRef.get();
            if (UiUtils.isActivityUnavailable(activity))
                return;

            switch (msg.what) {
                case 0:
                    // Example: typing "a" then "b" quickly starts search 1 for "a" and search 2
                    // for "ab", leaving searchCount at 2; if search 1 finishes last, its arg1 of 1
                    // fails this check and its list is dropped.
                    if (msg.arg1 != activity.searchCount) {
                        break;
                    }
                    // SearchThread always puts a List of Candidate in obj, which makes this
                    // unchecked cast hold.
                    activity.results = (List<Candidate>) msg.obj;
                    // The first delivery creates and attaches the adapter, and later ones only
                    // notify it, since it reads the new list through the outer field.
                    if (activity.adapter == null) {
                        activity.adapter = activity.new ResultAdapter();
                        activity.resultList.setAdapter(activity.adapter);
                    } else {
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    final class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts the outer results list, so replacing that field and calling
            // notifyDataSetChanged is all a refresh needs.
            return results.size();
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
            ViewHolder holder;
            // Text sizes and the background are set only when a row is inflated, because recycled
            // rows keep them.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_search_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                convertView.setTag(holder);
                boolean smallScreen = ScreenUtil.isSmallScreen();
                holder.nameView.setTextSize(smallScreen ? 14 : 16);
                holder.codeView.setTextSize(smallScreen ? 12 : 14);

                UiUtils.setViewBackground(convertView, BitmapUtils.createRoundRectStateDrawable(0xffffff, 0x11000000, null, android.R.attr.state_pressed));
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int highlightColor = UiUtils.getColorRes(R.color.theme);
            Candidate candidate = results.get(position);
            // The local names are crossed over: name holds candidate.description and code holds
            // candidate.name, so nameView shows the candidate's name and codeView its description.
            final String name = candidate.description;
            final String code = candidate.name;
            int kind = candidate.kind;
            Spanned highLightSpanNumber = null;
            SpannableStringBuilder str = new SpannableStringBuilder();
            // CODE_MATCH highlights the keyword in the description line, PINYIN_MATCH highlights
            // the characters at the stored indexes of the name, NAME_MATCH highlights the keyword
            // in the name, and any other kind is shown plain.
            if (kind == Candidate.Kind.CODE_MATCH) {
                highLightSpanNumber = PinyinSearch.highlightMatch(name, candidate.text.toString(), highlightColor);
                holder.nameView.setText(code);
                holder.codeView.setText(highLightSpanNumber);
            } else if (kind == Candidate.Kind.PINYIN_MATCH) {
                highLightSpanNumber = PinyinSearch.highlightIndices(code, candidate.indexes, highlightColor);
                holder.nameView.setText(highLightSpanNumber);
                holder.codeView.setText(name);
            } else if (kind == Candidate.Kind.NAME_MATCH) {
                highLightSpanNumber = PinyinSearch.highlightMatch(code, candidate.text.toString(), highlightColor);
                holder.nameView.setText(highLightSpanNumber);
                holder.codeView.setText(name);
            } else {
                holder.nameView.setText(code);
                holder.codeView.setText(name);
            }

            // A fresh listener is set on each bind so it captures this row's values; it broadcasts
            // the candidate's name as "country_name" and its description as "country_code", then
            // closes the screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchDialog.ACTION_CODE_SELECTED);
                    intent.putExtra("country_name", code);
                    intent.putExtra("country_code", name);
                    sendBroadcast(intent);
                    onBackPressed();
                }
            });
            return convertView;
        }
    }

    final class ViewHolder {
        TextView nameView;
        TextView codeView;
    }

    /**
     * Its field initializers run in the constructor, which is called on the UI thread inside
     * afterTextChanged, so the text and number match the edit that started it.
     */
    final class SearchThread extends Thread {
        // Taken on the UI thread as the edit makes this search: the text it searches and its number.
        private final String typed = searchInput.getText().toString();
        /**
         * Pre-increment: the first search gets number 1, and the field always equals the number of
         * the newest search.
         */
        private final int number = ++searchCount;

        @Override
        public void run() {
            String keyword = typed;
            PinyinSearch mPinyinSearch = PinyinSearch.getInstance();
            List<Candidate> results = new ArrayList<>();
            List<Candidate> temp1 = new ArrayList<>();
            List<Candidate> temp2 = new ArrayList<>();
            if (keyword != null) {
                // strip the international dialing prefix
                if (keyword.startsWith("00")) {
                    if (keyword.length() > 2) {
                        keyword = keyword.substring(2);
                    } else {
                        keyword = "";
                    }
                } else if (keyword.startsWith("+")) {
                    if (keyword.length() > 1) {
                        keyword = keyword.substring(1);
                    } else {
                        keyword = "";
                    }
                }
                // Each search marks its own copies of the search singleton's candidates, so a
                // later search leaves the rows already shown as they are.
                for (int i = 0; i < mPinyinSearch.searchItems.size(); i++) {
                    // Each item yields at most one candidate: a name match first, else a pinyin
                    // match, else a match in the description.
                    List<Segment> searchSegments = mPinyinSearch.searchItems.get(i).segments;
                    StringBuffer unmatched = new StringBuffer();
                    String name = mPinyinSearch.searchItems.get(i).name;
                    List<Integer> indexes = new ArrayList<>();
                    // The index recorded is the first occurrence of the keyword; an empty keyword
                    // is found at 0 in every name, so every item becomes a NAME_MATCH.
                    if (name.contains(keyword)) {
                        Candidate candidateTemp1 = new Candidate(name, mPinyinSearch.searchItems.get(i).description);
                        indexes.add(name.indexOf(keyword));
                        candidateTemp1.setContent(Candidate.Kind.NAME_MATCH, new StringBuffer(keyword), indexes);
                        temp2.add(candidateTemp1);
                    } else if (mPinyinSearch.matchPinyin(searchSegments, name, keyword, unmatched, indexes)) {
                        Candidate candidateTemp = new Candidate(name, mPinyinSearch.searchItems.get(i).description);
                        candidateTemp.setContent(Candidate.Kind.PINYIN_MATCH, unmatched, indexes);
                        temp1.add(candidateTemp);
                    } else {
                        Candidate candidate = mPinyinSearch.searchItems.get(i);
                        String phone = candidate.description;
                        // A description match is turned into a new CODE_MATCH candidate, so the
                        // singleton's item is never changed.
                        if (phone.contains(keyword)) {
                            int index = phone.indexOf(keyword);
                            indexes.add(index);
                            candidate = new Candidate(name, phone);
                            candidate.setContent(Candidate.Kind.CODE_MATCH, new StringBuffer(keyword), indexes);
                            temp2.add(candidate);
                        }
                    }
                }
                // The two groups are sorted separately and appended one after the other, so pinyin
                // matches always come before name and code matches and never mix with them.
                if (temp1.size() > 0) {
                    Collections.sort(temp1, Candidate.RANK_ORDER);
                }
                if (temp2.size() > 0) {
                    Collections.sort(temp2, Candidate.RANK_ORDER);
                }
                results.addAll(temp1);
                results.addAll(temp2);
            }
            // what is 0, the only case the handler acts on, and arg1 carries this search's number
            // so the handler can drop results that are out of date.
            Message message = handler.obtainMessage();
            message.what = 0;
            message.arg1 = number;
            message.obj = results;
            handler.sendMessage(message);
        }
    }
}
