/*
 * Robolectric tests for helpers used outside the screens. They check that SqliteOperation keeps
 * stored tickets when a later save throws, and that FileOperation's copies leave no file behind
 * when its asset pieces are missing. They check ChineseJF's simplified/traditional conversion for
 * strings and for files between encodings, and fixed results of two static methods of f. ChineseJF
 * must be init()-ed before use and free()-d after.
 */
package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.zentetix.CJFBeanFactory;
import cn.com.zentetix.ChineseJF;

import com.iflytek.msc.a.f;
import com.nordetix.androidapp.db.SqliteCreate;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.androidapp.utils.FileOperation;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Simplified/traditional conversion, and the iflytek URL and config helpers; the local data helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestBase {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aTicketListThatFailsToSaveKeepsTheStoredTickets() {
		// The tickets database must exist before SqliteOperation writes to it.
		new SqliteCreate(RuntimeEnvironment.getApplication(), "myTickets.db", null, 1).getWritableDatabase().close();
		HashMap<String, Object> ticket = new HashMap<String, Object>();
		for (String key : ("order_id ticket_type ticket_price channel_name code station_start station_end class_name code_status"
				+ " buy_time departure_time trans_phone money_type code_imageurl endstation_remark startstation_remark line_notice").split(" ")) {
			// Every field is "2", which the first save accepts.
			ticket.put(key, "2");
		}
		SqliteOperation.getInstance().setMyTicket(1, new ArrayList<HashMap<String, Object>>(Arrays.asList(ticket)));
		// A decimal price makes the second save throw NumberFormatException, which the test lets
		// pass.
		ticket.put("ticket_price", "47.5");
		try {
			SqliteOperation.getInstance().setMyTicket(1, new ArrayList<HashMap<String, Object>>(Arrays.asList(ticket)));
		} catch (NumberFormatException e) {
			// not saved
		}
		// The first result still has size 1, the same as after the first save.
		assertEquals(1, SqliteOperation.getInstance().getMyTickets("1").get(0).size());
	}

	/** This build has no asset pieces, so every copy fails at its first piece. */
	@Test
	public void aFailedCopyLeavesNoFileThatLaterStartsTakeAsComplete() {
		FileOperation.copyDatabase(RuntimeEnvironment.getApplication());
		// No partial file is left that a later start could take as already copied.
		assertFalse(new File("/data/data/com.nordetix.androidapp/uhb/uhb.db").exists());
		FileOperation.copyDTFile(RuntimeEnvironment.getApplication());
		assertFalse(new File("/data/data/com.nordetix.androidapp/uhb/dt/mt_bus_1ix.dt").exists());
	}

	@Test
	public void convertsStringsBothWaysAndPassesOthersThrough() {
		// init() must come before conversion; after free() the converter reports that it is not
		// initialized.
		ChineseJF jf = CJFBeanFactory.getChineseJF();
		jf.init();
		assertTrue(jf.initialized());
		assertEquals("簡體中文優惠", jf.chineseJan2Fan("简体中文优惠"));
		assertEquals("简体中文优惠", jf.chineseFan2Jan("簡體中文優惠"));
		// Characters the same in both forms, spaces, letters and digits come back unchanged, and
		// null gives null.
		assertEquals("香港 abc 123", jf.chineseJan2Fan("香港 abc 123"));
		assertNull(jf.chineseFan2Jan(null));
		jf.free();
		assertFalse(jf.initialized());
	}

	@Test
	public void convertsFilesBetweenEncodings() throws Exception {
		ChineseJF jf = CJFBeanFactory.getChineseJF();
		jf.init();
		StringBuilder text = new StringBuilder();
		// The text is made longer than ChineseJF.cashSize, so the file conversion cannot fit the
		// input within that size.
		while (text.length() <= ChineseJF.cashSize) {
			text.append("国际机场巴士，");
		}
		File jan = dir.newFile("jan.txt");
		File fan = dir.newFile("fan.txt");
		File back = dir.newFile("back.txt");
		// Written as GBK and converted to Big5, then converted back from Big5 into UTF-8 to check
		// the round trip.
		Files.write(jan.toPath(), text.toString().getBytes("GBK"));
		jf.chineseJan2Fan(jan, "GBK", fan, "Big5");
		String traditional = new String(Files.readAllBytes(fan.toPath()), Charset.forName("Big5"));
		assertEquals(text.toString().replace("国际机场", "國際機場"), traditional);
		jf.chineseFan2Jan(fan, "Big5", back, "UTF-8");
		assertEquals(text.toString(), new String(Files.readAllBytes(back.toPath()), "UTF-8"));
	}

	@Test
	public void appendsOrInsertsParamsAndReadsConfig() {
		assertEquals("http://a.example/p?x=1&y=2", f.b("http://a.example/p", "x=1,y=2", true));
		assertEquals("<a href=\"http://a.example/p?x=1\">go</a>", f.b("<a href=\"http://a.example/p\">go</a>", "x=1", false));
		assertEquals("http://a.example/p", f.b("http://a.example/p", "x=1", false));

		String config = "timeout=30,vad=true,rate=x";
		assertEquals("30", f.a(config, "timeout="));
		assertEquals(30, f.a(config, "timeout=", 5));
		assertEquals(5, f.a(config, "rate=", 5));
		assertEquals(7, f.a(config, "missing=", 7));
		assertTrue(f.a(config, "vad=", false));
		assertFalse(f.a(config, "missing=", false));
	}
}
