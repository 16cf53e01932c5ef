/*
 * Unpacks bundled assets into the app's private data directory and caches downloaded images.
 * copyDatabase builds uhb.db once by concatenating five asset pieces. copyDTFile copies twelve
 * named .dt assets, each only if its target is absent. When an IOException occurs the partial file
 * is deleted, so the next call copies it again. The instance methods download an image over HTTP,
 * write it as PNG or JPEG into a fixed nordetix directory, and read it back from there as a
 * Bitmap.
 */
package com.nordetix.androidapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.nordetix.androidapp.config.Commons;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件相关的操作
 * 
 */
public class FileOperation {

	/**
	 * Target directory for the database; copyDatabase creates it before copyDB writes, since
	 * FileOutputStream does not create missing parent directories.
	 */
	private static String path = "/data/data/com.nordetix.androidapp/uhb/";
	private static String pathDT = "/data/data/com.nordetix.androidapp/uhb/dt/";

	/**
	 * 数据库拷贝
	 * 
	 * @param context
	 */
	public static void copyDatabase(Context context) {

		File dir = new File(path); //如果目录不存在，创建这个目录
		if (!dir.exists())
			dir.mkdirs();

		// Only existence is checked, not size or content, so any file already at this path stops
		// the copy.
		File dbFile = new File(path + "uhb.db"); //判断数据库文件是否存在，若不存在执行拷贝
		if (!dbFile.exists()) {
			try {
				copyDB(context);
			} catch (IOException e) {
				e.printStackTrace();
				dbFile.delete(); // 不留下不完整的数据库，下次启动重新拷贝
				System.out.println("数据库拷贝失败");
			}
		}
	}
	
