/*
 * Renders the activity's window into a bitmap as large as the default display, cuts off the rows
 * above the visible display frame, and writes the result as a PNG under ON/ScreenShot on external
 * storage. getAndSaveScreenShot returns the directory it wrote to, or null if any step inside its
 * try block throws.
 */
package com.mi.suliao.business.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShot {

	private static String LOG_TAG = ScreenShot.class.getSimpleName();
	/**
	 * Used when the constructor gets null; since the target file is deleted and recreated, every
	 * capture with the same name replaces the last one.
	 */
	private String fileName = "one";
	private Activity activity;

	public ScreenShot(Activity activity, String fileName) {
		this.activity = activity;
		if (fileName != null) {
			this.fileName = fileName;
		}
	}

	public String getAndSaveScreenShot() {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();

		View decorView = activity.getWindow().getDecorView();
		Rect rect = new Rect();
		decorView.getWindowVisibleDisplayFrame(rect);
		// The visible frame's top edge is taken as the status bar height; with a top of 72 on a
		// 1920-pixel-tall display, rows 72 to 1919 are kept, giving a 1848-pixel-tall image.
		int statusBarHeight = rect.top;
		Bitmap Bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(Bmp);
		decorView.draw(canvas);

		if (Bmp != null) {
			Bmp = Bitmap.createBitmap(Bmp, 0, statusBarHeight, w, h - statusBarHeight);
		}

		String sdCardPath = getSDCardPath();
		String savePath;
		if (sdCardPath != null) {
			savePath = sdCardPath + "/ON/ScreenShot";
		} else {
			// Fallback when external storage is not reported as mounted.
			savePath = "/sdcard/ON/ScreenShot";
		}
		try {
			File path = new File(savePath);
			String filepath = savePath + "/" + fileName + ".png";
			File file = new File(filepath);
			if (!path.exists()) {
				path.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				if (null != fos) {
					if (Bmp == null) {
						Log.d(LOG_TAG, "fuck null bitmap");
					}
					Bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.flush();
					fos.close();
					// The directory is returned, not the file; the PNG sits at this path plus "/"
					// + fileName + ".png".
					return savePath;
				}
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "but at " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	private String getSDCardPath() {
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir == null ? null : sdcardDir.toString();
	}
}
