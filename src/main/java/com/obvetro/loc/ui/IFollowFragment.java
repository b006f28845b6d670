/*
 * Shows the list of people the user follows, loaded off the main thread into a RecyclerView, and
 * lets the user stop following anyone whose request was agreed. LoadFriendsThread and
 * RemoveFriendThread each show the loading dialog when they are constructed and call LocateApi in
 * run(). They report back through FollowHandler with a code: 0 list loaded, 1 load failed, 2
 * removal failed, 3 removed. FollowHandler is created in onCreate before any thread starts, and on
 * the main thread it fills the friends field and sets a new FollowAdapter, or removes one entry.
 * The adapter and SpacingDecoration both read friends.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.ContactInfo;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IFollowFragment extends BaseFragment {
	/**
	 * Created in onCreate on the main thread, so messages sent from the worker threads are handled
	 * on the main thread.
	 */
	private FollowHandler handler;
	RecyclerView recyclerView;
	private FollowAdapter adapter;
	/**
	 * Null until FollowHandler handles code 0. The adapter, the decoration and the removal step
	 * all index into it, and a removal changes it in place.
	 */
	List<ContactInfo> friends;
	/**
	 * Shown by each worker thread's constructor. It is dismissed by FollowHandler for every result
	 * code, or by onDestroyView.
	 */
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new FollowHandler(this);
		loadingDialog = new LoadingDialog(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = getLayoutInflater().inflate(R.layout.fragment_i_follow, container, false);
		this.recyclerView = (RecyclerView) v.findViewById(R.id.rcv);
		RecyclerView.ItemDecoration decoration = new SpacingDecoration();
		recyclerView.addItemDecoration(decoration);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// The thread constructor runs here on the main thread and shows the loading dialog; only
		// run() goes to the background. The handler from onCreate must already exist by then.
		new LoadFriendsThread().start();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Results that arrive after this point are dropped, so the dialog is closed here.
		loadingDialog.dismiss();
		super.onDestroyView();
	}

	/**
	 * Adapter over the fragment's friends field. FollowHandler creates a new one only after it has
	 * assigned friends from a successful load.
	 */
	final class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {

		@Override
		public int getItemCount() {
			return friends.size();
		}

		final class FollowViewHolder extends RecyclerView.ViewHolder {
			private TextView timeView, nameView, agreeView, notShareView;
			private FollowViewHolder(View view) {
				super(view);
				this.timeView = (TextView)view.findViewById(R.id.tv_time);//时间
				this.nameView = (TextView)view.findViewById(R.id.tv_name);//用户名
				this.agreeView = (TextView)view.findViewById(R.id.tv_agree);//同意状态
				this.notShareView = (TextView) view.findViewById(R.id.tv_not_share);//不愿意分享
			}
		}

		/**
		 * Styling that is the same for every row is applied once per holder here rather than on
		 * each bind: the card background, the stop-following button's pressed state, colour and
		 * text, and the text sizes.
		 */
		@Override
		public FollowAdapter.FollowViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_followme, parent, false);
			FollowViewHolder holder = new FollowViewHolder(view);
			GradientDrawable bg1 = BitmapUtils.createCornerDrawable(Color.WHITE, ScreenUtil.dp(10));
			UiUtils.setViewBackground(holder.itemView, bg1);
			StateListDrawable action1 = BitmapUtils.createRoundRectStateDrawable(0xfff3f3f3, 0xf3f3f3, new float[]{ScreenUtil.dp(5)}, android.R.attr.state_pressed);
			UiUtils.setViewBackground(holder.notShareView, action1);
			ColorStateList tcl1 = BitmapUtils.createColorStateList(0xff6e6e6e, 0x6e6e6e, android.R.attr.state_pressed);
			holder.notShareView.setTextColor(tcl1);
			holder.notShareView.setText(R.string.followme_not_attent);
			ScreenUtil.setTextSizeDp(holder.nameView, 2.6f);
			ScreenUtil.setTextSizeDp(holder.timeView, 2.4f);
			ScreenUtil.setTextSizeDp(holder.agreeView, 2.4f);
			ScreenUtil.setTextSizeDp(holder.notShareView, 2.4f);
			return holder;
		}

		@Override
		public void onBindViewHolder(FollowViewHolder holder, int i) {
			ContactInfo contact = friends.get(i);
			// The trailing space becomes part of the bold span, which sits at the name's first
			// occurrence. Example: for name "Ann " and formatted text "Following Ann ", indexOf
			// gives 10, bold covers 10 to 14, and grey covers 0 to 10 and 14 to 14.
			String name = contact.getDisplayName() + " ";
			String your = getString(R.string.locshare_i_follow_sb, name);
			SpannableStringBuilder ssb = new SpannableStringBuilder(your);
			ssb.setSpan(new StyleSpan(Typeface.BOLD),
					your.indexOf(name),
					your.indexOf(name) + name.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// The text before and after the name gets the same grey, so only the name stands out.
			ssb.setSpan(new ForegroundColorSpan(0xff565656),
					0,
					your.indexOf(name),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(0xff565656),
					your.indexOf(name) + name.length(),
					your.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.nameView.setText(ssb);
			holder.timeView.setText(contact.createTime);
			// relationshipType picks the status badge: 1 sent, 2 agreed, 3 refused. Only case 2
			// shows the stop-following button; cases 1 and 3 hide it, so a listener left on a
			// recycled holder from case 2 cannot be clicked.
			switch (contact.relationshipType) {
				case 1:
					GradientDrawable bg2 = BitmapUtils.createCornerDrawable(0xffffebe4, (float) ScreenUtil.dp(5));
					holder.agreeView.setText(R.string.locshare_sent);
					holder.agreeView.setTextColor(0xffe4785c);
					UiUtils.setViewBackground(holder.agreeView, bg2);
					holder.notShareView.setVisibility(View.GONE);
					break;
				case 2:
					GradientDrawable bg3 = BitmapUtils.createCornerDrawable(0xffffebe4, (float) ScreenUtil.dp(5));
					holder.agreeView.setText(R.string.locshare_agreed);
					holder.agreeView.setTextColor(0xffe4785c);
					UiUtils.setViewBackground(holder.agreeView, bg3);
					holder.notShareView.setVisibility(View.VISIBLE);
					// The listener looks up the row when it is clicked instead of capturing the
					// bound position, so it stays correct after rows are removed or the holder is
					// rebound.
					holder.notShareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// walk up to the item's root layout
							do {
								// Reaching a view with no parent means no ancestor had id
								// ll_parent. view is set to null so the click does nothing.
								if (view.getParent() == null) {
									view = null;
									break;
								}
								view = (View) view.getParent();
							} while (view.getId() != R.id.ll_parent);
							if(view != null) {
								int i = recyclerView.getChildAdapterPosition(view);
								// getChildAdapterPosition gives a negative value when the row has
								// no adapter position, and such clicks are ignored.
								if(i >= 0){
									ContactInfo contactInfo = friends.get(i);
									WarningDialog dialog = new WarningDialog(getContext(), "",
											getString(R.string.warning_not_attend_he, contactInfo.getDisplayName()),
											getString(R.string.warning_ok),
											getString(R.string.warning_cancel));
									dialog.show();
									dialog.listener = new WarningDialog.WarningListener() {
										@Override
										public void onOk() {
											// Removal starts only after the user confirms; cancel
											// does nothing.
											new RemoveFriendThread(contactInfo.id).start();
										}
										@Override
										public void onCancel() {
										}
									};
								}
							}
						}
					});
					break;
				case 3:
					GradientDrawable bg4 = BitmapUtils.createCornerDrawable(0xffd5d5d5, (float) ScreenUtil.dp(5));
					holder.agreeView.setText(R.string.locshare_refused);
					UiUtils.setViewBackground(holder.agreeView, bg4);
					holder.notShareView.setVisibility(View.GONE);
					break;
			}
		}
	}

	/**
	 * Gives every row 18dp on the left and right and 20dp below it. The first row also gets 20dp
	 * above, so the list starts away from the top edge.
	 */
	public final class SpacingDecoration extends RecyclerView.ItemDecoration {
		@Override
		public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			int pos = parent.getChildAdapterPosition(view);
			int dp18 = ScreenUtil.dp(18);
			if (pos == 0) {
				outRect.set(dp18, ScreenUtil.dp(20), dp18, ScreenUtil.dp(20));
			} else if (pos == friends.size() - 1) {
				outRect.set(dp18, 0, dp18, ScreenUtil.dp(20));
			} else {
				outRect.set(dp18, 0, dp18, ScreenUtil.dp(20));
			}
		}
	}

	final class LoadFriendsThread extends Thread{
		public LoadFriendsThread() {
			loadingDialog.show();
		}

		@Override
		public void run() {
			// The message is obtained from the handler and filled in on the worker thread;
			// sendMessage then passes it to the main-thread handler.
			Message m = handler.obtainMessage();
			try {
				// Network call on the worker thread. Only LocException is caught, and its message
				// becomes the text of the warning dialog shown by the handler.
				List<ContactInfo> contacts = LocateApi.getInstance().getFollowingList();
				m.what = 0;// list loaded
				m.obj = contacts;
			} catch (LocException e){
				e.printStackTrace();
				m.what = 1;// loading failed
				m.obj = e.getMessage();
			}
			handler.sendMessage(m);
		}
	}
	final class RemoveFriendThread extends Thread{
		private String friendId;
		public RemoveFriendThread(String friendId) {
			loadingDialog.show();
			this.friendId = friendId;
		}

		@Override
		public void run() {
			Message m = handler.obtainMessage();
			try {
				List<String> ids = new ArrayList<>();
				// deleteFriends takes a list, so the single id is wrapped. On success the id goes
				// back in the message so the handler can find the row.
				ids.add(friendId);
				LocateApi.getInstance().deleteFriends(ids);
				m.what = 3;// friend removed
				m.obj = friendId;
			} catch (LocException e){
				e.printStackTrace();
				m.what = 2;// removal failed
				m.obj = e.getMessage();
			}
			handler.sendMessage(m);
		}
	}

	/**
	 * Static and holding the fragment only weakly, so a pending message does not keep a destroyed
	 * fragment alive.
	 */
	static final class FollowHandler extends Handler {
		private WeakReference<IFollowFragment> fragmentRef;
		FollowHandler(IFollowFragment fragment){
			fragmentRef = new WeakReference<>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			IFollowFragment fragment = fragmentRef.get();
			// Any result, including the dialog dismissal, is dropped when
			// UiUtils.isFragmentUnavailable reports the fragment unusable.
			if(UiUtils.isFragmentUnavailable(fragment)) {
				return;
			}
			switch (msg.what) {
				case 0:
					fragment.loadingDialog.dismiss();
					fragment.friends = (List<ContactInfo>)msg.obj;
					fragment.adapter = fragment.new FollowAdapter();
					fragment.recyclerView.setAdapter(fragment.adapter);
					break;
				case 1:
				// Load failures and removal failures share one path: the dialog is closed and the
				// exception message is shown with a single acknowledge button.
				case 2:
					fragment.loadingDialog.dismiss();
					String m = (String)msg.obj;
					new WarningDialog(fragment.getContext(), "", m, fragment.getString(R.string.warning_i_know), "").show();
					break;
				case 3:
					fragment.loadingDialog.dismiss();
					String fId = (String)msg.obj;
					int index = -1;
					// Linear search by id rather than a stored position, because the list may have
					// changed while the removal ran. If the id is no longer present, nothing
					// changes.
					for(int i=0; i<fragment.friends.size(); i++) {
						if(fragment.friends.get(i).id.equals(fId)) {
							index = i;
							break;
						}
					}
					if(index >= 0) {
						fragment.friends.remove(index);
						fragment.adapter.notifyItemRemoved(index);
						// After a removal the stored flag is set to false and
						// MapActivity.ACTION_REFRESH_FRIEND is broadcast, so any reader of either
						// can tell that the friend list changed.
						AppPreferences.getInstance().putBoolean("KEY_BOL_FRIEND_LOADED", false);
						Intent intent = new Intent(MapActivity.ACTION_REFRESH_FRIEND);
						fragment.getContext().sendBroadcast(intent);
					}
					break;
			}
		}
	}
}
