package com.iflytek.msc.a;

import android.os.MemoryFile;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static file, config-string and byte helpers; every method catches its own errors and reports
 * them through the return value.
 */
public class f {
	// Writes the bytes to the given path, replacing any existing file.
	public static boolean a(byte[] byts, String filePath) {
		boolean isSuccess = false;
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			// Any existing file is removed first, so a failed write leaves no file rather than the
			// old one.
			if (file.exists()) {
				file.delete();
			}

			fos = new FileOutputStream(filePath);
			fos.write(byts);
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		// True only if the whole array was written; false on any exception.
		return isSuccess;
	}

	// Reads the whole file at the given path.
	public static byte[] b(String filePath) {
		FileInputStream fis = null;
		byte[] buffer = null;
		try {
			fis = new FileInputStream(filePath);

			// available() gives the size of the buffer to allocate
			buffer = new byte[fis.available()];

			// A single read is not guaranteed to fill the buffer; the result is null if the file
			// cannot be opened.
			fis.read(buffer);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}

	// Copies the first len bytes of the memory file to the given path.
	public static boolean a(MemoryFile memoryFile, long len, String filePath) {
		boolean isSuccess = false;
		if (memoryFile != null && !TextUtils.isEmpty(filePath)) {
			FileOutputStream fos = null;
			try {
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				// A path with no parent directory gives null here, and the catch turns that into a
				// false return.
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fos = new FileOutputStream(filePath);
				int size = 1024;
				byte[] byts = new byte[size];
				int offset = 0;
				while (offset < len) {
					// Copies in chunks of at most 1024 bytes; for len 2500 the chunks are 1024,
					// 1024 and 452.
					size = len - offset > 1024 ? 1024 : (int) (len - offset);
					memoryFile.readBytes(byts, offset, 0, size);
					offset += size;
					fos.write(byts, 0, size);
				}
				isSuccess = true;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return isSuccess;
	}

	// Returns the text after key in the first comma-separated entry starting with key.
	public static String a(String config, String key) {
		String value = null;
		if ((!TextUtils.isEmpty(config)) && (!TextUtils.isEmpty(key))) {
			// contains() is only a quick check; the match still needs an entry that starts with
			// the key, so "a=1,b=2" with key "b=" gives "2".
			if (config.contains(key)) {
				String[] params = config.split(",");
				for (int i = 0; i < params.length; i++) {
					if (params[i].startsWith(key)) {
						// The value is everything after the key inside that one entry, and the
						// first matching entry wins.
						value = params[i].substring(key.length());
						break;
					}
				}

			}
		}
		return value;
	}

	/**
	 * 获取int型数据
	 */
	public static int a(String config, String key, int defaultVal) {
		int result = defaultVal;
		String value = a(config, key);
		// A missing or non-numeric value leaves defaultVal in place.
		if (!TextUtils.isEmpty(value)) {
			try {
				result = Integer.parseInt(value);
			} catch (Exception e) {

			}
		}

		return result;

	}

	/**
	 * 获取boolean型数据
	 */
	public static boolean a(String config, String key, boolean defaultVal) {
		boolean result = defaultVal;
		String value = a(config, key);
		if (!TextUtils.isEmpty(value)) {
			// Any value other than true/1/false/0 keeps the default.
			if (value.equals("true") || value.equals("1")) {
				result = true;
			} else if (value.equals("false") || value.equals("0")) {
				result = false;
			}
		}

		return result;

	}

	// Replaces commas and newlines and cuts the text to 63 characters.
	public static String a(String field) {
		String outPut = "";
		if (!TextUtils.isEmpty(field)) {
			// Commas and newlines become '|' so the field cannot split a comma-separated record,
			// and it is then capped at 63 characters.
			outPut = field.replaceAll("[,\n]", "|");
			if (outPut.length() > 63) {
				outPut = outPut.substring(0, 63);
			}

		}
		return outPut;
	}

	// Reads a big-endian int starting at nStartPos.
	public static int a(byte[] bArr, int nStartPos) {
		int nRet = 0;
		// Masking each shifted byte stops sign extension; bytes 0x00 0x00 0x01 0x02 give 258.
		// Needs four bytes from nStartPos.
		nRet |= (bArr[nStartPos + 0] << 24) & 0xff000000;
		nRet |= (bArr[nStartPos + 1] << 16) & 0xff0000;
		nRet |= (bArr[nStartPos + 2] << 8) & 0xff00;
		nRet |= bArr[nStartPos + 3] & 0xff;
		return nRet;
	}

	// Appends the encoded params to the url, or inserts them into the link's href.
	public static String b(String url, String params, boolean force) {
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(params)) {
			params = "?" + i.a(params.replace(",", "&").getBytes());
			// Without force, the params go only before every "\">" in an anchor; with force they
			// are appended at the end; otherwise the url is returned unchanged.
			if (!force && url.contains("<a href=") && url.contains("\">")) {
				String separator = "\"" + ">";
				url = url.replaceAll(separator, params + separator);
			} else if (force) {
				url += params;
			}

		}
		return url;
	}

	public static int a(int min, int max) {
		// Result falls in [min, max); max itself is never returned.
		return (int) (Math.random() * (max - min)) + min;
	}
}
