/*
 * Checks that SportActivity shows today's own steps from a step-counter sensor, derives distance
 * and calories from them, and ranks the user between two friends. The test loads the friends and
 * their step totals into the test server, installs the sensor, and binds a StepService instance
 * through the application shadow. It then sends two cumulative readings before opening the map and
 * the sport screen, so the count shown comes from them.
 */
package com.obvetro.loc.jobs;

import static com.obvetro.loc.jobs.ProfileSteps.next;
import static com.obvetro.loc.jobs.ProfileSteps.str;
import static com.obvetro.loc.jobs.ProfileSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvetro.loc.R;
import com.obvetro.loc.TestServers;
import com.obvetro.loc.ui.MapActivity;
import com.obvetro.loc.ui.MyApplication;
import com.obvetro.loc.ui.SportActivity;
import com.obvetro.loc.util.step.StepService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Sport (SportActivity): today's own steps from the step sensor, distance, calories, and the friends' steps ranked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class, qualifiers = "h1600dp")
public class SportJobsTest {

	/**
	 * Throws if the id is absent or is not a TextView, which fails the test at the lookup.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void todaysStepsFromTheSensorAndTheFriendsRanked() throws Exception {
		ProfileSteps.reset();
		// Three logins in turn leave the last account signed in; the other two only need ids for
		// the server data.
		String runner = TestServers.login("13150000042");
		String walker = TestServers.login("13150000043");
		String me = TestServers.login("13150000041");
		// Each friend gets a memo name and a trace carrying today's steps, which the ranking rows
		// show.
		TestServers.http().load("{\"relationships\": [{\"userId\": " + me + ", \"relatedUserId\": " + runner + ", \"memoName\": \"Runner\"},"
				+ " {\"userId\": " + me + ", \"relatedUserId\": " + walker + ", \"memoName\": \"Walker\"}],"
				+ " \"traces\": [{\"userId\": " + runner + ", \"traceTime\": -60000, \"gis\": \"116.4 39.9\", \"todayMovingSteps\": 3000},"
				+ " {\"userId\": " + walker + ", \"traceTime\": -60000, \"gis\": \"116.4 39.9\", \"todayMovingSteps\": 800}]}");

		// the device: a step counter; the step service counting from it, bound when the app asks for it
		MyApplication app = MyApplication.getInstance();
		// Step counting uses ACTIVITY_RECOGNITION, so it is granted before the service registers
		// with the sensor.
		shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowSensors.addSensor(counter);
		// The service's binder is registered with the shadow, so a bindService call with this
		// intent reaches this same instance.
		StepService service = Robolectric.setupService(StepService.class);
		Intent bind = new Intent(app, StepService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, StepService.class), service.onBind(bind));
		// Readings count from boot: 10000 sets the start and 12500 gives 12500 - 10000 = 2500
		// steps today, the value asserted below.
		for (float since_boot : new float[] {10000, 12500}) {
			shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {since_boot}).build());
		}

		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		map.findViewById(R.id.tv_sport).performClick();
		SportActivity sport = Robolectric.buildActivity(SportActivity.class, next(map, SportActivity.class)).setup().get();
		final RecyclerView list = sport.findViewById(R.id.rcv);
		// Four rows: the header and three ranked people.
		waitFor(() -> list.getChildCount() == 4);
		assertEquals("2500", text(sport.getWindow().getDecorView(), R.id.tv_stepValue));
		View head = list.getChildAt(0);
		assertEquals("2500", text(head, R.id.tv_totalStepValue));
		// 2500 steps become 1.75 km, 0.7 m per step, and 100.0 kcal, 0.04 kcal per step.
		assertEquals("1.75km", text(head, R.id.tv_totalKmValue));
		assertEquals("100.0kcal", text(head, R.id.tv_totalCalorieValue));
		List<String> ranks = new ArrayList<>();
		// Rows 1 to 3 are read as rank, name and steps joined by spaces.
		for (int i = 1; i < 4; i++) {
			ranks.add(text(list.getChildAt(i), R.id.tv_rank) + " " + text(list.getChildAt(i), R.id.tv_name) + " " + text(list.getChildAt(i), R.id.tv_step));
		}
		// Ranked by steps, most first: 3000 above the user's 2500 above 800; the user is named by
		// the map_myself string, not a memo name.
		assertEquals(Arrays.asList("1 Runner 3000", "2 " + str(R.string.map_myself) + " 2500", "3 Walker 800"), ranks);
	}
}
