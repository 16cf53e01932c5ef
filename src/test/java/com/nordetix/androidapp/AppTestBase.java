package com.nordetix.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.server.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host arrangement: the backend stand-in on loopback behind the JVM's HTTP proxy settings,
 * and the app's fixed data path pointed at this test's data dir.
 */
public abstract class AppTestBase {
	/**
	 * Keyed by field name and shared by all tests in the class loader: the first setup records
	 * each field's value, and later setups write that value back.
	 */
	private static final Map<String, Object> FIRST_VALUES = new HashMap<String, Object>();
	protected BackendServer server;

	@Before
	public void setUpHost() throws Exception {
		// A fresh backend per test, so no server data carries over from an earlier test.
		server = BackendServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Path link = Paths.get("/data/data/com.nordetix.androidapp");
		Files.createDirectories(link.getParent());
		// A link left by the previous test is removed first, or creating it would throw.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, RuntimeEnvironment.getApplication().getDataDir().toPath());
		// MainActivity hosts its tabs through LocalActivityManager, whose launch path reads the
		// activity thread's system context, which Robolectric leaves unset.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
		// The statics and both database singletons are reset, so the app opens this test's
		// database afresh.
		resetConstants();
		resetSingleton(SqlDal.class);
		resetSingleton(SqliteOperation.class);
	}

	@After
	public void tearDownHost() {
		server.stop();
	}

	/** The app's statics outlive a test in the same sandbox: each test starts from their first values. */
	private static void resetConstants() throws Exception {
		for (Field f : Constants.class.getFields()) {
			Object v = f.get(null);
			if (v instanceof Collection || v instanceof Map) {
				// Collections and maps are swapped for a new empty instance of their own class,
				// which must have a no-argument constructor.
				f.set(null, v.getClass().getDeclaredConstructor().newInstance());
			} else if (!FIRST_VALUES.containsKey(f.getName())) {
				// On the first sight of a field, its value is only recorded, never written.
				FIRST_VALUES.put(f.getName(), v);
			} else {
				f.set(null, FIRST_VALUES.get(f.getName()));
			}
		}
	}

	private static void resetSingleton(Class<?> cls) throws Exception {
		Field f = cls.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static PopupWindow latestPopupWindow() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected static View latestPopup() {
		return latestPopupWindow().getContentView();
	}

	/** Taps the latest dialog's positive button and runs the main looper only until the dialog has handled it. */
	protected static void confirmLatestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Tasks run one at a time, so work posted after the click is not run once the dialog is
		// gone.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** A finger's tap at (x, y) of the view: down, then up 50 ms later. */
	protected static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t. Only the up event's time moves on, to t + 50.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits while a thread of the app's code is running (not sleeping, not waiting), at most the given time. */
	protected static void awaitWorkers(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// Only threads that are RUNNABLE and have an app frame on their stack count. The calling
		// thread never counts, since it is the one polling.
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> e.getKey() != Thread.currentThread() && e.getKey().getState() == Thread.State.RUNNABLE
						&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.nordetix.androidapp.")))) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and quietly.
				return;
			}
		}
	}

	/**
	 * Waits, without running the main looper, until the screen's worker thread has sent one of the messages
	 * to its handler: some screens fill their list on the worker and tell the list only then, so no frame
	 * may run in between.
	 */
	protected static void awaitMessage(Object screen, long timeoutMillis, int... whats) {
		Handler handler = ReflectionHelpers.getField(screen, "handler");
		long end = System.currentTimeMillis() + timeoutMillis;
		// hasMessages only looks at the queue and runs nothing, so the list sees no frame before
		// the test checks it.
		while (Arrays.stream(whats).noneMatch(handler::hasMessages) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the main looper, its clock moving on, until the condition holds (worker threads post back to it).
	 * Before each step it lets the app's running worker threads finish: several screens fill their list on
	 * the worker and tell the list only afterwards through the looper, so no frame may run in between.
	 */
	protected static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The remaining time is clamped at 0 once the deadline has passed, so the wait returns
			// at once.
			awaitWorkers(Math.max(0, end - System.currentTimeMillis()));
			// Moves the looper clock 50 ms and runs what falls due, including delayed posts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is tested before the deadline, so a step that ends past the deadline
			// still counts.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