	public static void copyDTFile(Context context){
		File dir = new File(pathDT); //如果目录不存在，创建这个目录
		if (!dir.exists())
			dir.mkdirs();
		// One try covers all twelve copies: an IOException in one skips every later file in the
		// list for this call, while files already copied are skipped next time, so a repeat call
		// copies only the missing ones.
		try {
			copyDT("mt_bus_1ix.dt", context);
			copyDT("mt_bus_2ta.dt", context);
			copyDT("mt_bus_3ti.dt", context);
			copyDT("mt_bus_4fa.dt", context);
			copyDT("mt_cop_1ix.dt", context);
			copyDT("mt_cop_2ta.dt", context);
			copyDT("mt_cop_3ti.dt", context);
			copyDT("mt_cop_4fa.dt", context);
			copyDT("mt_met_1ix.dt", context);
			copyDT("mt_met_2ta.dt", context);
			copyDT("mt_met_3ti.dt", context);
			copyDT("mt_met_4fa.dt", context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复制数据库
	 * 
	 * @param context
	 * @throws IOException
	 */
	private static void copyDB(Context context) throws IOException {

		InputStream myinput;
		OutputStream myoutput;
		int length;
		byte[] buffer = new byte[1024];

		String outFileName = path + "uhb.db";
		myoutput = new FileOutputStream(outFileName); // 打开空数据库文件
		try {
			// Pieces are opened by suffix 0 to 4 inclusive and appended in that order into one
			// output; if any piece cannot be opened, open throws, and copyDatabase deletes the
			// truncated result.
			for (int i = 0; i <= 4; i++) { // 依次拼接资源中的五段数据库文件
				myinput = context.getAssets().open(
						"uhb.db.3h" + i);
				try {
					// read returns -1 at end of stream, which ends the loop; each chunk holds up
					// to 1024 bytes and only the bytes actually read are written.
					while ((length = myinput.read(buffer)) > 0) {
						myoutput.write(buffer, 0, length);
					}
				} finally {
					myinput.close();
				}
			}

			myoutput.flush();
		} finally {
			// 关闭文件流
			myoutput.close();
		}

		System.out.println("数据库拷贝完毕");
	}

	/**
	 * 复制DT文件
	 * 
	 * @param dt
	 * @param context
	 * @throws IOException
	 */
	private static void copyDT(String dt,Context context) throws IOException {

		File file = new File(pathDT+dt);
		// Existing files are left untouched, so earlier copies survive and only missing ones are
		// fetched.
		if(!file.exists()){
			InputStream myinput;
			OutputStream myoutput;
			int length;
			byte[] buffer = new byte[1024];

			String outFileName = pathDT + dt;
			myoutput = new FileOutputStream(outFileName); // 打开输出文件
			try {
				myinput = context.getAssets().open(
						dt);
				try {
					while ((length = myinput.read(buffer)) > 0) {
						myoutput.write(buffer, 0, length);
					}
				} finally {
					myinput.close();
				}

				myoutput.flush();
			} catch (IOException e) {
				file.delete(); // 不留下不完整的文件，下次重新拷贝
				throw e;
			} finally {
				// 关闭文件流
				myoutput.close();
			}
		}
	
	}

	/**
	 * 保存网络图片
	 * @param URLpath
	 */
	public void SaveImage(String URLpath, String path, String fileName) {
		Bitmap bitmap = null;
		try {
			// Downloads only when no file exists at path plus fileName.
			if (!isFileExist(fileName, path)) {
				Log.i("OnLineNordeTix", "文件已经存在");
				bitmap = BitmapFactory.decodeStream(getServiceImageStream(URLpath));
				if (bitmap != null) {
					// The type comes from the text after the last dot, compared case-sensitively:
					// for a/b.png the extension is png and type is 2 (PNG), while b.PNG or b.jpg
					// give type 1 (JPEG); with no dot, lastIndexOf gives -1, so the whole URL is
					// compared.
					String extension = URLpath.substring(URLpath
							.lastIndexOf(".") + 1);
					int type = 1;
					if (extension.equals("png")) {
						type = 2;
					}
					saveFile(bitmap, path, fileName, type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception and when bitmap is still null.
			Commons.freeBmp(bitmap);
		}
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @param path
	 * @return
	 */
	public boolean isFileExist(String fileName, String path) {
		File file = new File(path + fileName);
		return file.exists();
	}

	/**
	 * @param path
	 * @return 返回输入流
	 * @throws Exception
	 */
	public InputStream getServiceImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		// Only HTTP 200 yields a stream; any other code returns null. The 15-second limit applies
		// to connecting, not to reading.
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * @param bm
	 * @param path
	 * @param fileName
	 * @throws java.io.IOException
	 */
	public void saveFile(Bitmap bm, String path, String fileName, int type)
			throws IOException {
		// 调用方法创建文件
		creatSDDir(path);
		// createNewFile leaves an existing file in place and FileOutputStream then truncates it,
		// so saving replaces any earlier image of that name.
		File file = createFileInSDCard(fileName, path);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(file));
		// Quality 100 is the maximum for JPEG; PNG is lossless and ignores the value.
		if (type == 2) {
			// 保存png
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
		} else {
			// 保存jpg
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		}
		bos.flush();
		bos.close();
		Commons.freeBmp(bm);
	}

	/**
	 * @param path
	 * @return 创建文件夹
	 */
	public File creatSDDir(String path) {
		File dirFile = new File("/data/data/com.nordetix.androidapp/nordetix/");
		dirFile.mkdirs(); // 目录一次生成
		return dirFile;
	}

	/**
	 * @param fileName
	 * @param path
	 * @return 创建文件
	 * @throws IOException
	 */
	public File createFileInSDCard(String fileName, String path)
			throws IOException {
		File file = new File("/data/data/com.nordetix.androidapp/nordetix/"
				+ fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * @param fileName
	 * @return 获取图片
	 */
	public Bitmap getImage2SD(String fileName) {
		Bitmap bm = null;
		try {
			// Returns null when the file is absent or cannot be decoded; exceptions are printed
			// and not rethrown.
			if (isFileExist(fileName)) {
				String path = "/data/data/com.nordetix.androidapp/nordetix/"
						+ fileName;
				bm = BitmapFactory.decodeFile(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * @param fileName
	 * @return 判断文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File("/data/data/com.nordetix.androidapp/nordetix/"
				+ fileName);
		return file.exists();
	}
}
