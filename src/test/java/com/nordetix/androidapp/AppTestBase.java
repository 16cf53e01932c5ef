package com.nordetix.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.server.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host arrangement of DESIGN.md: the backend stand-in on loopback behind the JVM's HTTP proxy settings,
 * and the app's fixed data path pointed at this test's data dir.
 */
public abstract class AppTestBase {
	private static final Map<String, Object> FIRST_VALUES = new HashMap<String, Object>();
	protected BackendServer server;

	@Before
	public void setUpHost() throws Exception {
		server = BackendServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Path link = Paths.get("/data/data/com.nordetix.androidapp");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, RuntimeEnvironment.getApplication().getDataDir().toPath());
		// MainActivity hosts its tabs through LocalActivityManager, whose launch path reads the
		// activity thread's system context, which Robolectric leaves unset.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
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
				f.set(null, v.getClass().getDeclaredConstructor().newInstance());
			} else if (!FIRST_VALUES.containsKey(f.getName())) {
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

	/**
	 * Waits, without running the main looper, until a worker thread posts to it: some screens fill their
	 * list on the worker and tell the list only then, so no frame may run in between.
	 */
	protected static void awaitPost(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the main looper, its clock moving on, until the condition holds (worker threads post back to it). */
	protected static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
