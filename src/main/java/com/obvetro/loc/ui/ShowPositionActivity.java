/*
 * Shows one location on a Tencent map. The caller passes latitude and longitude as double extras
 * under latitudeKey and longitudeKey. onCreate centers the camera on that point, zooms to level 18
 * and adds a centered marker there. Each lifecycle callback forwards to the MapView, and going
 * back closes with a bottom slide animation.
 */
package com.obvetro.loc.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.util.BitmapUtils;
import com.obvetro.loc.util.CommonUtils;
import com.obvetro.loc.util.ScreenUtil;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

public class ShowPositionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Callers should use these constants as the extra keys; the longitude key's string is
	 * "longtitude", so an extra put under "longitude" would not be found.
	 */
	public static String latitudeKey = "latitude";
	public static String longitudeKey = "longtitude";

	private MapView mapView;
	private TencentMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showposition);
		boolean bScreenChanged = ScreenUtil.setStatusBarColor(this, 0x00FFFFFF);
		ScreenUtil.setLightStatusBar(this, true);
		// 手机顶部状态条高度调整
		if (bScreenChanged) {
			View adjustView = findViewById(R.id.v_adjust);
			int height = ScreenUtil.getStatusBarHeight(this);
			ViewGroup.LayoutParams lp = adjustView.getLayoutParams();
			lp.height = height;
		}
		CommonUtils.setTitleStyle((TextView) findViewById(R.id.tv_title));
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_back);
		rl.setOnClickListener(this);
		StateListDrawable sd = BitmapUtils.createIconSelector(Color.BLACK, 0x00FFFFFF, R.mipmap.back, R.mipmap.back,
				android.R.attr.state_pressed);

		ImageView iv = (ImageView) findViewById(R.id.iv_back);
		iv.setImageDrawable(sd);

		mapView = (MapView) findViewById(R.id.map);
		map = mapView.getMap();

		Intent i = getIntent();
		// A missing extra defaults to -1, so the map would center on (-1, -1).
		double latitude = i.getDoubleExtra(latitudeKey, -1);
		double longitude = i.getDoubleExtra(longitudeKey, -1);

		LatLng latLng = new LatLng(latitude, longitude);
		// The camera is first moved to the point, then zoomTo(18) changes only the zoom and keeps
		// that center.
		map.clearAllOverlays();
		CameraUpdate u2 = CameraUpdateFactory.newLatLng(latLng);
		map.moveCamera(u2);

		mapView.setVisibility(View.VISIBLE);
		map = mapView.getMap();

		CameraUpdate u3 = CameraUpdateFactory.zoomTo(18);
		map.moveCamera(u3);

		// An anchor of (0.5, 0.5) puts the middle of the icon on the coordinate instead of its
		// bottom edge.
		map.addMarker(new MarkerOptions().position(latLng)
				.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_navigation)).anchor(0.5f, 0.5f))
				.setPosition(latLng);

	}

	@Override
	public void onBackPressed() {
		finish();
		// overridePendingTransition must be called after finish for this exit animation to replace
		// the default one.
		overridePendingTransition(R.anim.filter_bottom_in, R.anim.filter_bottom_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.rl_back:
			onBackPressed();
			break;
		}
	}

	/**
	 * MapView needs each Activity lifecycle event forwarded to it. Every override below calls
	 * super and then the MapView method of the same name.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}
}
