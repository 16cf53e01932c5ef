/*
 * Declares a two-way text converter, jan to fan and fan to jan, for single strings and for whole
 * files read and written in the given encodings, with init, initialized and free to set it up and
 * release it.
 */
package cn.com.zentetix;

import java.io.File;
import java.io.IOException;

public interface ChineseJF {
	public static final int cashSize = 2000;

	public void init();

	public boolean initialized();

	public void free();

	public String chineseJan2Fan(String jan);

	public String chineseFan2Jan(String fan);

	public long chineseJan2Fan(File janFile, String inputEncoding, File fanFile, String outputEncoding) throws IOException;

	public long chineseFan2Jan(File janFile, String inputEncoding, File fanFile, String outputEncoding) throws IOException;
}
