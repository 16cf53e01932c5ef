package com.nordetix.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.zentetix.CJFBeanFactory;
import cn.com.zentetix.ChineseJF;

import com.iflytek.msc.a.f;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: simplified/traditional conversion, and the iflytek URL and config helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void convertsStringsBothWaysAndPassesOthersThrough() {
		ChineseJF jf = CJFBeanFactory.getChineseJF();
		jf.init();
		assertTrue(jf.initialized());
		assertEquals("簡體中文優惠", jf.chineseJan2Fan("简体中文优惠"));
		assertEquals("简体中文优惠", jf.chineseFan2Jan("簡體中文優惠"));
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
		while (text.length() <= ChineseJF.cashSize) {
			text.append("国际机场巴士，");
		}
		File jan = dir.newFile("jan.txt");
		File fan = dir.newFile("fan.txt");
		File back = dir.newFile("back.txt");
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
