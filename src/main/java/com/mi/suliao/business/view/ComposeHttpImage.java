/*
 * Wraps a message attachment as an HttpImage whose download URL depends on a thumbnail level, and
 * for original-level images keeps a shared downloading-resources record and the attachment's local
 * path and size in step with the download. init picks the URLs and, for the original level,
 * installs the progress listener that tracks bytes per resource id and calls updateAttachment when
 * a snapshot arrives. updateAttachment needs mImageCache, which is set only in getBitmap, so it
 * does nothing until getBitmap has run once. getHttpBitmap skips fetching while the same resource
 * already shows a positive downloaded size.
 */
package com.mi.suliao.business.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.suliao.business.cache.DiskLruCache;
import com.mi.suliao.business.cache.ImageCache;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.utils.AttachmentManagerUtils;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.ImageLoader;
import com.mi.suliao.log.VoipLog;

public class ComposeHttpImage extends HttpImage {

	private long mMessageId = 0;
	protected Attachment mAttachment;
	private int mThumbLevel = THUMB_LEVEL.ORINGINAL;
	private boolean mNeedResetParam = true;
	private ImageCache mImageCache;
	private String mCachedFilePath;
	/**
	 * Both thresholds are compared with att.fileSize: 153600 is 150 × 1024 and 204800 is 200 ×
	 * 1024.
	 */
	public static final long USE_LARGE_THUMB_SIZE = 153600;
	public static final long USE_DDXC_SIZE = 204800;

	public static final long THUMB_SMALL_WIDTH = 320; // 小图
	public static final long THUMB_LARGE_WIDTH = 720; // 大图

	public static final class THUMB_LEVEL {
		public static final int SMALL = 0;
		public static final int LARGE = 1;
		public static final int ORINGINAL = 2;
	}

	/**
	 * Picks LARGE above 153600 and ORINGINAL otherwise. For example, fileSize 200000 gives LARGE,
	 * so url ends in w=720. With a null attachment or empty URL, init never runs and no URL or
	 * listener is set.
	 */
	public ComposeHttpImage(Attachment att, long messageId) {
		if (att != null && !TextUtils.isEmpty(att.url)) {
			if (att.fileSize > USE_LARGE_THUMB_SIZE) {
				init(att, messageId, THUMB_LEVEL.LARGE);
			} else {
				init(att, messageId, THUMB_LEVEL.ORINGINAL);
			}
		} else {
			VoipLog.e("new ComposeHttpImage but att is null !");
		}
	}

	public ComposeHttpImage(Attachment att, long messageId, int level) {
		init(att, messageId, level);
	}

	public ComposeHttpImage(Attachment att, long messageId, boolean smallImg) {
		this(att, messageId, smallImg ? THUMB_LEVEL.SMALL : THUMB_LEVEL.ORINGINAL);
	}

	private static String getUrlByThumbLevel(String url, int level) {
		String retUrl = url;
		if (!TextUtils.isEmpty(url)) {
			switch (level) {
			case THUMB_LEVEL.SMALL:
				retUrl = url + "@base@tag=imgScale&w=" + THUMB_SMALL_WIDTH;
				break;
			case THUMB_LEVEL.LARGE:
				retUrl = url + "@base@tag=imgScale&w=" + THUMB_LARGE_WIDTH;
				break;
			default:
				break;
			}
		}
		return retUrl;
	}

	/**
	 * fullSizeUrl always keeps the raw attachment URL while url carries the level suffix. With a
	 * null att, mThumbLevel keeps its ORINGINAL default, so the progress listener is still
	 * installed.
	 */
	void init(Attachment att, long messageId, int thumbLevel) {
		mAttachment = att;
		if (att != null) {
			mMessageId = messageId;
			mThumbLevel = thumbLevel;
			url = getUrlByThumbLevel(att.url, thumbLevel);
			fullSizeUrl = att.url;
			if (att != null && mThumbLevel == THUMB_LEVEL.ORINGINAL) {
				// Only the original level sets isUseDDXC. For example, fileSize 204800 sets it
				// true and 204799 leaves it false.
				isUseDDXC = att.fileSize >= USE_DDXC_SIZE;
			}

		} else {
			VoipLog.e(new Exception("ComposeHttpImage att is null!"));
		}
		if (isOriginal()) {
			setOnDownloadProgress(progress);
		}
	}

	private HttpDownloader.OnDownloadDiskCacheProgress mAdditionProgress;

	public void setAdditionDownloadProgress(
			HttpDownloader.OnDownloadDiskCacheProgress progress) {
		mAdditionProgress = progress;
	}

	public boolean isOriginal() {
		return mThumbLevel == THUMB_LEVEL.ORINGINAL;

	}

