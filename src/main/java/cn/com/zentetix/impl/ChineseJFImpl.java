/*
 * Converts text between simplified and traditional Chinese using two ICU transliterators kept in
 * fields. init creates both, initialized reports whether both exist, and free drops them, so init
 * has to run before any conversion. The string methods pass null through and convert anything else
 * in one call. The two file methods share one private loop that streams a file in fixed-size
 * character chunks and returns the elapsed time.
 */
package cn.com.zentetix.impl;

import android.icu.text.Transliterator;

import cn.com.zentetix.ChineseJF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * 简繁转换：转换表由平台的ICU转写器（"Hans-Hant" / "Hant-Hans"）提供，init时载入，free时放掉。
 */
public class ChineseJFImpl implements ChineseJF {
	private Transliterator jan2fan;// 简→繁
	private Transliterator fan2jan;// 繁→简

	@Override
	public void init() {
		jan2fan = Transliterator.getInstance("Hans-Hant");
		fan2jan = Transliterator.getInstance("Hant-Hans");
	}

	@Override
	public boolean initialized() {
		return jan2fan != null && fan2jan != null;
	}

	@Override
	public void free() {
		jan2fan = null;
		fan2jan = null;
	}

	@Override
	public String chineseJan2Fan(String jan) {
		// Null input gives null output. A non-null string passed before init or after free reaches
		// a null field and throws NullPointerException.
		return jan == null ? null : jan2fan.transliterate(jan);
	}

	@Override
	public String chineseFan2Jan(String fan) {
		return fan == null ? null : fan2jan.transliterate(fan);
	}

	@Override
	public long chineseJan2Fan(File janFile, String inputEncoding, File fanFile, String outputEncoding) throws IOException {
		return convert(jan2fan, janFile, inputEncoding, fanFile, outputEncoding);
	}

	@Override
	public long chineseFan2Jan(File janFile, String inputEncoding, File fanFile, String outputEncoding) throws IOException {
		// The first file is read as the traditional-script source and the second is written with
		// simplified text, whatever the parameter names say.
		return convert(fan2jan, janFile, inputEncoding, fanFile, outputEncoding);
	}

	/** 按cashSize个字符一块读入源文件、转换后写到目标文件，返回所用毫秒数。 */
	private long convert(Transliterator transliterator, File source, String inputEncoding, File target, String outputEncoding) throws IOException {
		// The returned time covers opening both files, reading, converting and writing.
		long start = System.currentTimeMillis();
		char[] buffer = new char[cashSize];
		try (Reader in = new InputStreamReader(new FileInputStream(source), inputEncoding);
				Writer out = new OutputStreamWriter(new FileOutputStream(target), outputEncoding)) {
			int n;
			// A read may return fewer than cashSize characters, so only the first n are converted.
			// When read returns -1 the loop ends, and try-with-resources closes both streams,
			// which also flushes the writer.
			while ((n = in.read(buffer)) != -1) {
				out.write(transliterator.transliterate(new String(buffer, 0, n)));
			}
		}
		return System.currentTimeMillis() - start;
	}
}
