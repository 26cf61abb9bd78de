/*
 * Base for download listeners: subclasses handle failure, progress and success, and can read mFile
 * once setTargetFile sets it.
 */
package com.mi.suliao.download;

import java.io.File;

public abstract class DownloadResultCallback {
	protected File mFile;

	protected final void setTargetFile(File file){
		this.mFile = file;
	}
	
	public abstract void onTaskFailure(int code, String msg);

	public abstract void onTaskProgress(double progress, String msg);

	public abstract void onTaskSuccess();
}
