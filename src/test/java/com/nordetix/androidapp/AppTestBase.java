package com.nordetix.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.server.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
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
		resetSingleton(SqlDal.class);
		resetSingleton(SqliteOperation.class);
	}

	@After
	public void tearDownHost() {
		server.stop();
	}

	private static void resetSingleton(Class<?> cls) throws Exception {
		Field f = cls.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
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
