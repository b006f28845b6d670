/*
 * Shows a cancelable dialog listing candidates (name, code and a letter heading) built on a
 * background thread from the given keywords and indexer, with a progress view until the list
 * arrives. LoadThread builds the list through PinyinSearch and hands it to UiHandler. While
 * isShowing is true, UiHandler computes a first-letter-to-first-index map on another thread, then
 * posts back through TaskRunner to create the adapter once and fill the alphabet bar. Tapping a
 * row, or an ACTION_CODE_SELECTED broadcast carrying a non-empty name and code, dismisses the
 * dialog and passes a country_name/country_code map to the listener. The receiver lives from show
 * to dismiss; scrolling updates a floating letter label.
 */
package com.obvetro.loc.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.Candidate;
import com.obvetro.loc.ui.SearchActivity;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.PinyinSearch;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.StringUtils;
import com.obvetro.loc.util.TaskRunner;
import com.obvetro.loc.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 区号选择弹窗
 */
public class SearchDialog {
	/**
	 * SelectionReceiver reacts to this action only while the dialog is shown, and only when both
	 * the country_name and country_code extras are non-empty.
	 */
	public static final String ACTION_CODE_SELECTED = SearchDialog.class
					.getName() + ".ACTION_CODE_SELECED";

	private Dialog dialog;
	private CountryAdapter adapter;
	private ListView listView;
	private ProgressCustom progress;

	/**
	 * Set in show() and onShow and cleared on dismiss; UiHandler ignores the loaded list whenever
	 * this is false.
	 */
	protected boolean isShowing;
	/**
	 * Shared by the floating letter label and the row headings; the small size is used on small
	 * screens.
	 */
	private int smallAlphaSize = 14;
	private int largeAlphaSize = 16;

	private Context context;
	private QuickAlphabeticBar alphaBar;
	private TextView currentAlphaView;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
	 * run on a thread that has one.
	 */
	private UiHandler handler = new UiHandler(this);

	public SearchDialog(Context context, List<String> keywords, HashMap<String, Integer> indexer) {
		this.context = context;
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_search);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams wl = window.getAttributes();
		// The window is 40dp narrower and 80dp shorter than the screen.
		wl.width = ScreenUtil.getScreenWidth() - ScreenUtil.dp(40);
		wl.height = ScreenUtil.getScreenHeight() - ScreenUtil.dp(80);
		window.setAttributes(wl);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		progress = (ProgressCustom) window.findViewById(R.id.customProgress);
		// Stays visible until UiHandler receives the loaded list.
		progress.setVisibility(View.VISIBLE);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Cleared so that a list arriving after dismissal is ignored by UiHandler.
				isShowing = false;
				if (receiver != null) {
					context.unregisterReceiver(receiver);
					receiver = null;
				}
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				isShowing = true;

