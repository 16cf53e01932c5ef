/*
 * Image-caching helpers rooted in the path field. SaveImage downloads an image over HTTP only when
 * no file is present, optionally decodes it at half size, and saves it as PNG or JPEG. getImage2SD
 * reads it back as a Bitmap, or returns null. The class also returns a database file location and
 * deletes a database file.
 */
package com.nordetix.androidapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordetix.androidapp.config.Commons;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件相关的操作
 * 
 */
public class FileUtils {

	/**
	 * Base directory, with trailing slash, for single-argument lookups and for files that saveFile
	 * creates; file names are appended directly.
	 */
	private String path = "/data/data/com.nordetix.androidapp/nordetix/";

	/**
	 * 表数据库位置
	 * 
	 * @return
	 */
	public String path() {
		// Returns the uhibao.db location in the same directory the path field names.
		return "/data/data/com.nordetix.androidapp/nordetix/"
				+ "uhibao.db";
	}

	/**
	 * @param fileName
	 * @param dir
	 * @return 创建文件
	 * @throws IOException
	 */
	public File createFileInSDCard(String fileName, String dir)
			throws IOException {
		File file = new File(path + fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * @param dir
	 * @return 创建文件夹
	 */
	public File creatSDDir(String dir) {
		File dirFile = new File(path);
		dirFile.mkdirs(); // 目录一次生成
		return dirFile;
	}

	/**
	 * 判断文件是否存在
	 * @param fileName
	 * @param path
	 * @return
	 */
	public boolean isFileExist(String fileName, String path) {
		File file = new File(path + fileName);
		return file.exists();
	}

	/**
	 * 判断文件是否存在
	 * @param fileName
	 * @return 判断文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(path + fileName);
		return file.exists();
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
		File file = createFileInSDCard(fileName, path);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(file));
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
	 * @return 返回输入流
	 * @throws Exception
	 */
	public InputStream getServiceImageStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}
	
	/**
	 * 保存网络图片
	 * @param URLpath
	 */
	public void SaveImage(String URLpath, String path, String fileName,boolean isMatrix) {
		Bitmap bitmap = null;
		try {
			// Nothing is downloaded or rewritten when the file exists; the finally block still
			// runs on this early return, with bitmap still null.
			if (isFileExist(fileName, path)) {
				return;
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 2 keeps every second pixel in each dimension, so an 800x600
					// image decodes as 400x300, a quarter of the memory; these options are passed
					// only when isMatrix is true.
					options.inSampleSize = 2;
					if (isMatrix) {
						bitmap = BitmapFactory.decodeStream(
								getServiceImageStream(URLpath), null, options);
					} else { 
						bitmap = BitmapFactory
								.decodeStream(getServiceImageStream(URLpath));
					}
				if (bitmap != null) {
					// A lowercase png after the last dot selects PNG; anything else, including PNG
					// in capitals, is written as JPEG.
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
			Commons.freeBmp(bitmap);
		}
	}

	/**
	 * @param fileName
	 * @return 获取图片
	 */
	public Bitmap getImage2SD(String fileName) {
		Bitmap bm = null;
		try {
			if (isFileExist(fileName)) {
				// Reads from the fixed base directory, the same place saveFile writes.
				String path = this.path + fileName;
				bm = BitmapFactory.decodeFile(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 删除数据库
	 */
	public void deleteDB() {
		// Relative path, resolved against the process working directory; the file is removed only
		// if it exists.
		File file = new File("sdcard/nordetix/nordetix.db");
		if (file.exists())
			file.delete();
	}
}
