/*
 * Tests the home map screen against the test servers. It covers the user's own position, friend
 * markers and list, the friend panel, map types, navigation and call intents, the unread badge,
 * the error dialog and PositionService's text. A Geocoder shadow returns one fixed address for
 * every point, so every position resolves to ADDRESS. Position fixes are injected through the
 * shadow LocationManager, and server data comes from TestServers.http().load with JSON built by
 * trace and friendship, which LoginJobsTest also uses. launch keeps the activity controller in
 * screen, and tearDown destroys it and every built service before clearing preferences.
 */
package com.obvetro.loc.jobs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.obvetro.loc.TestServers.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.service.IMService;
import com.obvetro.loc.service.PositionService;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.util.AppPreferences;
import com.obvetro.loc.util.LocateApi;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The home map, the friend panel, navigation, call and PositionService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, shadows = MapJobsTest.StreetGeocoder.class)
public class MapJobsTest {
	/** The device's geocoder: it names every point by the same street address. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * Returns true so that code checking Geocoder.isPresent() goes on to call getFromLocation.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("北京市");
			a.setLocality("北京市");
			a.setSubLocality("东城区");
			a.setThoroughfare("东长安街");
			a.setSubThoroughfare("1号");
			a.setFeatureName("天安门");
			return Collections.singletonList(a);
		}
	}

	/**
	 * The city appears once here although it is both admin area and locality of the geocoded
	 * address, so the address shown must join the parts without repeating it.
	 */
	static final String ADDRESS = "北京市东城区东长安街1号天安门";

	private Application app;
	/**
	 * Holds every service a test builds, so tearDown can destroy each one.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Stays null when a test has already destroyed the screen itself, which keeps tearDown from
	 * destroying it twice.
	 */
	private ActivityController<MapActivity> screen;

	@Before
	public void setUp() {
		TestServers.start();
		AppPreferences.getInstance().preferences.edit().clear().commit();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACTIVITY_RECOGNITION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// IMService loads R.raw.tick
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		// Clears preferences again so that a logged-in state does not reach the next test.
		AppPreferences.getInstance().preferences.edit().clear().commit();
	}

	/**
	 * Only runs tasks that are already due and never advances the looper clock; 250 sleeps of 20
	 * ms give about 5 s.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out waiting for " + what, i < 250);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A trace of the user, ageMs old, at lat/lon. */
	static String trace(String userId, long ageMs, double lat, double lon, String desc) {
		// gis holds longitude first and then latitude, separated by a space. traceTime is now
		// minus ageMs, so ageMs sets how stale the friend looks. The user id is spliced in
		// unquoted.
		return "{\"userId\":" + userId + ",\"traceTime\":" + (System.currentTimeMillis() - ageMs) + ",\"gis\":\"" + lon + " " + lat
				+ "\",\"locationDesc\":\"" + desc + "\",\"battery\":0.8,\"todayMovingSteps\":1200,\"curSpeed\":1.5,\"networkDesc\":\"WIFI\"}";
	}

	/**
	 * memoName is what the panel shows as the friend's name, for example "Mum".
	 */
	static String friendship(String me, String friend, String memo) {
		return "{\"userId\":" + me + ",\"relatedUserId\":" + friend + ",\"memoName\":\"" + memo + "\"}";
	}

	/** The position fix the device reports. */
	static void feedLocation(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling delivers the fix to listeners on the main looper before returning, so assertions
		// right after it see the new position.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(MapActivity map, int id) {
		return text(map.getWindow().getDecorView(), id);
	}

	private MapActivity launch() throws Exception {
		screen = Robolectric.buildActivity(MapActivity.class).setup();
		MapActivity map = screen.get();
		// The adapter is set only after the friend list has loaded.
		waitFor("the friends", () -> ((RecyclerView) map.findViewById(R.id.rcv)).getAdapter() != null);
		return map;
	}

	/** Taps the friend at this place of the friend list. */
	private static void tapFriend(MapActivity map, int position) {
		RecyclerView list = map.findViewById(R.id.rcv);
		// Robolectric lays out nothing here, so the list is measured and laid out at 1080×300 by
		// hand; without this, findViewHolderForAdapterPosition would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 300);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	private static TencentMap mapOf(MapActivity map) {
		return ((MapView) map.findViewById(R.id.map)).getMap();
	}

	@Test
	public void homeMapShowsOwnPositionFriendsAndTheFriendPanel() throws Exception {
		String me = TestServers.login("13120000101");
		String mum = account("13120000102"), dad = account("13120000103"), kid = account("13120000104");
		TestServers.http().load("{\"relationships\":[" + friendship(me, mum, "Mum") + "," + friendship(me, dad, "Dad") + "],\"traces\":["
				+ trace(mum, 60_000, 39.91, 116.40, "Wangfujing") + "," + trace(dad, 600_000, 39.95, 116.30, "Haidian") + "]}");
		// Level 57 of scale 100 is shown as "57%".
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100);
		app.sendStickyBroadcast(battery);