				// Registered on each show and unregistered on dismiss, so selection broadcasts are
				// only handled while the dialog is visible.
				receiver = new SelectionReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_CODE_SELECTED);
				registerAppReceiver(context, receiver, filter);
			}
		});

		RelativeLayout parentLayout = (RelativeLayout) window
						.findViewById(R.id.rl_parent);
		Drawable bg = BitmapUtils.createRoundRectDrawable(Color.WHITE,
						new float[]{ScreenUtil.dp(10)});
		UiUtils.setViewBackground(parentLayout, bg);

		alphaBar = (QuickAlphabeticBar) window
						.findViewById(R.id.fast_scroller);
		// Hidden until the CountryAdapter constructor gives it the letter index and makes it
		// visible.
		alphaBar.setVisibility(View.GONE);

		TextView title = (TextView) window
						.findViewById(R.id.tv_title);
		int paddingLeftRight = ScreenUtil.dp(13);
		Resources res = context.getResources();
		Bitmap iconBitmap = BitmapUtils.loadSearchIcon();
		BitmapDrawable leftIcon = new BitmapDrawable(res, iconBitmap);
		// setCompoundDrawables uses the drawable's own bounds, so the icon is sized to 13dp square
		// here.
		leftIcon.setBounds(0, 0, paddingLeftRight, paddingLeftRight);
		title.setCompoundDrawables(leftIcon, null, null, null);

		ColorStateList textColor = BitmapUtils.createColorStateList(0xFF000000,
						0, android.R.attr.state_pressed);
		title.setTextColor(textColor);
		// Opens SearchActivity while leaving this dialog open; a selection made there can come
		// back through ACTION_CODE_SELECTED.
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, SearchActivity.class);
				context.startActivity(intent);
			}
		});

		currentAlphaView = (TextView) window
						.findViewById(R.id.tv_currentAlpha);
		currentAlphaView.setVisibility(View.GONE);

		listView = (ListView) window.findViewById(R.id.lv_menu);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses first; the result is then read from the tapped row's holder, so the
				// listener receives exactly the name and code texts shown.
				dismiss();
				if (listener != null) {
					Map<String, String> result = new HashMap<String, String>();

					CountryAdapter.CountryItemHolder holder = (CountryAdapter.CountryItemHolder) view.getTag();
					result.put("country_name", holder.nameText.getText()
									.toString());
					result.put("country_code", holder.codeText.getText()
									.toString());
					listener.onSelected(result);
				}

			}
		});
		listView.setOnScrollListener(new ScrollListener());
		// The alphabet bar is tied to the parent layout and list here, but it gets its letter
		// index only when the adapter is built.
		alphaBar.bindLayout(parentLayout);
		alphaBar.setListView(listView);

		// Loading starts from the constructor, before show, so the list may be ready before the
		// dialog is visible.
		new LoadThread(keywords, indexer).start();

		boolean smallScreen = ScreenUtil.isSmallScreen();
		title.setTextSize(smallScreen ? 15 : 17);
		currentAlphaView.setTextSize(smallScreen ? smallAlphaSize
						:
						largeAlphaSize);
	}

	final class LoadThread extends Thread {

		private List<String> keywords;
		private HashMap<String, Integer> indexer;

		public LoadThread(List<String> keywords, HashMap<String, Integer> indexer) {
			this.keywords = keywords;
			this.indexer = indexer;
		}

		@Override
		public void run() {
			List<Candidate> source = PinyinSearch.getInstance()
							.buildSearchIndex(context, keywords, indexer);

			// what = 1 is the only message UiHandler acts on; obj carries the candidate list.
			Message msg = handler.obtainMessage();

			msg.what = 1;
			msg.obj = source;
			handler.sendMessage(msg);
		}
	}

	/**
	 * When null, row taps still dismiss the dialog, but broadcast selections are ignored without
	 * dismissing.
	 */
	public OnCountrySelectedListener listener;

	public final class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Until the adapter exists, the label is left untouched.
			if (adapter != null && adapter.countries != null
							&& currentAlphaView != null) {

				if (adapter.countries.size() > 0) {
					currentAlphaView.setVisibility(View.VISIBLE);

					// The label shows the alias of the top visible row, so it tracks the current
					// letter section while scrolling.
					Candidate info = adapter.countries.get(firstVisibleItem);
					String key = info.alias;
					currentAlphaView.setText(key);
				} else {
					currentAlphaView.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Exceptions from showing are printed, not thrown.
	 */
	public void show() {
		try {
			if (dialog != null) {
				// before the show message runs: the list may load first
				isShowing = true;
				dialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Exceptions from dismissing are printed, not thrown; the dismiss listener then unregisters
	 * the receiver.
	 */
	public void dismiss() {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnCountrySelectedListener {

		void onSelected(Map<String, String> result);
	}

	private SelectionReceiver receiver;

	private static void registerAppReceiver(Context context,
					BroadcastReceiver receiver, IntentFilter filter) {
		// Context.RECEIVER_NOT_EXPORTED
		final int receiverNotExported = 0x4;
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, receiverNotExported);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	final class SelectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(ACTION_CODE_SELECTED)) {
				if (listener == null) {
					return;
				}

				String countryName = intent
								.getStringExtra("country_name");
				String countryCode = intent
								.getStringExtra("country_code");

				if (TextUtils.isEmpty(countryName)
								|| TextUtils.isEmpty(countryCode)) {
					return;
				}

				// Dismissing fires onDismiss, which unregisters this receiver before the listener
				// is called.
				dismiss();

				Map<String, String> result = new HashMap<String, String>();
				result.put("country_name",
								countryName);
				result.put("country_code",
								countryCode);
				listener.onSelected(result);
			}
		}
	}

	final class CountryAdapter extends BaseAdapter {

		private Context context;
		private List<Candidate> countries = new ArrayList<Candidate>();

		/**
		 * Hands the first-letter index to the alphabet bar and reveals it, so the bar appears
		 * together with the list.
		 */
		private CountryAdapter(Context context, List<Candidate> countries,
						HashMap<String, Integer> indexer) {
			this.countries = countries;
			this.context = context;
			alphaBar.setAlphaIndexer(indexer);
			alphaBar.setVisibility(View.VISIBLE);
		}

		@Override
		public int getCount() {
			return countries.size();
		}

		/**
		 * Rows are read through their view tags, so the item and id lookups are not used for
		 * selection.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CountryItemHolder holder = null;
			// Standard view recycling: the holder built with a new view is stored as its tag and
			// reused afterwards.
			if (convertView == null) {
				holder = new CountryItemHolder();
				convertView = View.inflate(context,
								R.layout.listview_dialog_search, null);
				holder.firstLetter = (TextView) convertView
								.findViewById(R.id.tv_firNum);
				holder.nameText = (TextView) convertView
								.findViewById(R.id.tv_name);
				holder.codeText = (TextView) convertView
								.findViewById(R.id.tv_code);
				holder.divider = convertView
								.findViewById(R.id.view_divider);
				convertView.setTag(holder);
			} else {
				holder = (CountryItemHolder) convertView.getTag();
			}

			// A new white background that tints when pressed is built on every bind.
			Drawable bgColor = BitmapUtils.createRoundRectStateDrawable(
							Color.WHITE, 0x11000000, new float[]{0},
							android.R.attr.state_pressed);
			UiUtils.setViewBackground(convertView, bgColor);

			Candidate countryInfo = countries.get(position);
			String countryName = countryInfo.name;
			String countryCode = countryInfo.description;
			String alias = countryInfo.alias;
			// A single space is used for row 0, so the first row always shows its heading unless
			// its alias is a single space.
			String lastName = " ";

			int indexLast = position - 1;
			if (indexLast >= 0) {
				lastName = countries.get(indexLast).alias;
			}

			// A heading is shown only where the alias changes; with aliases A, A, B, headings
			// appear on rows 0 and 2.
			if (!lastName.equals(alias)) {
				holder.firstLetter.setVisibility(View.VISIBLE);
				holder.firstLetter.setText(alias);
			} else {
				holder.firstLetter.setVisibility(View.GONE);
			}

			int indexNext = position + 1;
			// A divider is drawn only when the next row has the same alias; with A, A, B, only row
			// 0 gets one, and the last row never does.
			if (indexNext <= countries.size() - 1) {
				Candidate nextInfo = countries.get(indexNext);
				if (nextInfo.alias.equals(alias)) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
			} else {
				holder.divider.setVisibility(View.GONE);
			}

			holder.nameText.setText(countryName);
			holder.codeText.setText(countryCode);

			boolean smallScreen = ScreenUtil.isSmallScreen();
			holder.firstLetter.setTextSize(smallScreen ? smallAlphaSize
							:
							largeAlphaSize);
			holder.nameText.setTextSize(smallScreen ? 13.7f : 15.7f);
			holder.codeText.setTextSize(smallScreen ? 13.7f : 15.7f);
			return convertView;
		}

		final class CountryItemHolder {

			TextView firstLetter;
			TextView nameText;
			TextView codeText;
			View divider;
		}
	}

	/**
	 * Holds the dialog weakly, so a pending message does not keep a discarded dialog alive.
	 */
	static final class UiHandler extends Handler {

		private WeakReference<SearchDialog> hostRef;

		UiHandler(SearchDialog host) {
			hostRef = new WeakReference<SearchDialog>(host);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			final SearchDialog host = hostRef.get();
			// Drops the result when the dialog is gone or not shown.
			if (host == null || !host.isShowing) {
				return;
			}

			if (msg.what == 1) {
				host.progress.setVisibility(View.GONE);
				List<Candidate> list = (List<Candidate>) msg.obj;
				new Thread() {

					@Override
					public void run() {
						// Maps each first-letter key from StringUtils.getFirstLetter to the first
						// index where it occurs; names starting A, A, B give {A=0, B=2}.
						HashMap<String, Integer> map = new HashMap<String, Integer>();
						for (int i = 0; i < list.size(); i++) {
							String firstLetter = StringUtils
											.getFirstLetter(list.get(i).name);

							if (!map.containsKey(firstLetter)) {
								map.put(firstLetter, i);
							}
						}
						TaskRunner.init();
						TaskRunner.post(new Runnable() {

							@Override
							public void run() {
								host.progress.setVisibility(View.GONE);
								// The adapter is built only once, so a later load does not replace
								// a list that is already shown.
								if (host.adapter == null) {
									host.adapter = host.new CountryAdapter(host.context, list,
													map);
									host.listView.setAdapter(host.adapter);
								}
							}
						});
					}
				}.start();
			}
		}
	}
}
