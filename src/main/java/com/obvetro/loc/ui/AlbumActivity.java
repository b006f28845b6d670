/*
 * A picture picker screen that lists the device's JPEG, PNG and GIF images. After the storage read
 * permission is granted, a background thread queries the media store, groups the images by parent
 * folder and posts the folder list and the full list to a main-thread handler. The handler binds a
 * sliding folder panel and a photo grid. The grid reads currentItems, and picking a folder swaps
 * that list. In numbered multi-select mode, each picked MediaInfo stores its 1-based pick order in
 * mediaType, and the send button returns selectedItems to the caller under "selections".
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.model.MediaDirectory;
import com.obvetro.loc.model.MediaInfo;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ImageLoader;
import com.obvetro.loc.util.ImageLoader.OnBitmapLoadedListener;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册
 */
public class AlbumActivity extends BaseActivity implements OnClickListener {

	/**
	 * Passed as the query's selectionArgs, so its four entries must line up one-to-one with the
	 * four "=?" placeholders in LoadThread's selection.
	 */
	private static final String[] MIME_TYPES = { "image/jpeg", "image/png",
			"image/jpg", "image/gif" };
	private static String[] PROJECTION = { Media.DATA, Media._ID, Media.TITLE,
			Media.MIME_TYPE, Media.SIZE, Media.DATE_TAKEN, Media.DATE_MODIFIED,
			Media.DURATION };

	private TextView hintText, titleView, sendButton, selectCountView;
	private ImageView hintIcon, backIcon;
	private ListView directoryList;
	private GridView gridView;
	private PhotoAdapter gridAdapter;
	private DirectoryAdapter directoryAdapter;
	private TranslateAnimation directoryInAnim, directoryOutAnim;

	private MainHandler handler;

	/**
	 * A value of 1 turns on the numbered multi-select badges in the grid. Any other value hides
	 * the badges.
	 */
	private int selectMode = 1;

	private ArrayList<MediaInfo> selectedItems = new ArrayList<MediaInfo>();// 已选择的图片列表
	private ArrayList<MediaInfo> currentItems = new ArrayList<MediaInfo>();// 当前目录图片
	private ArrayList<MediaDirectory> directories = new ArrayList<MediaDirectory>();// 目录列表
	private String currentDirName = "";// 当前所在目录
	/**
	 * Cap on selectedItems in multi-select mode. It drops to 1 when the caller passes a
	 * selectCount of 0.
	 */
	private int maxSelectCount = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		// The "selectCount" extra sets the mode, and the default 1 stays when the extra is absent.
		// A value of 0 keeps the multi-select UI but limits the user to one picture.
		selectMode = getIntent().getIntExtra("selectCount", selectMode);
		if (selectMode == 0) {
			selectMode = 1;
			maxSelectCount = 1;
		}

		// init handler
		this.handler = new MainHandler(this);

		// init top
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		backIcon = (ImageView) findViewById(R.id.iv_back);
		StateListDrawable backImage = BitmapUtils.createStateDrawable(
				Color.WHITE, 0x88ffffff, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);
		backIcon.setImageDrawable(backImage);