	/**
	 * Each callback updates the AttachmentUtils record for getResourceId() before forwarding to
	 * the optional listener from setAdditionDownloadProgress.
	 */
	HttpDownloader.OnDownloadDiskCacheProgress progress = new HttpDownloader.OnDownloadDiskCacheProgress() {

		@Override
		public void onFailed() {
			AttachmentUtils.removeDownloadingResource(getResourceId());
			if (mAdditionProgress != null) {
				mAdditionProgress.onFailed();
			}
		}

		@Override
		public void onDownloaded(long downloaded, long total) {
			AttachmentUtils.addDownloadingResource(getResourceId(), downloaded);
			if (mAdditionProgress != null) {
				mAdditionProgress.onDownloaded(downloaded, total);
			}
		}

		@Override
		public void onCompleted(DiskLruCache.Snapshot snapShot) {
			// A null snapshot means nothing reached the disk cache, so the attachment is left
			// alone but the downloading entry is still removed.
			if (snapShot != null) {
				if (isOriginal()) {
					updateAttachment();
				}
			}

			AttachmentUtils.removeDownloadingResource(getResourceId());
			if (mAdditionProgress != null) {
				mAdditionProgress.onCompleted(snapShot);
			}

		}

	};

	/**
	 * Falls back to the level-adjusted url, so without a resourceId a thumbnail and the original
	 * of one attachment get different ids.
	 */
	String getResourceId() {
		return !TextUtils.isEmpty(mAttachment.resourceId) ? mAttachment.resourceId
				: url;
	}

	private void updateAttachment() {
		if (isOriginal() && mImageCache != null) {
			mCachedFilePath = mImageCache.getDiskLruCache().getCacheFilePath(
					getDiskCacheKey());

			VoipLog.v("updateAttachment attachment resourceid="
					+ mAttachment.resourceId + ",filePath=" + mCachedFilePath);
			// Width and height are filled in only when either is still 0. The attachment is stored
			// for a message only when the id is positive, and the resource id is always mapped to
			// the cache path.
			if (mAttachment.width == 0 || mAttachment.height == 0) {
				AttachmentUtils.updateAttWidthAndHeight(mAttachment);
			}
			if (mMessageId > 0) {
				AttachmentUtils.updateAttachmentCache(mMessageId, mAttachment);
			}
			AttachmentUtils.updateLocalPathToMap(getResourceId(),
					mCachedFilePath);
		}
	}

	@Override
	public Bitmap getHttpBitmap(ImageCache cache) {
		Bitmap result = null;
		String resourceId = getResourceId();
		// Returns null without fetching when the id is empty, when the map is absent, or when the
		// entry has a positive size, e.g. 5000 bytes already recorded by another download.
		if (!TextUtils.isEmpty(resourceId) && AttachmentManagerUtils.mDownloadingResources != null) {
			Long size = AttachmentManagerUtils.mDownloadingResources.get(resourceId);
			if (size == null || size <= 0) {
				if (mAttachment != null && isOriginal()) {
					// Registers 0 bytes first. Since 0 still passes the size <= 0 test, a second
					// request for the same id can also fetch.
					AttachmentUtils.addDownloadingResource(resourceId, 0L);
				}
				result = super.getHttpBitmap(cache);
				VoipLog.v("ComposeHttpImage getHttpBitmap result=" + result);
			}
		}

		return result;
	}

	@Override
	public void processImageView(ImageView imageView, Bitmap result) {
		if (result != null) {
			if (mNeedResetParam) {
				if (imageView != null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			if (isOriginal()) {
				AttachmentManagerUtils.mDownloadingResources.remove(getResourceId());
			}
		}

		super.processImageView(imageView, result);
	}

	@Override
	public Bitmap getBitmap(ImageCache cache) {
		// Remembered here because updateAttachment reads the cache's disk file path from it.
		mImageCache = cache;
		Bitmap result = super.getBitmap(cache);

		if (result == null && mAttachment != null
				&& !TextUtils.isEmpty(mAttachment.localPath)) {
			// Pixel budget for decoding the local file. For example, width 0 gives 200 * 200 =
			// 40000.
			int screenSize = width * height;
			if (screenSize == 0) {
				screenSize = 200 * 200;
			}
			result = ImageLoader.getBitmap(mAttachment.localPath, screenSize);
		}

		// The original level records the cache path when the attachment has no local path or no
		// width yet.
		if (result != null && isOriginal()) {
			if (TextUtils.isEmpty(mAttachment.localPath)
					|| mAttachment.width == 0) {
				updateAttachment();
			}
		} else if (result == null && mThumbLevel == THUMB_LEVEL.SMALL) {
			// A small thumbnail not yet cached falls back to the disk entry keyed by the full-size
			// URL, so an already downloaded original can stand in.
			if (!TextUtils.isEmpty(mAttachment.url)) {

				result = cache.getBitmapFromDiskCache(diskKey(mAttachment.url),
						width, height, config);
			}
		}
		return result;
	}

	public void setNeedResetParam(boolean need) {
		mNeedResetParam = need;
	}

	@Override
	protected long getFinalSize() {
		return mAttachment != null ? mAttachment.fileSize : 0;
	}

	/**
	 * Replaces the inherited listener field; init passes the tracking listener here for the
	 * original level.
	 */
	public void setOnDownloadProgress(HttpDownloader.OnDownloadDiskCacheProgress progress) {
		mDownloadProgress = progress;
	}
}
