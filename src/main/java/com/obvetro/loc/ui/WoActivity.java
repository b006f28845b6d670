/*
 * A screen that shows a six-row list: a header row with the account's nickname, phone number,
 * round portrait and VIP status, and five menu rows that open other screens or a share popup. The
 * header reads the account through LocateApi.loadAccount each time it is bound. It is re-bound
 * with notifyItemChanged(0) after pull-to-refresh, after a nickname edit, when an upload finishes,
 * or when a pay-success or location-refresh broadcast arrives. A portrait change runs camera or
 * album, then CropActivity, then onActivityResult, then PortraitUploadThread, whose outcome
 * reaches the UI through UiHandler. Deleting the portrait runs the same thread with no file.
 */
package com.obvetro.loc.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.obvetro.loc.R;
import com.obvetro.loc.model.ShareContent;
import com.obvetro.loc.model.UserSession;
import com.obvetro.loc.util.AppLogger;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.ColorUtils;
import com.obvetro.loc.util.DeleteObjectCallback;
import com.obvetro.loc.util.FileUtil;
import com.obvetro.loc.util.HashUtils;
import com.obvetro.loc.util.ImageLoader2;
import com.obvetro.loc.util.ImageLoader2.BitmapCallback;
import com.obvetro.loc.util.LocException;
import com.obvetro.loc.util.LocateApi;
import com.obvetro.loc.util.PermissionHelper;
import com.obvetro.loc.util.ScreenUtil;
import com.obvetro.loc.util.UiUtils;
import com.obvetro.loc.widget.BottomMenuDialog;
import com.obvetro.loc.widget.BottomMenuDialog.ItemSelectListener;
import com.obvetro.loc.widget.LoadingDialog;
import com.obvetro.loc.widget.ModifyNickDialog;
import com.obvetro.loc.widget.ModifyNickDialog.OnSubmitListener;
import com.obvetro.loc.widget.SharePopup;
import com.obvetro.loc.widget.SharePopup.ShareListener;
import com.obvetro.loc.widget.SharePopupAnimationListener;
import com.obvetro.loc.widget.ToastUtil;
import com.obvetro.loc.widget.WarningDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WoActivity extends BaseActivity implements OnClickListener{

	/**
	 * These request codes link each startActivityForResult call to a branch of onActivityResult.
	 * Camera and album both lead to the crop screen, and the crop result starts the upload thread.
	 */
	private static final int REQUEST_CODE_TAKE_PIC = 5;
	private static final int REQUEST_CODE_SELECT_FROM_ALBUM = 6;
	private static final int REQUEST_CODE_CROP = 7;
	/**
	 * PortraitUploadThread puts one of these codes in Message.what, and UiHandler switches on it.
	 */
	private static final int UI_WHAT_FINISH = 0;
	private static final int UI_WHAT_WARNING = 1;
	
	private RecyclerView recyclerView;
	/**
	 * Shared by the refresh listener, RefreshReceiver, UiHandler and the nickname dialog, which
	 * all re-bind only position 0.
	 */
	private MenuAdapter adapter;
	/**
	 * PortraitUploadThread's constructor shows this dialog on the calling thread. UiHandler
	 * dismisses it for both outcomes.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Created in onCreate before any PortraitUploadThread can exist, so run() always has a handler
	 * to post to.
	 */
	private UiHandler handler;
	/**
	 * Registered on the application context in onCreate. onDestroy unregisters it on that same
	 * context and nulls it, so a second onDestroy call does nothing.
	 */
	private RefreshReceiver receiver;
	private SwipeRefreshLayout refreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wo);
		
		boolean supportTransLucentWindow = ScreenUtil.checkImmersive(this, 16316664);
		ScreenUtil.setImmersive(this, true);
		// When the window can draw under the status bar, the placeholder v_adjust takes the status
		// bar's height, so the content below it starts under the bar.
		if(supportTransLucentWindow){
			View v_adjust = findViewById(R.id.v_adjust);
			int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
			ViewGroup.LayoutParams params = v_adjust.getLayoutParams();
			params.height = statusBarHeight;
		}
		
		loadingDialog = new LoadingDialog(this);
		
		handler = new UiHandler(this);
		receiver = new RefreshReceiver();
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(MemberActivity.ACTION_PAY_SUCCESS);
		myIntentFilter.addAction(MapActivity.ACTION_LOCATION_REFRESH);
		// The application context outlives this activity, so the unregister in onDestroy is the
		// only thing that stops the broadcasts reaching a finished screen.
		getApplicationContext().registerReceiver(receiver, myIntentFilter);
		
		//关闭按钮
		ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setImageDrawable(BitmapUtils.createStateDrawable(0xFF000000, 0x11000000, R.mipmap.back, R.mipmap.back, android.R.attr.state_pressed));
		iv_close.setOnClickListener(this);
		
		/*获取SwipeRefreshLayout  */  
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);  
        /*设置刷新时动画的颜色，可以设置4个 */  
        refreshLayout.setColorSchemeColors(UiUtils.getColorRes(R.color.theme));  
        // Pull-to-refresh clears the account-loaded flag before calling loadAccount.
        // PortraitUploadThread sets the same key to true after it writes a fresh .account cache
        // file.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				//刷新获取个人信息
				ArrayList<String> errorBuilder = new ArrayList<String>();
				AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
				LocateApi.getInstance().loadAccount(errorBuilder);
				// The header is re-bound only when loadAccount reported no error. The spinner is
				// stopped in both cases.
				if(errorBuilder.size() <= 0){
					adapter.notifyItemChanged(0);
				}
				refreshLayout.setRefreshing(false); 
			}
		});
		
		//列表
		recyclerView = (RecyclerView)findViewById(R.id.rcv);
		DividerDecoration dividerDecoration = new DividerDecoration();
		recyclerView.addItemDecoration(dividerDecoration);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new MenuAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_close:
			onBackPressed();
			break;
		}
	}

	/**
	 * Draws a 1px line under each attached child except the first, inset 30dp on both sides. It
	 * also sets item offsets: 18dp side padding, a 20dp gap above row 1 and a 20dp gap below row
	 * 5.
	 */
	public final class DividerDecoration extends RecyclerView.ItemDecoration {
	
		private int dividerWidth = 1;  //item间的分割线宽度  
	          
		@Override  
		public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {  
			super.onDraw(c, parent, state);  
			//从第二个子项开始画分割线  
			final int childSize = parent.getChildCount();  
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#11000000"));
			paint.setStyle(Paint.Style.STROKE);//设置无填充
			paint.setStrokeWidth(dividerWidth);//设置线宽
			  
			// i counts attached child views, not adapter positions, so the topmost visible child
			// never gets a line, whichever row it is.
			for(int i=1; i<childSize; i++){  
				final View child = parent.getChildAt(i);  
				// The line sits on the child's bottom edge, inside the dividerWidth bottom offset
				// that getItemOffsets reserves.
				c.drawLine(child.getLeft()+ScreenUtil.dpToPx(30.0F), child.getBottom(), child.getRight()-ScreenUtil.dpToPx(30.0F), child.getBottom(), paint);
			}  
		}  
	  
		@Override  
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {  
			// getChildAdapterPosition returns -1 for a view without a position, and that case
			// falls into the last branch.
			final int position = parent.getChildAdapterPosition(view);  
			int padding = ScreenUtil.dpToPx(18.0F);
			// Row 1 gets a 20dp top gap that separates the header from the menu card. Row 5 gets a
			// 20dp bottom gap and no divider space. Every other row gets 1px at the bottom.
			if (position == 1) {
				outRect.set(padding, ScreenUtil.dpToPx(20.0F), padding, dividerWidth);
			} else if(position == 5){
				outRect.set(padding, 0, padding, ScreenUtil.dpToPx(20.0F));
			} else if(position == 0){
				outRect.set(padding, 0, padding, dividerWidth);  
			} else if(position != 0){
				outRect.set(padding, 0, padding, dividerWidth);  
			}
		}  
	}  

	/**
	 * The item count is fixed at 6. getItemViewType maps position 0 to the header layout (type 0)
	 * and positions 1 to 5 to menu rows (type 1).
	 */
	final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		
		@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Stays null only for a view type other than 0 or 1, and getItemViewType never returns
			// one.
			RecyclerView.ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = null;
			MenuViewHolder menuViewHolder = null;
			switch(viewType){
			case 0:
				itemView = inflater.inflate(R.layout.recycler_wo_head, parent, false);
				HeadViewHolder headViewHolder = new HeadViewHolder(itemView);
				holder = headViewHolder;
				
				//按比例缩放 背景
				ViewGroup.LayoutParams params = headViewHolder.chargeLayout.getLayoutParams();
				// The card spans the screen minus the two 18dp side paddings and keeps a 1121:310
				// ratio. At 1080px wide and 3px per dp: 1080-108=972, height 972/1121*310=268,
				// corner radius 972/1121*45=39, card image width 486-30=456, height
				// 456/522*280=244.
				int vipCardWidth = ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(36.0F);
				params.width = vipCardWidth;
				params.height = (int) (vipCardWidth / 1121f * 310);
				
				int vipRadius = (int) (vipCardWidth / 1121f * 45);
				//按比例缩放 会员卡
				ViewGroup.LayoutParams params2 = headViewHolder.vipCardImage.getLayoutParams();
				int cardWidth = (int) (vipCardWidth / 2f - ScreenUtil.dpToPx(10.0F));
				params2.width = cardWidth;
				params2.height = (int) (cardWidth / 522f * 280);
				
				//背景色
				int lightThemeColor = UiUtils.getColorRes(R.color.lightTheme);
				// Horizontal gradient from the light theme colour to ColorUtils.adjustAlpha of
				// that colour with factor 0.75, with corners rounded by the scaled radius.
				int[] colors = new int[] { lightThemeColor, ColorUtils.adjustAlpha(lightThemeColor, 0.75f)};//分别为开始颜色，结束颜色
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);   
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setCornerRadius(vipRadius);
				UiUtils.setViewBackground(headViewHolder.headLayout, gradientDrawable);
				ColorStateList clickUnlockColorStateList = BitmapUtils.createColorStateList(0xFFFFCC0C, 0x33FFCC0C, android.R.attr.state_pressed);
				headViewHolder.clickUnlockText.setTextColor(clickUnlockColorStateList);
				//设置假加粗
				headViewHolder.nameText.getPaint().setFakeBoldText(true);
				headViewHolder.unlockText.getPaint().setFakeBoldText(true);
				headViewHolder.clickUnlockText.getPaint().setFakeBoldText(true);
				//文字大小
				boolean smallScreen = ScreenUtil.isSmallScreen();
				headViewHolder.nameText.setTextSize(smallScreen?15:16);
				headViewHolder.numberText.setTextSize(smallScreen?12:13);
				headViewHolder.unlockText.setTextSize(smallScreen?16:17);
				headViewHolder.clickUnlockText.setTextSize(smallScreen?12:13);
				break;
			case 1:
				itemView = inflater.inflate(R.layout.recycler_wo_item, parent, false);
				menuViewHolder = new MenuViewHolder(itemView);
				holder = menuViewHolder;
				
				// The arrow image changes alpha while the row is pressed.
				StateListDrawable stateListDrawable = BitmapUtils.createPressedAlphaDrawable(125, R.mipmap.wo_next);
				menuViewHolder.next.setImageDrawable(stateListDrawable);
				boolean smallScreen2 = ScreenUtil.isSmallScreen();
				menuViewHolder.name.setTextSize(smallScreen2?14:15);
				break;
			default:
				break;
			}
			
			return holder;
		}
		
		@Override
        public void onBindViewHolder(RecyclerView.ViewHolder rcvholder, int position) {
			int type = getItemViewType(position);
			switch(type){
			case 0:
				final HeadViewHolder headViewHolder = (HeadViewHolder) rcvholder;
				
				// phoneNum is filled only when the logged-in flag is set, loadAccount reported no
				// error and the phone number is non-empty. Any other case, including a logged-in
				// account with no phone, shows the login prompt.
				boolean logined = AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED");
				ArrayList<String> errorBuilder = new ArrayList<String>();
				UserSession user = LocateApi.getInstance().loadAccount(errorBuilder);
				String phoneNum = "";
				//loadAccount出现异常 直接按未登录状态
				if(logined && errorBuilder.size() <= 0) {//已登录
					if(!TextUtils.isEmpty(user.phoneNumber)){//服务器获取信息成功
						phoneNum = user.phoneNumber;
					}
				}
				if(TextUtils.isEmpty(phoneNum)){//未登录或信息缺失 显示去登录
					headViewHolder.nameText.setText(R.string.wo_to_login);
					headViewHolder.numberText.setVisibility(View.GONE);
					ColorStateList toLoginColorStateList = BitmapUtils.createColorStateList(0xFFFFFFFF, 0x88FFFFFF, android.R.attr.state_pressed);
					headViewHolder.nameText.setTextColor(toLoginColorStateList);
					// Holders are reused, so each bind replaces the name's click listener to match
					// the current state: login screen or nickname dialog.
					headViewHolder.nameText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent i = new Intent(WoActivity.this, LoginActivity.class);
							startActivity(i);
						}
					});
				} else {
					String nickname = "";
					// Falls back to the default name string when loadAccount failed or the
					// nickname is empty.
					if(errorBuilder.size() <= 0) {//服务器获取信息成功
						if(!TextUtils.isEmpty(user.nickName)){
							nickname = user.nickName;
						}
					}
					if(TextUtils.isEmpty(nickname)){//信息缺失 显示默认昵称
						headViewHolder.nameText.setText(R.string.wo_name);
					} else {
						headViewHolder.nameText.setText(nickname);
					}

					headViewHolder.numberText.setVisibility(View.VISIBLE);
					headViewHolder.numberText.setText(phoneNum);
					
					headViewHolder.nameText.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// After a submit the header is re-bound, so it re-reads the account
							// through loadAccount.
							ModifyNickDialog modifyNickDialog = new ModifyNickDialog(WoActivity.this, null);
							modifyNickDialog.show();
							modifyNickDialog.listener = new OnSubmitListener() {
								
								@Override
								public void onSubmit(String nickName) {
									adapter.notifyItemChanged(0);
								}
							};
						}
					});
				}
				
				//头像
				String contentUrl = "";
				// The portrait URL is used only when logged in with no load error. Otherwise it
				// stays empty, no load starts and the default image stays visible.
				if(errorBuilder.size() <= 0 && logined) {
					contentUrl = user.headImgUrl;
				}
				//imageView设置tag 防止刷新之后图片错乱
				final String url = contentUrl;
				//保存url 如果未能获取则传空串
				headViewHolder.portraitImage.setTag(url);
				headViewHolder.defaultImage.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(url)){
					final ImageView portrait = headViewHolder.portraitImage;
					ImageLoader2.getInstance().loadBitmap(url, new BitmapCallback() {
						
						@Override
						public void onLoaded(Bitmap rawBitmap, String rawUrl, String tag) {
							if(((String)portrait.getTag()).equals(tag)){
								//按比例缩放到60dp宽 再裁成圆形
								int circleWidth = ScreenUtil.dpToPx(60.0F);
								// Scales to 60dp wide and keeps the aspect ratio. At 3px per dp a
								// 400x300 source becomes 180 by 180/400*300=135, which
								// toCircleBitmap then turns into the round image.
								Bitmap roundRectBitmap = Bitmap.createScaledBitmap(rawBitmap, circleWidth, (int) (circleWidth * 1f/rawBitmap.getWidth() * rawBitmap.getHeight()), false);
								Bitmap circleBitmap = BitmapUtils.toCircleBitmap(roundRectBitmap);
								portrait.setImageBitmap(circleBitmap);
								headViewHolder.defaultImage.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onError() {
							//空实现
						}
					});
				}
				// Logged out, the click opens the login screen. Logged in, the bottom menu is
				// built in a Runnable that is handed to PermissionHelper with storage and camera
				// permissions and request code 4.
				headViewHolder.headRegion.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean logined = AppPreferences.getInstance().getBoolean("KEY_BOL_LOGINED");
						if (!logined) {
							Intent i = new Intent(WoActivity.this, LoginActivity.class);
							startActivity(i);
						} else {
							String[] permissions2 = new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.CAMERA
									};
							Runnable r = new Runnable() {

								@Override
								public void run() {
									// "View large" appears only when BitmapUtils finds an image
									// size for the bmpCache file named by the hash of headImgUrl.
									// PortraitUploadThread renames new uploads to that same name.
									// "Delete" appears only when a portrait URL exists. Camera and
									// album are always offered.
									List<Integer> items = new ArrayList<Integer>();
									File file = new File(FileUtil.getCacheSubDir("bmpCache"), HashUtils.hash(user.headImgUrl));
									String imageSize = BitmapUtils.getImageSize(file.getAbsolutePath());
									if(!TextUtils.isEmpty(imageSize)){
										items.add(R.string.botMenu_see_big);
									}
									items.add(R.string.botMenu_take_photo);
									items.add(R.string.botMenu_album);
									if (!TextUtils.isEmpty(user.headImgUrl)) {
										items.add(R.string.botMenu_delete);
									}
									
									BottomMenuDialog menuDialog = new BottomMenuDialog(WoActivity.this, items);
									menuDialog.listener = new ItemSelectListener() {
										
										@Override
										public void onItemSelected(int item) {
											// Menu items are identified by their string resource
											// ids, the same values added to items above.
											switch (item) {
											case R.string.botMenu_see_big:
												Intent i = new Intent(WoActivity.this, PicPreviewActivity.class);
												i.putExtra("path", file.getAbsolutePath());
												startActivity(i);
												break;
											case R.string.botMenu_take_photo:
												try{
													Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
													String sdCardState = Environment.getExternalStorageState();
													if(sdCardState.equals(Environment.MEDIA_MOUNTED)){
														//在外部共有文件开辟隐藏文件夹存放临时截图
														File portrait = new File(FileUtil.getExternalFilesSubDir(".portrait"), ".portrait");
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
													        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
													        Uri uri = FileProvider.getUriForFile(WoActivity.this, getPackageName() +".fileProvider",portrait);
													        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
													    } else {
													    	Uri uri = Uri.fromFile(portrait);
															intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
													    }
														startActivityForResult(intent, REQUEST_CODE_TAKE_PIC);
													}else {
														// Without mounted external storage the camera is not
														// started, and only a toast is shown.
														ToastUtil.showToast(getString(R.string.customtoast_need_sd));
													}
												} catch (ActivityNotFoundException e) {
													e.printStackTrace();
													ToastUtil.showToast(getString(R.string.customtoast_not_support));
												}
												break;
											case R.string.botMenu_album:
												try {
													Intent intent2 = new Intent(Intent.ACTION_PICK);
													intent2.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
													startActivityForResult(intent2, REQUEST_CODE_SELECT_FROM_ALBUM);
												} catch (ActivityNotFoundException e) {
													e.printStackTrace();
													ToastUtil.showToast(getString(R.string.customtoast_not_support));
												}
												break;
											case R.string.botMenu_delete:
												//删除操作
												PortraitUploadThread uploadThread = new PortraitUploadThread(null);
												uploadThread.start();
												break;
											default:
												break;
											}
										}
									};
									menuDialog.show();
								}
							};
							PermissionHelper.requestPermissions(WoActivity.this, 4, null, permissions2, r, null);
						}
					}
				});
				
				//点击充值
				headViewHolder.chargeLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(WoActivity.this, MemberActivity.class);
						i.putExtra("source", MemberActivity.EntrySource.WoActivity.name());
						startActivity(i);
					}
				});
				
				//vip信息
				String vipExpireDate = "";
				if(user != null && logined) {
					vipExpireDate = user.getVipExpireDate();
				}
				if (TextUtils.isEmpty(vipExpireDate)) {
					headViewHolder.unlockText.setText(R.string.wo_unlocked);
					headViewHolder.clickUnlockText.setText(R.string.wo_click_to_unlock);
				} else {
					headViewHolder.unlockText.setText("VIP: " + vipExpireDate);
					headViewHolder.clickUnlockText.setText(R.string.wo_click_to_charge);
				}
				break;
			case 1:
				final MenuViewHolder menuViewHolder = (MenuViewHolder) rcvholder;
				int titleRes = 0;
				int iconRes = 0;
				
				// Positions 1 to 5 each set an icon, a title and a click action. Position 0 never
				// reaches this branch because it is the header type.
				switch(position){
				case 1:
					iconRes = R.mipmap.wo_loc;
					titleRes = R.string.wo_menu_loc_auth_set;
					menuViewHolder.itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens the system details page for this app, passing the package name
							// and app name.
							UiUtils.openAppDetailSettings(WoActivity.this, MyApplication.getInstance().getPackageName(), MyApplication.getInstance().getString(R.string.app_name), 0);
						}
					});
					break;
				case 2:
					iconRes = R.mipmap.wo_loc_share;
					titleRes = R.string.wo_menu_loc_share;
					menuViewHolder.itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WoActivity.this, LocShareActivity.class);
							startActivity(intent);
						}
					});
					break;
				case 3:
					iconRes = R.mipmap.wo_share;
					titleRes = R.string.wo_menu_share;
					menuViewHolder.itemView.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							//设置分享标题
							String title = getString(R.string.share_title);
							//创建图片路径
							File file = new File(FileUtil.getExternalFilesSubDir("pic"), "share.png");
							try {
								FileOutputStream out = new FileOutputStream(file);
								//将启动图标压缩写入文件
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							String imagePath = file.getAbsolutePath();//图片路径
							String titleUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.obvetro.loc&ckey=CK1484755775982";
							//设置分享内容
							String text = getString(R.string.share_content);
								//创建封装了 所有分享数据的分享组件类
								ArrayList<String> errorBuilder = new ArrayList<String>();
								// The remote image URL comes from the SHARE_IMG_URL system
								// parameter, and the link URL fills both the title and site
								// fields.
								String siteUrl = LocateApi.getInstance().loadSysParams(errorBuilder).get("SHARE_IMG_URL");
								ShareContent shareContent = new ShareContent();   
								shareContent.title = title;//分享标题
								shareContent.titleUrl = titleUrl;//分享的链接
								shareContent.originTitleUrl = titleUrl;
								shareContent.text = text;//文本内容
								shareContent.siteUrl = titleUrl;
								if (!TextUtils.isEmpty(imagePath)) {
									shareContent.imagePath = imagePath;//分享的图片
								}
								shareContent.imageUrl = siteUrl;
								//解析和处理分享逻辑
								SharePopup sharePopup = new SharePopup(WoActivity.this, shareContent);
								try {
									// Shows the popup at the top-start of the window.
									// Gravity.START exists only from API 14, so older versions use
									// LEFT. The zero-length translate animation is applied to the
									// platform grid and the cancel text, and
									// SharePopupAnimationListener receives its events.
									if(sharePopup.popupWindow != null){
										sharePopup.showing = true;
										final View content = sharePopup.popupWindow.getContentView();
										sharePopup.popupWindow.showAtLocation(v, Gravity.TOP | (Build.VERSION.SDK_INT>=14?Gravity.START:Gravity.LEFT), 0, 0);
										TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,1f,Animation.ABSOLUTE,100f);
										translateAnimation.setDuration(0);
										//0代表没有重播效果。
										translateAnimation.setRepeatCount(0);
										//设置动画监听器
										translateAnimation.setAnimationListener(new SharePopupAnimationListener(sharePopup));
										GridView gv_platforms = (GridView) content.findViewById(R.id.gv_platforms);
										LayoutAnimationController lac = new LayoutAnimationController(translateAnimation);
										lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
										//延迟动画开始，延迟时间。0不延迟
										lac.setDelay(0);
										//设置动画
										gv_platforms.setLayoutAnimation(lac);
										TextView tv_cancel = (TextView) content.findViewById(R.id.tv_cancel);
										tv_cancel.setAnimation(translateAnimation);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								sharePopup.listener = new ShareListener() {

									@Override
									public void onShared(String platform) {
										//分享成功回调
										if (platform.equals("Copy")) {
											ToastUtil.showToast(getString(R.string.customtoast_already_copied_to_clipboard));
										} else if (platform.equals("Email") || platform.equals("Message")) {
											
										} else {
											ToastUtil.showToast(getString(R.string.share_suc));
										}
									}

									@Override
									public void onWarning(String error) {
										//分享失败回调
										WarningDialog warningDialog = new WarningDialog(WoActivity.this, "", getString(R.string.share_failure, error), getString(R.string.warning_i_know), "");
										warningDialog.show();
									}

									@Override
									public void onCancel() {
										//分享取消回调
										ToastUtil.showToast(getString(R.string.share_cancel));
									}
									
								};
						}
					});
					break;
				case 4:
					iconRes = R.mipmap.wo_help;
					titleRes = R.string.wo_menu_help;
					menuViewHolder.itemView.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							Intent i = new Intent(WoActivity.this, AgreementActivity.class);
							// Type 2 selects which document AgreementActivity shows.
							i.putExtra("type", 2);
							startActivity(i);
						}
					});
					break;
				case 5:
					iconRes = R.mipmap.wo_set;
					titleRes = R.string.wo_menu_set;
					menuViewHolder.itemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WoActivity.this, SetActivity.class);
							startActivity(intent);
						}
					});
					break;
				case 0:
				default:
					break;
				}
				menuViewHolder.name.setText(titleRes);
				Drawable icon = UiUtils.getDrawableRes(iconRes);
				menuViewHolder.icon.setImageDrawable(icon);
				//背景
				GradientDrawable normalBg;
				int radius = ScreenUtil.dpToPx(15.0F);
				// Row 1 rounds the first four radius entries and row 5 the last four. In
				// GradientDrawable's corner-radii order these are the top and bottom corners, so
				// rows 1 to 5 together look like one white card.
				if(position == 1){
					float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
					normalBg = BitmapUtils.createRoundRectDrawable(0xFFFFFFFF, radii);
				} else if(position == 5){
					float[] radii = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
					normalBg = BitmapUtils.createRoundRectDrawable(0xFFFFFFFF, radii);
				} else {
					normalBg = BitmapUtils.createRoundRectDrawable(0xFFFFFFFF, null);
				}
				UiUtils.setViewBackground(menuViewHolder.itemView, normalBg);
				break;
			}
		}
		
		@Override
        public int getItemViewType(int position) {
			// Only position 0 uses the header layout.
			if(position == 0){
				return 0;
			} else
				return 1;
		}

		@Override
        public int getItemCount() {
			// Positions 1 and 5 are hard-coded in DividerDecoration and in the background
			// rounding, so a change to this count must change them too.
			return 6;
		}
		
		/**
		 * Caches the header views. onCreateViewHolder sizes and styles them once, and
		 * onBindViewHolder fills them for each bind.
		 */
		final class HeadViewHolder extends RecyclerView.ViewHolder{
			private TextView nameText;
			private TextView numberText;
			private TextView unlockText;
			private TextView clickUnlockText;
			private ImageView defaultImage;
			private ImageView portraitImage;
			private ImageView vipCardImage;
			private ImageView transparentImage;
			private LinearLayout headLayout;
			private RelativeLayout chargeLayout;
			private RelativeLayout headRegion;

			private HeadViewHolder(View itemView) {
	            super(itemView);
	            nameText = (TextView) itemView.findViewById(R.id.tv_name);
				numberText = (TextView) itemView.findViewById(R.id.tv_number);
				unlockText = (TextView) itemView.findViewById(R.id.tv_unlock);
				clickUnlockText = (TextView) itemView.findViewById(R.id.tv_click_unlock);
				defaultImage = (ImageView) itemView.findViewById(R.id.iv_default);
				portraitImage = (ImageView) itemView.findViewById(R.id.iv_portrait);
				vipCardImage = (ImageView) itemView.findViewById(R.id.iv_vipCard);
				transparentImage = (ImageView) itemView.findViewById(R.id.iv_transparent);
				headLayout = (LinearLayout) itemView.findViewById(R.id.ll_head);
				chargeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_charge);
				headRegion = (RelativeLayout) itemView.findViewById(R.id.rl_head);
				
			}
		}
		
		/**
		 * Holds the icon, title and arrow for rows 1 to 5.
		 */
		final class MenuViewHolder extends RecyclerView.ViewHolder{
			private ImageView icon;
			private TextView name;
			private ImageView next;
			
			private MenuViewHolder(View itemView) {
	            super(itemView);
	            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
	            name = (TextView) itemView.findViewById(R.id.tv_name);
	            next = (ImageView) itemView.findViewById(R.id.iv_next);
			}
		}
	}
	
	/**
	 * Replaces or removes the portrait off the UI thread. A non-null file is uploaded. A null file
	 * clears the portrait. The constructor shows the loading dialog, so it must be built on the UI
	 * thread.
	 */
	final class PortraitUploadThread extends Thread{
		
		private File file;
		
		public PortraitUploadThread(File file) {
			loadingDialog.show();
			this.file = file;
		}
		
		@Override
		public void run() {
			// The message is obtained first and always sent at the end: FINISH on success, or
			// WARNING with the error text.
			final Message message = handler.obtainMessage();
			try {
				LocateApi api = LocateApi.getInstance();
				File heartLogFile = file;
				ArrayList<String> errorBuilder = new ArrayList<String>();
				UserSession userSession = api.loadAccount(errorBuilder);
				// A loadAccount error stops the thread at once, and its first message becomes the
				// warning text.
				if(errorBuilder.size() > 0){
					throw new LocException(errorBuilder.get(0));
				}
				//设置头像 需要为上传文件刷新一遍有效期
				try {
					// A token refresh failure also aborts, with its message prefixed.
					api.refreshUploadToken();
				} catch (LocException e1) {
					e1.printStackTrace();
					throw new LocException("error get token: " + e1.getMessage());
				}
				//删除当前oss里的头像资源 阻塞模式 2秒内成功与否 或是否出现异常无所谓 无论如何都要走下面的修改逻辑
				try {
					String headImgUrl = userSession.headImgUrl;
					if(!TextUtils.isEmpty(headImgUrl)){
						if(!TextUtils.isEmpty(headImgUrl)){
							final CountDownLatch latch = new CountDownLatch(1);
							
							String baseOssUrl = "http://res.example/";
							
							String filePath = headImgUrl.replace(baseOssUrl, "");
							
							// 创建删除请求
							String bucketName = "socialgram";
							String objectKey = filePath;
							DeleteObjectRequest delete = new DeleteObjectRequest(bucketName, objectKey);
							// 初始化OSSClient
							String accessKeyId = AppPreferences.getInstance().getString("KEY_STR_TOKEN_ACCESS_KEY_ID");
							String accessKeySecret = AppPreferences.getInstance().getString("KEY_STR_TOKEN_ACCESS_KEY_SECRET");
							String securityToken = AppPreferences.getInstance().getString("KEY_STR_SECURITY_TOKEN");
							OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
							OSSClient oss = new OSSClient(MyApplication.getInstance(), "oss-cn-qingdao.aliyuncs.com", credentialProvider, null);
							// 异步删除object
							oss.asyncDeleteObject(delete, new DeleteObjectCallback(api, latch));
							// 等待删除结果
							try {
								latch.await(2, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (LocException e) {
					e.printStackTrace();
				}
				//上传到oss并更新头像
				String updateImgPath = "";
				// Uploads only a file that exists and is non-empty. Otherwise updateImgPath stays
				// empty and the server gets an empty portrait. The uploaded file is moved into
				// bmpCache under the hash of its new URL, which is where the bottom menu looks for
				// it.
				if(heartLogFile != null && heartLogFile.exists() && heartLogFile.length() > 0){
					updateImgPath = api.uploadFile(heartLogFile, "head", true);
					//重命名为缓存文件
					File cacheFile = new File(FileUtil.getCacheSubDir("bmpCache"), HashUtils.hash(updateImgPath));
					heartLogFile.renameTo(cacheFile);
				}
				// Sends a PUT with the user id and the new portrait URL. The response is parsed,
				// written to the .account cache, and the loaded flag is set.
				JSONObject object = new JSONObject();  
				try {  
					object.put("id", userSession.userId);  
					object.put("headImgUrl", updateImgPath);  
					String url = "https://locate.example/api/users";  //个人信息接口
					String result = api.httpRequest(url, object.toString(), "utf-8", "PUT");
					AppLogger.logError(AppLogger.location3, object.toString());
					AppLogger.logError(AppLogger.location3, result);
					new UserSession().loadFromJson(result);
					FileUtil.writeStringToCacheFile(result, ".account");
					AppPreferences.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
				} catch (Exception e){  
					e.printStackTrace();
					// Errors that are not LocException are turned into one through
					// LocateApi.getErrorMessage, so the outer catch handles them all the same way.
					if (e instanceof LocException) {
						throw (LocException) e;
					} else {
						String errorMessage = LocateApi.getErrorMessage(e ,null);
						throw new LocException(errorMessage);
					}
				} 
				message.what = UI_WHAT_FINISH;
			} catch (LocException e1) {
				e1.printStackTrace();
				message.what = UI_WHAT_WARNING;
				message.obj = e1.getMessage();
			}
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. It is built in onCreate, so it handles messages on the main looper. Messages
	 * are ignored once the activity is unavailable.
	 */
	static final class UiHandler extends Handler{
		private WeakReference<WoActivity> activityRef;
		
		private UiHandler(WoActivity activity){
			activityRef = new WeakReference<WoActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WoActivity activity = activityRef.get();
			if(UiUtils.isActivityUnavailable(activity)){
				return;
			}
			switch(msg.what){
			case UI_WHAT_FINISH:
				activity.loadingDialog.dismiss();
				// notifyItemChanged(0) refreshes position 0, the header, so the new portrait and nickname are
				// shown.
				activity.adapter.notifyItemChanged(0);
				break;
			case UI_WHAT_WARNING:
				activity.loadingDialog.dismiss();
				String message = (String) msg.obj;
				// Shows the thread's error text in a single-button dialog.
				WarningDialog warningDialog = new WarningDialog(activity, "", message, activity.getString(R.string.warning_i_know), "");
				warningDialog.show();
				break;
			}
		}
	}
	
	/**
	 * Both listened actions have the same effect: re-binding the header so it re-reads the
	 * account.
	 */
	final class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//如果收到广播 则刷新头部信息
			if(intent == null){
				return;
			}
			String action = intent.getAction();
			if(TextUtils.isEmpty(action)){
				return;
			}
			if(action.equals(MemberActivity.ACTION_PAY_SUCCESS)){
				adapter.notifyItemChanged(0);
			} else if(action.equals(MapActivity.ACTION_LOCATION_REFRESH)){
				adapter.notifyItemChanged(0);
			} 
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Chain of results: TAKE_PIC and SELECT_FROM_ALBUM each start CropActivity with a 1:1
		// ratio, and CROP starts the upload thread.
		switch (requestCode) {
		case REQUEST_CODE_CROP:
			// The crop screen returns the saved file in the "path" extra. The upload starts only
			// if external storage is mounted and that file exists.
			if(resultCode == Activity.RESULT_OK && intent != null){
				//从本地图片上传头像
				try {
					String sdCardState = Environment.getExternalStorageState();
					String filePath = intent.getStringExtra("path");
					File file = new File(filePath);
					if(sdCardState.equals(Environment.MEDIA_MOUNTED) && file.exists()){
						PortraitUploadThread t = new PortraitUploadThread(file);
						t.start();
					} else {
						ToastUtil.showToast(getString(R.string.customtoast_need_sd));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_TAKE_PIC:
			//从相机中截取头像
			if(resultCode == Activity.RESULT_OK){
				try {
					String sdCardState = Environment.getExternalStorageState();
					//在外部共有文件开辟隐藏文件夹存放临时截图
					File portraitFile = new File(FileUtil.getExternalFilesSubDir(".portrait"), ".portrait");
					if(sdCardState.equals(Environment.MEDIA_MOUNTED)){
						Intent intent2 = new Intent(WoActivity.this, CropActivity.class);
						intent2.putExtra("path", portraitFile.getAbsolutePath());
						intent2.putExtra("aspectRatioX", 1);
						intent2.putExtra("aspectRatioY", 1);
						intent2.putExtra("savePath", portraitFile.getAbsolutePath());
						startActivityForResult(intent2, REQUEST_CODE_CROP);
					} else {
						ToastUtil.showToast(getString(R.string.customtoast_need_sd));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_SELECT_FROM_ALBUM:
			// A content URI is resolved to a file path through the DATA column, and any other URI
			// uses its path. A null URI shows the failure toast.
			if(resultCode == Activity.RESULT_OK && intent != null){
				String imagePath = "";
				Uri data = intent.getData();
				//判断照片来源
				if(data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme())){
					//选择来源于相册
					Cursor cursor = getContentResolver().query(data, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					cursor.moveToFirst();
					imagePath = cursor.getString(0);
					cursor.close();
				} else if(data != null) {//其他应用
					imagePath = data.getPath();
				}
				//在外部共有文件开辟隐藏文件夹存放临时截图
				File portraitFile = new File(FileUtil.getExternalFilesSubDir(".portrait"), ".portrait");
				if(data != null){
					String savePath = portraitFile.getAbsolutePath();
					Intent i = new Intent(this, CropActivity.class);
					i.putExtra("path", imagePath);
					//长宽比为1:1
					i.putExtra("aspectRatioX", 1);
					i.putExtra("aspectRatioY", 1);
					i.putExtra("savePath", savePath);
					startActivityForResult(i, REQUEST_CODE_CROP);
				} else {
					ToastUtil.showToast(getString(R.string.customtoast_select_pic_fail));
				}
			}
			break;
		}
	}
}
