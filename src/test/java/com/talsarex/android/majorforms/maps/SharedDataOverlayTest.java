/*
 * Runs the real activity under Robolectric against a local Python server that is started once for
 * the class. The tests check which items the overlay shows at start, after zooming in and after
 * dragging, and what tapping an item opens. Network results arrive through main-looper posts, so
 * each wait polls with await, which also runs the queued tasks.
 */
package com.talsarex.android.majorforms.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.talsarex.android.majorforms.activity.GoogleMapsActivity;

import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharedDataOverlayTest
{
	private static Process server;
	private GoogleMapsActivity activity;
	private MyMapView map;
	private SharedDataOverlay overlay;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new ProcessBuilder("python3", "stubs/server.py").start();
		// Blocks until the server writes its first byte of output, so the tests don't start before
		// it is running.
		server.getInputStream().read();
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Before
	public void start() throws Exception
	{
		activity = Robolectric.setupActivity(GoogleMapsActivity.class);
		// setContentView made the map the only child of the content frame.
		map = (MyMapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		overlay = (SharedDataOverlay) map.getOverlays().get(0);
		// Each test starts only after the first load from the server has filled the overlay.
		await(() -> overlay.size() > 0);
	}

	private void await(BooleanSupplier done) throws Exception
	{
		// Polls up to 100 times, 50 ms apart, which is about five seconds, and then fails if the
		// condition still doesn't hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Concatenates item ids in overlay order, so items 1, 2, 3, 5 give "1235".
	 */
	private String ids()
	{
		String ret = "";
		for (int i = 0; i < overlay.size(); i++)
			ret += overlay.getItem(i).id;
		return ret;
	}

	private AlertDialog tap(int index)
	{
		// Calls the index form of onTap directly, skipping the pixel hit test.
		overlay.onTap(index);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsItemsOfCheckedLayersInView()
	{
		assertEquals("1235", ids());
	}

	@Test
	public void zoomAndDragReloadTheVisibleArea() throws Exception
	{
		// The map's first child is the + button added by setBuiltInZoomControls, so this click
		// zooms in one level.
		map.getChildAt(0).performClick();
		// Robolectric draws no frames: the test draws the one that the zoom asks for.
		map.draw(new Canvas());
		await(() -> ids().equals("125"));
		// The drag goes from the centre (2x, 2y) to (x, 3y), so the map centre shifts a quarter of
		// the width east and a quarter of the height north.
		int x = map.getWidth() / 4, y = map.getHeight() / 4;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * 2, y * 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y * 3, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y * 3, 0));
		await(() -> ids().equals("123") && overlay.getItem(1).getMarker(0) != null);
		assertSame(overlay.getItem(0).getMarker(0), overlay.getItem(1).getMarker(0));
		assertNull(overlay.getItem(2).getMarker(0));
	}

	@Test
	public void tapOpensTheItemsDialogAndAPicture() throws Exception
	{
		assertEquals("Well", shadowOf(tap(0)).getTitle());
		// The default zone changes before the tap, so the local time in the title reflects a
		// two-hour offset.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		AlertDialog dialog = tap(1);
		await(() -> shadowOf(dialog).getTitle().toString().contains("5:04:05"));
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		assertEquals("Pump", ((TextView) layout.getChildAt(0)).getText().toString());
		Gallery gallery = (Gallery) layout.getChildAt(1);
		assertEquals(2, gallery.getCount());
		// Clicking the second picture should start a view intent for its uri.
		gallery.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8080/green.png", intent.getDataString());
	}
}