		LinearLayout llTitle = (LinearLayout) findViewById(R.id.ll_title);
		llTitle.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_title);
		// The title bar height depends on the compact-layout check: 35dp when compact, otherwise
		// 50dp.
		boolean compact = ScreenUtil.isCompactLayout(this,
				UiUtils.getColorRes(R.color.theme));
		ViewGroup.LayoutParams lp = llTitle.getLayoutParams();
		if (compact) {
			lp.height = ScreenUtil.dpToPx(35);
		} else {
			lp.height = ScreenUtil.dpToPx(50);
		}
		findViewById(R.id.rl_title);

		// 字体加粗
		CommonUtils.setBoldText(titleView);

		hintIcon = (ImageView) findViewById(R.id.iv_hint);
		Bitmap htmp = BitmapUtils.createTintedAlphaBitmap(R.mipmap.album_more,
				Color.WHITE);
		hintIcon.setImageBitmap(htmp);
		// fillAfter keeps the arrow at its end angle. It stays turned 180 degrees while the folder
		// panel is open and is turned back by the "up" rotation.
		final RotateAnimation down = new RotateAnimation(0, 180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		down.setDuration(200);
		down.setRepeatCount(0);
		down.setFillAfter(true);
		final RotateAnimation up = new RotateAnimation(180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		up.setDuration(200);
		up.setRepeatCount(0);
		up.setFillAfter(true);
		final AlphaAnimation show = new AlphaAnimation(0.0f, 1.0f);
		show.setDuration(200);
		show.setRepeatCount(0);
		show.setFillAfter(true);
		final AlphaAnimation hide = new AlphaAnimation(1.0f, 0.0f);
		hide.setDuration(200);
		hide.setRepeatCount(0);
		hide.setFillAfter(true);

		// 相册目录动画
		directoryInAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		// The slide-in starts one parent height below and ends at the list's own position, taking
		// 200 ms.
		directoryInAnim.setDuration(200);
		directoryInAnim.setRepeatCount(0);
		directoryInAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				hintIcon.startAnimation(down);
				backIcon.startAnimation(hide);
				sendButton.startAnimation(hide);
				directoryList.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// The slide-out moves the list from its own position down by one parent height. The list
		// is set to GONE only at the end, so the motion stays visible.
		directoryOutAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
		directoryOutAnim.setDuration(200);
		directoryOutAnim.setRepeatCount(0);
		directoryOutAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				hintIcon.startAnimation(up);
				backIcon.startAnimation(show);
				sendButton.startAnimation(show);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				directoryList.setVisibility(View.GONE);
			}
		});

		selectCountView = (TextView) findViewById(R.id.tv_selectCount);
		selectCountView.setVisibility(View.GONE);
		selectCountView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is always String.valueOf(selectedItems.size()), so it parses as an int.
				// 1 to 9 gives a fixed 15dp red circle and 0 hides the badge. 10 or more gives a
				// wrap-content pill with 5dp side padding and a 10dp corner radius, so "12" fits.
				int value = Integer.parseInt(s.toString());
				if (value > 0 && value <= 9) {
					LayoutParams lp = selectCountView.getLayoutParams();
					lp.width = ScreenUtil.dpToPx(15);
					lp.height = ScreenUtil.dpToPx(15);
					selectCountView.setLayoutParams(lp);
					selectCountView.setPadding(0, 0, 0, 0);

					GradientDrawable shape = BitmapUtils
							.createOvalDrawable(0xffff0000);
					UiUtils.setViewBackground(selectCountView, shape);

					selectCountView.setVisibility(View.VISIBLE);
				} else if (value <= 0) {
					selectCountView.setVisibility(View.GONE);
				} else {
					int radius = ScreenUtil.dpToPx(10);
					LayoutParams lp = selectCountView.getLayoutParams();
					lp.width = LayoutParams.WRAP_CONTENT;
					lp.height = LayoutParams.WRAP_CONTENT;
					selectCountView.setLayoutParams(lp);
					int paddingH = ScreenUtil.dpToPx(5);
					int paddingV = ScreenUtil.dpToPx(0);
					selectCountView
							.setPadding(paddingH, paddingV, paddingH, paddingV);

					GradientDrawable shape = BitmapUtils
							.createCornerDrawable(0xffff0000, radius);
					UiUtils.setViewBackground(selectCountView, shape);

					selectCountView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// init send button
		sendButton = (TextView) findViewById(R.id.tv_send);
		ColorStateList ltmp = BitmapUtils.createColorStateList(Color.WHITE,
				0x88ffffff, android.R.attr.state_pressed);
		sendButton.setTextColor(ltmp);
		sendButton.setOnClickListener(this);

		// init content
		if (selectMode == 0) {
			sendButton.setVisibility(View.GONE);
		} else {
			sendButton.setVisibility(View.VISIBLE);
		}
		gridView = (GridView) findViewById(R.id.gv_content);
		directoryList = (ListView) findViewById(R.id.lv_directories);
		directoryList.setVisibility(View.GONE);
		hintText = (TextView) findViewById(R.id.tv_hint);
		hintText.setVisibility(View.GONE);

		String[] pers = { Manifest.permission.READ_EXTERNAL_STORAGE };
		// Request code 0 must match the checks in onActivityResult and onRequestPermissionsResult.
		// When permission is granted, loading starts on a new LoadThread. When it is refused, the
		// screen finishes.
		PermissionHelper.requestPermissions(this, 0, null, pers,
				new Runnable() {
					@Override
					public void run() {
						new LoadThread().start();
					}
				}, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});

		// init font size
		boolean small = ScreenUtil.isSmallScreen();
		sendButton.setTextSize(small ? 14 : 16);
		selectCountView.setTextSize(small ? 11 : 13);
		hintText.setTextSize(small ? 13.5f : 15.5f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request code 0 are handed back to PermissionHelper, which opened the
		// permission flow from onCreate.
		if (requestCode == 0) {
			PermissionHelper.checkPendingPermissions(this, requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 0) {
			PermissionHelper.onRequestPermissionsResult(this, requestCode,
					permissions);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_back:
			onBackPressed();
			break;
		case R.id.ll_title:
			// The panel's state is read from its visibility. It becomes VISIBLE at the start of
			// the slide-in and GONE only at the end of the slide-out.
			gridView.invalidate();
			if (directoryList.getVisibility() == View.VISIBLE) {
				directoryList.startAnimation(directoryOutAnim);
			} else {
				directoryList.startAnimation(directoryInAnim);
			}
			break;
		case R.id.tv_send:
			if (selectedItems.size() > 0) {
				// The selection is put on the intent that launched this screen and returned as the
				// result. Because selectedItems is an ArrayList, the Serializable overload of
				// putExtra is used. The image loader is released before finishing.
				Intent data = getIntent();
				data.putExtra("selections", selectedItems);
				setResult(RESULT_OK, data);
				ImageLoader.getInstance().release();
				finish();
			} else {
				ToastUtil.showToast(getString(R.string.album_select_sth));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While the folder panel is shown, back only slides it away. A second back releases the
		// image loader and leaves the screen.
		if (directoryList.getVisibility() == View.VISIBLE) {
			directoryList.startAnimation(directoryOutAnim);
		} else {
			ImageLoader.getInstance().release();
			super.onBackPressed();
		}
	}

	/**
	 * The handler is created in onCreate on the main thread, so messages from LoadThread run on
	 * the UI thread. The weak reference keeps queued messages from holding the activity, and
	 * messages that arrive after it is collected are dropped.
	 */
	private static class MainHandler extends Handler {

		private WeakReference<AlbumActivity> activityRef;

		private MainHandler(AlbumActivity activity) {
			this.activityRef = new WeakReference<AlbumActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlbumActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// Message 2 carries the folder list. The adapter reads the directories field on every
			// call, so replacing the reference and notifying is enough.
			case 2:
				// 相册目录
				activity.directories = (ArrayList<MediaDirectory>) msg.obj;
				if (activity.directoryAdapter == null) {
					activity.directoryAdapter = activity.new DirectoryAdapter();
					activity.directoryList.setAdapter(activity.directoryAdapter);
				} else {
					activity.directoryAdapter.notifyDataSetChanged();
				}
				break;
			// Message 3 carries the same list object as the "all" folder's medias, so currentItems
			// shares it with the first folder entry. The grid is scrolled back to the top.
			case 3:
				// 显示所有照片
				activity.currentItems = (ArrayList<MediaInfo>) msg.obj;
				if (activity.gridAdapter == null) {
					activity.gridAdapter = activity.new PhotoAdapter();
					activity.gridView.setAdapter(activity.gridAdapter);
				} else {
					activity.gridAdapter.notifyDataSetChanged();
				}
				// 隐藏提示
				activity.hintText.setVisibility(View.GONE);
				// 滚动位置
				activity.gridView.setSelection(0);
				break;
			}
		}
	}

	/**
	 * The thread first builds a map from image id to mini-thumbnail path. It then queries the
	 * images newest-modified first and groups them by folder. It sends message 2 (folders) and
	 * then message 3 (all images), and the handler processes them in that order.
	 */
	private class LoadThread extends Thread {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			ContentResolver resolver = getContentResolver();
			ArrayList<MediaInfo> medias = new ArrayList<MediaInfo>();
			ArrayList<MediaDirectory> rawDirectories = new ArrayList<MediaDirectory>();

			Map<String, String> thumbMap = new HashMap<String, String>();
			String[] thumbColumns = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
			Cursor thumbCur = null;
			try {
				thumbCur = Thumbnails.queryMiniThumbnails(resolver,
						Thumbnails.EXTERNAL_CONTENT_URI,
						Thumbnails.MINI_KIND, thumbColumns);
				// If an image id appears more than once, the later thumbnail path replaces the
				// earlier one in the map. Images without a thumbnail get null from thumbMap.get.
				if (thumbCur != null && thumbCur.moveToFirst()) {
					do {
						thumbMap.put(thumbCur.getString(thumbCur
								.getColumnIndex(Thumbnails.IMAGE_ID)),
								thumbCur.getString(thumbCur
										.getColumnIndex(Thumbnails.DATA)));
					} while (thumbCur.moveToNext());
				}
			} finally {
				if (thumbCur != null) {
					thumbCur.close();
				}
			}

			Cursor cursor = null;

			String[] projection;
			// The WIDTH and HEIGHT columns are requested only on Jelly Bean and later. The read
			// below uses the same version check, so the projection and the reads must change
			// together. On older versions, width and height stay 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				String[] tmp = { Media._ID, Media.DATA, Media.SIZE,
						Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT,
						Media.DATE_MODIFIED };
				projection = tmp;
			} else {
				String[] tmpXX = { Media._ID, Media.DATA, Media.SIZE,
						Media.MIME_TYPE, Media.DATE_MODIFIED };
				projection = tmpXX;
			}

			try {
				// The selection is four MIME_TYPE equality tests joined by "or", one for each
				// MIME_TYPES entry.
				String selection = Media.MIME_TYPE + "=? or " + Media.MIME_TYPE
						+ "=? or " + Media.MIME_TYPE + "=? or "
						+ Media.MIME_TYPE + "=?";
				String[] selectionArgs = MIME_TYPES;
				String sortOrder = Media.DATE_MODIFIED + " desc";
				cursor = resolver.query(Media.EXTERNAL_CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String path = cursor.getString(cursor
								.getColumnIndex(Media.DATA));
						String id = cursor.getString(cursor
								.getColumnIndex(Media._ID));
						String size = cursor.getString(cursor
								.getColumnIndex(Media.SIZE));
						String mimeType = cursor.getString(cursor
								.getColumnIndex(Media.MIME_TYPE));
						int width = 0;
						int height = 0;
						File imageFile = new File(path);
						// Rows whose file is missing or empty on disk are skipped entirely. They
						// appear in no folder and in no list.
						if (imageFile.exists() && imageFile.length() > 0) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								width = cursor.getInt(cursor
										.getColumnIndex(Media.WIDTH));
								height = cursor.getInt(cursor
										.getColumnIndex(Media.HEIGHT));
							}
							long dateModified = cursor.getLong(cursor
									.getColumnIndex(Media.DATE_MODIFIED));

							MediaInfo mediaInfo = new MediaInfo(id, path,
									thumbMap.get(id), size, mimeType, width,
									height, dateModified);
							int screenWidth = ScreenUtil.getScreenWidth();
							screenWidth = Math.min(screenWidth, 540);

							// Duplicates are detected with MediaInfo equality through a linear
							// contains scan. A row that equals an earlier one is added to neither
							// the full list nor any folder.
							if (!medias.contains(mediaInfo)) {
                                medias.add(mediaInfo);

                                MediaDirectory targetDirectory = null;
                                File file = new File(path);
                                String directoryPath = file.getParent();
                                // 填充相册目录信息
                                for (MediaDirectory md : rawDirectories) {
                                    if (md.directoryPath.equalsIgnoreCase(directoryPath)) {
                                        targetDirectory = md;
                                        break;
                                    }
                                }
                                if (targetDirectory == null) {
                                    targetDirectory = new MediaDirectory();
                                    targetDirectory.medias = new ArrayList<MediaInfo>();
                                    targetDirectory.directoryPath = directoryPath;
                                    rawDirectories.add(targetDirectory);
                                }
                                targetDirectory.medias.add(mediaInfo);
                            }
						}
					} while (cursor.moveToNext());
				}
				// Only the full list is re-sorted, using MediaInfo's natural order. Each folder
				// list keeps the query's newest-modified-first order.
				Collections.sort(medias);
				// The pseudo-folder for all images uses the album title as its path and goes to
				// index 0. currentDirName is set to the same title so this row starts out
				// highlighted.
				MediaDirectory allDirectory = new MediaDirectory();
				currentDirName = getString(R.string.album_title);
				allDirectory.directoryPath = getString(R.string.album_title);
				allDirectory.medias = medias;
				rawDirectories.add(0, allDirectory);

				// 相册目录消息
				Message leftMessage = handler.obtainMessage();
				// The folder message is sent before the photo message. The grid message also hides
				// the hint text.
				leftMessage.what = 2;
				leftMessage.obj = rawDirectories;
				handler.sendMessage(leftMessage);
				// 所有照片消息
				Message middleMessage = handler.obtainMessage();
				middleMessage.what = 3;
				middleMessage.obj = medias;
				handler.sendMessage(middleMessage);
				thumbMap.clear();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * 相册目录适配器
	 */
	final class DirectoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return directories.size();
		}

		/**
		 * Rows are bound straight from directories by position, so no item object or id is
		 * exposed.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			final View root;
			if (convertView == null) {
				root = View.inflate(AlbumActivity.this,
						R.layout.listview_album_dir, null);
				holder = new ViewHolder();
				holder.thumbView = (ImageView) root
						.findViewById(R.id.iv_dirPic);
				holder.nameText = (TextView) root.findViewById(R.id.tv_dirName);
				holder.countText = (TextView) root
						.findViewById(R.id.tv_dirNums);

				root.setTag(holder);
			} else {
				root = convertView;
				holder = (ViewHolder) root.getTag();
			}

			// The position indexes the current directories list. Index 0 is the pseudo-folder for
			// all images.
			MediaDirectory directory = directories.get(position);
			List<MediaInfo> medias = directory.medias;
			int count = medias.size();

			holder.countText.setText(String.valueOf(count));
			String directoryPath = directory.directoryPath;
			// The display name is the text after the last '/'. For example,
			// "/storage/emulated/0/DCIM/Camera" becomes "Camera". A path with no slash, or ending
			// in one, is shown whole, as the pseudo-folder's title is.
			int index = directoryPath.lastIndexOf("/");
			String name = directoryPath;
			if (index >= 0 && index + 1 < directoryPath.length()) {
				name = directoryPath.substring(index + 1);
			}
			final String clickedName = name;
			holder.nameText.setText(name);

			// 设置图标大小
			LayoutParams lp = holder.thumbView.getLayoutParams();
			int iconSize = ScreenUtil.dpToPx(75);
			lp.width = iconSize;
			lp.height = iconSize;

			// 缩略图数据
			if (holder.thumbView.getTag() != null) {
				String oldPath = (String) holder.thumbView.getTag();
				ImageLoader.getInstance().unregisterPath(oldPath);
			}
			Bitmap bitmap = null;
			if (medias.size() > 0) {
				// The folder's first image is used as its cover. With the query order, that is the
				// most recently modified image in the folder.
				String directoryThumbPath = medias.get(0).path;
				ImageLoader.getInstance().registerPath(directoryThumbPath);
				holder.thumbView.setTag(directoryThumbPath);
				bitmap = ImageLoader.getInstance().loadBitmap(
						directoryThumbPath,
						iconSize,
						iconSize,
						new OnBitmapLoadedListener() {
							@Override
							public void onLoaded(final Bitmap loaded,
									final String path) {
								// View work is posted to the UI thread. findViewWithTag(path)
								// finds only a row whose image view still carries this path, so a
								// recycled row now showing another folder is not overwritten.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (loaded == null) {
											return;
										}

										BitmapDrawable drawable = new BitmapDrawable(
												getResources(), loaded);
										View updated = directoryList
												.findViewWithTag(path);
										if (updated != null) {
											UiUtils.setViewBackground(updated,
													drawable);
										}
									}
								});
							}
						}, position);
			}
			// A non-null bitmap returned directly is shown at once. Otherwise a faint translucent
			// fill stays until the listener delivers one.
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						bitmap);
				UiUtils.setViewBackground(holder.thumbView, drawable);
			} else {
				holder.thumbView.setBackgroundColor(0x11000000);
			}

			// 设置相册列表背景
			if (currentDirName.equals(name)) {
				UiUtils.setViewBackground(root, BitmapUtils
						.createRoundRectStateDrawable(0x22000000, 0x22000000,
								null, android.R.attr.state_pressed));
			} else {
				UiUtils.setViewBackground(root, BitmapUtils
						.createRoundRectStateDrawable(0xfff4f4f4, 0x22000000,
								null, android.R.attr.state_pressed));
			}

			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Picking a folder points the grid at that folder's own list and scrolls it to
					// the top. It slides the panel away, then rebinds the folder list so the new
					// row is highlighted and the title shows the folder name.
					MediaDirectory currentDirectory = directories
							.get(position);
					currentItems = currentDirectory.medias;
					gridAdapter.notifyDataSetChanged();
					gridView.setSelection(0);
					directoryList.startAnimation(directoryOutAnim);

					currentDirName = clickedName;
					directoryAdapter.notifyDataSetChanged();
					titleView.setText(clickedName);
				}
			});

			boolean small = ScreenUtil.isSmallScreen();
			holder.nameText.setTextSize(small ? 14 : 16);
			holder.countText.setTextSize(small ? 12 : 14);

			return root;
		}

		final class ViewHolder {
			ImageView thumbView;
			TextView nameText;
			TextView countText;
		}
	}

	/**
	 * 照片适配器
	 */
	final class PhotoAdapter extends BaseAdapter {
		private int itemSize;

		PhotoAdapter() {
			// Each cell is a quarter of the screen width after 4dp is taken off. For example, on a
			// 1080px screen at density 3, 4dp is 12px, giving (1080 - 12) / 4 = 267px.
			itemSize = (int) ((ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(4.0f)) / 4.0f);
		}

		@Override
		public int getCount() {
			return currentItems.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View root = null;
			PhotoHolder holder;
			if (convertView == null) {
				root = View.inflate(AlbumActivity.this,
						R.layout.gridview_album_item, null);
				holder = new PhotoHolder();
				holder.thumbView = (ImageView) root.findViewById(R.id.iv_thumb);
				holder.selectText = (TextView) root
						.findViewById(R.id.tv_select);
				holder.selectLayout = (RelativeLayout) root
						.findViewById(R.id.rl_select);

				root.setTag(holder);
			} else {
				root = convertView;
				holder = (PhotoHolder) root.getTag();
			}

			final MediaInfo media = currentItems.get(position);

			// In multi-select mode, mediaType holds the picture's 1-based pick order, and 0 means
			// not picked. Because the value lives on the MediaInfo, the badge is rebuilt correctly
			// whenever a cell is rebound or a folder is switched.
			if (selectMode == 1) {
				// 选择多个
				int mediaId = media.mediaType;
				final PhotoHolder selectHolder = holder;
				if (mediaId > 0) {
					setNumberBadge(holder.selectText, mediaId);
					holder.selectText.setText(String.valueOf(mediaId));
				} else {
					setEmptyBadge(holder.selectText);
					holder.selectText.setText("");
				}
				holder.selectText.setVisibility(View.VISIBLE);
				holder.selectLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 选择/取消选择
						if (selectedItems.contains(media)) {
							media.mediaType = 0;
							// 重新排序序号
							int startPos = selectedItems.indexOf(media) + 1;
							for (int i = startPos; i < selectedItems.size(); i++) {
								MediaInfo md = selectedItems.get(i);
								int mdId = i;
								md.mediaType = mdId;

								// Only on-screen cells are redrawn here. If the picture is in
								// another folder (indexOf gives -1) or scrolled out of view,
								// getChildAt gets an out-of-range index and returns null. Such a
								// cell picks up its number from mediaType when it is next bound.
								int ji = currentItems.indexOf(md);
								int fvp = gridView.getFirstVisiblePosition();
								View target = gridView.getChildAt(ji - fvp);
								if (target != null) {
									TextView tv = (TextView) target
											.findViewById(R.id.tv_select);
									setNumberBadge(tv, mdId);
									tv.setText(String.valueOf(mdId));
								}
							}

							selectedItems.remove(media);
							setEmptyBadge(selectHolder.selectText);
							selectHolder.selectText.setText("");
						} else {
							// New picks are refused once the cap is reached. They are also refused
							// if the file has disappeared or is empty since loading. An accepted
							// pick gets the number size + 1.
							if (selectedItems.size() >= maxSelectCount) {
								ToastUtil.showToast(getString(
										R.string.album_max_pic_num,
										String.valueOf(maxSelectCount)));
							} else {
								String path = media.path;
								File file = new File(path);
								if (!file.exists() || !(file.length() > 0)) {
									ToastUtil
											.showToast(getString(R.string.warning_pic_not_found));
								} else {
									int mediaId = selectedItems.size() + 1;
									media.mediaType = mediaId;

									selectedItems.add(media);
									setNumberBadge(selectHolder.selectText,
											mediaId);
									selectHolder.selectText.setText(String
											.valueOf(mediaId));
								}
							}

						}
						// Updating this text fires the TextWatcher set in onCreate, which resizes
						// or hides the count badge.
						selectCountView
								.setText(String.valueOf(selectedItems.size()));
					}
				});
			} else {
				// 选择一个或直接发送
				holder.selectText.setVisibility(View.GONE);
				holder.thumbView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String path = media.path;
						File file = new File(path);
						boolean reg = false;
						if (file.exists() && file.length() > 0) {
							String size = BitmapUtils.getImageSize(path);
							int width = BitmapUtils.getImageWidth(size);
							int height = BitmapUtils.getImageHeight(size);
							if (width < 0 || height < 0) {
								ToastUtil
										.showToast(getString(R.string.album_pic_cannot_reg));
							} else {
								reg = true;
							}
						} else {
							ToastUtil
									.showToast(getString(R.string.warning_pic_not_found));
						}

                        if (reg) {
                            selectedItems.add(media);
                            sendButton.performClick();
                        }
					}
				});
			}

			// 加载和设置图片
			LayoutParams lp = holder.thumbView.getLayoutParams();
			lp.width = lp.height = itemSize;
			final String imagePath = media.path;
			// The same tag scheme as the folder list is used here. The tag lets the load callback
			// find, through findViewWithTag, the cell still showing this path.
			if (holder.thumbView.getTag() != null) {
				String oldPath = (String) holder.thumbView.getTag();
				ImageLoader.getInstance().unregisterPath(oldPath);
			}
			ImageLoader.getInstance().registerPath(imagePath);
			holder.thumbView.setTag(imagePath);
			Bitmap bitmap = ImageLoader.getInstance().loadBitmap(imagePath,
					itemSize, itemSize, new OnBitmapLoadedListener() {
						@Override
						public void onLoaded(final Bitmap loaded,
								final String loadedPath) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loaded == null) {
										return;
									}

									BitmapDrawable drawable = new BitmapDrawable(
											getResources(), loaded);
									View updated = gridView
											.findViewWithTag(loadedPath);
									if (updated != null) {
										UiUtils.setViewBackground(updated,
												drawable);
									}
								}
							});
						}
					}, position);
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						bitmap);
				UiUtils.setViewBackground(holder.thumbView, drawable);
			} else {
				holder.thumbView.setBackgroundColor(0x11000000);
			}

			// 查看照片
			holder.thumbView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String path = media.path;
					Intent intent = new Intent(AlbumActivity.this,
							PicPreviewActivity.class);
					intent.putExtra("path", path);
					startActivity(intent);
				}
			});

            boolean small = ScreenUtil.isSmallScreen();
            holder.selectText.setTextSize(small ? 13 : 15);

            return root;
		}

		final class PhotoHolder {
			ImageView thumbView;
			TextView selectText;
			RelativeLayout selectLayout;
		}

		/**
		 * The empty state is a fixed 18dp outlined circle drawn with a 0.8dp stroke.
		 */
		private void setEmptyBadge(TextView textView) {
			LayoutParams layoutParams = textView.getLayoutParams();
			layoutParams.width = ScreenUtil.dpToPx(18);
			layoutParams.height = ScreenUtil.dpToPx(18);
			textView.setPadding(0, 0, 0, 0);
			textView.setLayoutParams(layoutParams);

			// 描边圆
			Drawable dashCircle = BitmapUtils.createStrokedOval(0x11000000,
					0xfffcfcfc, ScreenUtil.dpToPx(0.8f));
			UiUtils.setViewBackground(textView, dashCircle);
		}

		/**
		 * Pick numbers 1 to 9 get a fixed 18dp solid circle. Any other number, for example 10 or
		 * more, gets a wrap-content pill with 5dp side padding and a 10dp corner radius, so two
		 * digits fit.
		 */
		private void setNumberBadge(TextView textView, int mediaId) {
			if (mediaId > 0 && mediaId <= 9) {
				LayoutParams layoutParams = textView.getLayoutParams();
				layoutParams.width = ScreenUtil.dpToPx(18);
				layoutParams.height = ScreenUtil.dpToPx(18);
				textView.setPadding(0, 0, 0, 0);
				textView.setLayoutParams(layoutParams);

				// 选择标记
				Drawable solidCircle = BitmapUtils
						.createOvalDrawable(0xfff05251);
				UiUtils.setViewBackground(textView, solidCircle);

			} else {
				int radius = ScreenUtil.dpToPx(10);
				LayoutParams layoutParams = textView.getLayoutParams();
				layoutParams.width = LayoutParams.WRAP_CONTENT;
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				textView.setLayoutParams(layoutParams);
				int paddingH = ScreenUtil.dpToPx(5);
				int paddingV = ScreenUtil.dpToPx(0);
				textView.setPadding(paddingH, paddingV, paddingH, paddingV);

				// 选择标记
				Drawable solidCircle = BitmapUtils.createCornerDrawable(
						0xfff05251, radius);
				UiUtils.setViewBackground(textView, solidCircle);
			}
		}
	}
}