		MapActivity map = launch();
		assertEquals("57%", text(map, R.id.tv_battery));
		feedLocation(39.90, 116.40);
		assertEquals(ADDRESS, text(map, R.id.tv_myLoc));
		// The coordinates 39.90 and 116.40 print as "39.9,116.4", with trailing zeros dropped.
		assertEquals("39.9,116.4", text(map, R.id.tv_latLon));
		LatLng centre = mapOf(map).getCameraPosition().target;
		assertEquals(39.90, centre.latitude, 1e-9);
		assertEquals(116.40, centre.longitude, 1e-9);
		map.findViewById(R.id.tv_latLon).performClick();
		assertEquals("39.9,116.4", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// both friends on the map and in the list
		assertEquals(View.VISIBLE, map.findViewById(R.id.rcv).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.ll_addParent).getVisibility());
		List<Marker> markers = mapOf(map).getMarkers();
		assertEquals(2, markers.size());
		// Markers follow the order of the traces: index 0 is Mum at 39.91, index 1 is Dad at
		// 116.30.
		assertEquals(39.91, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(116.30, markers.get(1).getPosition().longitude, 1e-9);

		tapFriend(map, 0);
		View panel = map.findViewById(R.id.rl_friend);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Mum", text(panel, R.id.tv_nameFri));
		assertEquals("Wangfujing", text(panel, R.id.tv_locFri));
		assertEquals("39.91,116.4", text(panel, R.id.tv_latLonFri));
		// The battery value 0.8 from the trace is shown as "80%", and curSpeed 1.5 is shown as
		// "1.5km/h".
		assertEquals("80%", text(panel, R.id.tv_batteryFri));
		assertEquals("WIFI" + map.getString(R.string.map_online), text(panel, R.id.tv_netFri));
		assertEquals("1.5km/h", text(panel, R.id.tv_speedValue));
		assertEquals("1200" + map.getString(R.string.map_steps), text(panel, R.id.tv_stepValue));
		// 0.01 degree of latitude on the earth's sphere: 1113 m
		assertEquals("1.11km", text(panel, R.id.tv_distanceValue));
		assertTrue(text(panel, R.id.tv_locTimeFri).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Closes the panel before the next friend is tapped.
		map.findViewById(R.id.iv_back).performClick();
		tapFriend(map, 1);
		// ten minutes without a report: offline
		assertEquals(map.getString(R.string.map_not_online), text(panel, R.id.tv_netFri));
		assertEquals("Dad", text(panel, R.id.tv_nameFri));

		// refresh: a new friend and Mum's newer position come from the server
		TestServers.http().load("{\"relationships\":[" + friendship(me, kid, "Kid") + "],\"traces\":["
				+ trace(mum, 1_000, 39.92, 116.42, "Dongdan") + "]}");
		map.findViewById(R.id.iv_refresh).performClick();
		waitFor("the reload", () -> ((RecyclerView) map.findViewById(R.id.rcv)).getAdapter().getItemCount() == 3);
		markers = mapOf(map).getMarkers();
		assertEquals(2, markers.size());
		assertEquals(39.92, markers.get(0).getPosition().latitude, 1e-9);

		// map types: satellite and back, dark and back
		map.findViewById(R.id.tv_street).performClick();
		assertEquals(1011, mapOf(map).getMapType());
		assertEquals(map.getString(R.string.map_standard), text(map, R.id.tv_street));
		map.findViewById(R.id.tv_street).performClick();
		assertEquals(1000, mapOf(map).getMapType());
		map.findViewById(R.id.tv_black).performClick();
		assertEquals(1008, mapOf(map).getMapType());
		map.findViewById(R.id.tv_black).performClick();
		assertEquals(1000, mapOf(map).getMapType());

		// the map closed asks for no more positions
		screen.pause().stop().destroy();
		screen = null;
		// Destroying the screen must unregister every position listener.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withoutFriendsTheAddLayoutShowsAndTheBadgeCountsUnreadMessages() throws Exception {
		String me = TestServers.login("13120000201");
		String friend = account("13120000202");
		// two messages from another phone while the app is away
		try (Socket peer = new Socket("127.0.0.1", TestServers.im().getPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), UTF_8));
			peer.getOutputStream().write(("{\"cmd\":1,\"userId\":" + friend + ",\"clientId\":\"ANDROID_" + friend + "_p_1\"}\r\n").getBytes(UTF_8));
			assertEquals(4, new JSONObject(in.readLine()).getInt("cmd"));
			for (long t = 1; t <= 2; t++) {
				// createTime 1 and 2 keep the two messages distinct, and the badge must then read
				// "2".
				peer.getOutputStream().write((new JSONObject().put("content", "hi " + t).put("status", 1).put("msgType", 1)
						.put("from", Long.parseLong(friend)).put("to", Long.parseLong(me)).put("cmd", 2).put("createTime", t)
						.put("extras", new JSONObject()) + "\r\n").getBytes(UTF_8));
				assertEquals(5, new JSONObject(in.readLine()).getInt("cmd"));
			}
		}

