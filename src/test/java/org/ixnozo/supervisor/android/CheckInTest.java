/*
 * Runs the check-in list and map screens under Robolectric. A geocoder shadow puts every position
 * at PLACE, and a shadowed location manager lets the GPS be switched on or off. One test checks in
 * with GPS on and opens the record on the map, checking the marker's title and coordinates. The
 * other starts with GPS off, follows the settings prompt, turns GPS on, checks in once a fix
 * arrives, and confirms that an admin account sees the records but has no check-in action. A fix
 * is detected by reading the activity's private address field through reflection.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ixnozo.supervisor.android.activity.school.SchoolDetailActivity;
import org.ixnozo.supervisor.android.activity.sign.CheckSignRecordActivity;
import org.ixnozo.supervisor.android.activity.sign.SignListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A school's check-ins, checking in where the location stand-in puts the phone, and one on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CheckInTest.Places.class)
public class CheckInTest {

	/**
	 * Both tests and the map's first address line expect this text.
	 */
	static final String PLACE = "北京市东城区和平街1号";

	/** The host's geocoder: every position is at PLACE. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and maxResults and always returns one address. The
			// thoroughfare parts make up the map's second address line.
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, PLACE);
			address.setThoroughfare("和平街");
			address.setSubThoroughfare("1号");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/** The host's GPS: on or off, and when on, its last fix. */
	static void gps(boolean on) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Turning the provider off also clears the last fix below, so no position is available.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// These coordinates are the ones the map test expects on its marker.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.92345);
		fix.setLongitude(116.41678);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, on ? fix : null);
	}

	/** Signs in and taps "签到" on school 101's page: the intent of the check-in list. */
	static Intent checkIns(String user, String password) {
		SchoolDetailActivity detail = Ui.school(user, password, "东城第一中学");
		Ui.tap(detail.findViewById(R.id.title_view), "签到");
		return shadowOf(detail).getNextStartedActivity();
	}

	/** Waits until the location client has reported a place to the screen (the user waits for the fix). */
	static void waitForFix(final SignListActivity signs) {
		Ui.waitFor("a location fix", () -> {
			// Reads the private field through reflection; the fix counts as reported once it is
			// non-null.
			Field address = SignListActivity.class.getDeclaredField("address");
			address.setAccessible(true);
			return address.get(signs) != null;
		});
	}

	@Test
	public void supervisorChecksInAndSeesItOnTheMap() {
		gps(true);
		SignListActivity signs = Ui.start(SignListActivity.class, checkIns("zhangsan", "zhang123"));
		final ListView list = (ListView) signs.findViewById(R.id.lv_sign);
		// The test treats an adapter count of 2 as the list before any check-in.
		Ui.waitFor("the empty list", () -> list.getAdapter().getCount() == 2);
		waitForFix(signs);
		Ui.tap(signs.findViewById(R.id.title_view), "签到");
		Ui.waitFor("the check-in", () -> Ui.shown(list).contains(PLACE));
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		assertTrue(Ui.shown(list).contains("张三|"));
		Ui.shot(signs, "checkin-list");

		Ui.tap(list, PLACE);
		CheckSignRecordActivity map = Ui.start(CheckSignRecordActivity.class, shadowOf(signs).getNextStartedActivity());
		assertEquals(PLACE, ((TextView) map.findViewById(R.id.tv_add1)).getText().toString());
		assertEquals("和平街1号", ((TextView) map.findViewById(R.id.tv_add2)).getText().toString());
		// Follows private fields from the map view to its marker list, which is expected to hold a
		// single MarkerOptions.
		Object marker = field(field(map.findViewById(R.id.mv_map), "map"), "markers");
		assertEquals(1, ((List<?>) marker).size());
		com.amap.api.maps.model.MarkerOptions shown = (com.amap.api.maps.model.MarkerOptions) ((List<?>) marker).get(0);
		assertEquals("当前位置", shown.getTitle());
		assertEquals(39.92345, shown.getPosition().latitude, 1e-6);
		assertEquals(116.41678, shown.getPosition().longitude, 1e-6);
		Ui.shot(map, "checkin-map");
	}

	@Test
	public void gpsOffLeadsToTheSettingsAndAdminsCannotCheckIn() {
		gps(false);
		// A controller is kept so the activity can later be paused, stopped, restarted and
		// resumed.
		ActivityController<SignListActivity> controller = Robolectric.buildActivity(SignListActivity.class,
				checkIns("zhangsan", "zhang123")).setup();
		SignListActivity signs = controller.get();
		Ui.tap(signs.findViewById(R.id.title_view), "签到");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请打开GPS定位", shadowOf(dialog).getTitle().toString());
		// Confirming the prompt is expected to open the system location settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(signs).getNextStartedActivity().getAction());

		// in the settings the user turns the GPS on; back on the list before the first fix, the check-in waits
		controller.pause().stop();
		// Enables the provider without a last fix, so the screen resumes with no position yet.
		LocationManager manager = (LocationManager) signs.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller.restart().resume();
		Ui.idle();
		Ui.tap(signs.findViewById(R.id.title_view), "签到");
		// A check-in before the first fix is refused with a toast rather than sent.
		assertEquals("正在定位，请稍后再签到", ShadowToast.getTextOfLatestToast());

		// after a moment, the check-in has the place
		gps(true);
		// Runs main-thread work scheduled within the next three seconds, giving the location
		// client time to pick up the fix that gps(true) just set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForFix(signs);
		Ui.tap(signs.findViewById(R.id.title_view), "签到");
		final ListView list = (ListView) signs.findViewById(R.id.lv_sign);
		Ui.waitFor("the check-in", () -> Ui.shown(list).contains(PLACE));

		// the admin sees the school's check-ins but has no "签到"
		SignListActivity admin = Ui.start(SignListActivity.class, checkIns("lisi", "li123456"));
		// The admin signs in and opens the same school's list, which already holds the check-in
		// made above.
		final ListView adminList = (ListView) admin.findViewById(R.id.lv_sign);
		Ui.waitFor("the check-ins", () -> Ui.shown(adminList).contains("张三|"));
		// Ui.find returning null means the title bar offers no check-in action.
		assertEquals(null, Ui.find(admin.findViewById(R.id.title_view), "签到"));
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses. Reflection
	 * failures become an AssertionError so the test fails.
	 */
	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