		MapActivity map = launch();
		assertEquals(View.VISIBLE, map.findViewById(R.id.ll_addParent).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.rcv).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.tv_newMSGHint).getVisibility());

		// the IM service MapActivity starts fetches them
		Intent started;
		// The empty loop body drains started services until it finds IMService. assertNotNull
		// fails if the queue runs out first.
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(IMService.class.getName())) {
		}
		assertNotNull(started);
		services.add(Robolectric.buildService(IMService.class, started).create().startCommand(0, 1));
		waitFor("the badge", () -> map.findViewById(R.id.tv_newMSGHint).getVisibility() == View.VISIBLE
				&& text(map, R.id.tv_newMSGHint).equals("2"));

		// the server out of reach: the refresh says why
		String api = System.getProperty("locate.api");
		// Port 1 on localhost is the API address for the refresh; the original value is put back
		// in finally.
		System.setProperty("locate.api", "http://127.0.0.1:1");
		try {
			map.findViewById(R.id.iv_refresh).performClick();
			// Waits for a dialog that has a btn_ok, whose label must be warning_i_know.
			waitFor("the error dialog", () -> ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
			assertEquals(map.getString(R.string.warning_i_know), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btn_ok));
		} finally {
			System.setProperty("locate.api", api);
		}
	}

	@Test
	public void thePanelNavigatesWithEachMapAppAndCallsTheFriend() throws Exception {
		String me = TestServers.login("13120000301");
		String mum = account("13120000302");
		TestServers.http().load("{\"relationships\":[" + friendship(me, mum, "Mum") + "],\"traces\":["
				+ trace(mum, 60_000, 39.91, 116.40, "Wangfujing") + "]}");
		MapActivity map = launch();
		tapFriend(map, 0);

		// Menu item i must open packages[i], so the order of the menu items matters.
		String[] packages = {"com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map"};
		for (int i = 0; i < 3; i++) {
			map.findViewById(R.id.tv_naviFri).performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			ViewGroup items = menu.findViewById(R.id.ll_menu);
			assertEquals(3, items.getChildCount());
			items.getChildAt(i).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(packages[i], open.getPackage());
			// The data string must contain 39.91, then non-digits, then 116.4 ending at a word
			// boundary, whatever URI format each app uses.
			assertTrue(open.getDataString(), open.getDataString().matches(".*39\\.91\\D+116\\.4\\b.*"));
		}

		// call: asks for CALL_PHONE; once granted, dials the friend's number
		map.findViewById(R.id.tv_sysCall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest ask = shadowOf(map).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
		// no call before the answer: the only screen started is the system's permission request
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// The grant is delivered by calling the callback directly, after the shadow grant, so that
		// a permission check inside it passes.
		map.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number dialed is the friend's account number.
		assertEquals("tel:13120000302", call.getDataString());

		// a friend who never reported a position: nothing to route to, no map app is opened
		String kid = account("13120000303");
		// Kid has a relationship but no trace, so there is no position to route to.
		TestServers.http().load("{\"relationships\":[" + friendship(me, kid, "Kid") + "]}");
		map.findViewById(R.id.iv_refresh).performClick();
		waitFor("the reload", () -> ((RecyclerView) map.findViewById(R.id.rcv)).getAdapter().getItemCount() == 2);
		tapFriend(map, 1);
		assertEquals("Kid", text(map, R.id.tv_nameFri));
		for (int i = 0; i < 3; i++) {
			map.findViewById(R.id.tv_naviFri).performClick();
			((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_menu)).getChildAt(i).performClick();
			// None of the three menu items may start an activity.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void positionServiceServesTheLastPositionAsText() throws Exception {
		ServiceController<PositionService> controller = Robolectric.buildService(PositionService.class).create();
		services.add(controller);
		// onBind is called directly with an empty intent, without binding through a connection,
		// and its result is cast to the service's binder.
		PositionService.LocationBinder binder = (PositionService.LocationBinder) controller.get().onBind(new Intent());
		// The text is empty before any fix has arrived.
		assertEquals("", binder.getLocationText());
		feedLocation(39.90, 116.40);
		assertEquals(ADDRESS, binder.getLocationText());
	}
}
