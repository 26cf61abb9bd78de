/*
 * Shows and plays the video attachment of one chat message, which arrives as a ChatMessage under
 * the intent extra "extra_message". onCreate picks the video and image attachments, shows the
 * image as a thumbnail, and then either plays a complete local file at once or starts the single
 * download task. That task's doInBackground downloads to a file, stores the path on the attachment
 * and writes the message back through ChatMessageDao. Its onPostExecute hides the progress view
 * and starts playback. Downloader progress callbacks are posted to the UI thread, onResume and
 * onPause switch audio to speaker media playback and back, and onVideoReady sizes the view to fit
 * the screen.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.base.ThreadPool;
import com.mi.suliao.business.base.VTalkApplication;
import com.mi.suliao.business.data.Attachment;
import com.mi.suliao.business.database.ChatMessageDao;
import com.mi.suliao.business.database.pojo.ChatMessage;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.HttpDownloader;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VoipMediaUtils;
import com.mi.suliao.business.view.ComposeHttpImage;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.ProgressView;
import com.mi.suliao.business.view.VideoPlayView;
import com.mi.suliao.log.VoipLog;

import java.io.File;
import java.util.List;

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener, HttpDownloader.OnDownloadProgress,
		VideoPlayView.OnVideoReadyListener, VideoPlayView.onStartPauseListener {

	/**
	 * Set in onCreate to the last video attachment in the message contents; if it stays null,
	 * onCreate shows a toast and finishes.
	 */
	Attachment attachment = null;
	/**
	 * The last image attachment in the contents, loaded into imageView as a thumbnail while the
	 * video is missing or downloading.
	 */
	Attachment attThumbnail = null;

	private ChatMessage mChatMsg;

	private VideoPlayView videoView;
	private ImageView imageView;
	private ProgressView progress;
	private ImageWorker mImageWorker;

	/**
	 * Saved in onResume and put back in onPause, together with volumeControlStream below.
	 */
	private int mAudioMode = AudioManager.MODE_NORMAL;
    private int volumeControlStream;
    private AudioManager mAudioManager = (AudioManager) VTalkApplication.getInstance().getSystemService(VTalkApplication.getInstance().AUDIO_SERVICE);

	/**
	 * One task instance per activity: download() executes it and onDestroy cancels it;
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread.
	 */
	private AsyncTask<Void, Void, String> dowloadVideoTask = new AsyncTask<Void, Void, String>() {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.setVisibility(View.GONE);
            // A null result means downloadFile returned false, so only the progress view is hidden
            // and the thumbnail stays on screen.
            if (result == null) {
                ToastUtils.showToast(GlobalData.app(), R.string.attachment_not_exists);
                return;
            }
    		videoView.setVisibility(View.VISIBLE);
    		imageView.setVisibility(View.GONE);
    		VoipLog.v("VideoPlayLog local path: " + attachment.localPath);
    		videoView.initVideo(attachment.localPath, true, VideoPlayActivity.this, VideoPlayActivity.this);
        }
		@Override
		protected String doInBackground(Void... arg0) {
            File outputFile;
			// Reuses the stored local path when there is one, so the download writes to the same
			// file; otherwise it writes to a new path from AttachmentUtils.
			if(!TextUtils.isEmpty(attachment.localPath)) {
				outputFile = new File(attachment.localPath);
			} else {
				outputFile = new File(AttachmentUtils.newVideoFilePath());
			}
			if (!HttpDownloader.downloadFile(GlobalData.app(), attachment.url, outputFile, VideoPlayActivity.this, true)) {
				return null;
			}
			attachment.localPath = outputFile == null? "" : outputFile.getPath();
			// The message is saved after the path is set so that a later open can find the file
			// and play it without downloading again.
			ChatMessageDao.getInstance().update(mChatMsg);
			return attachment.localPath;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        // mChatMsg must not be null, because getContents is called on it further down without a
        // check.
        mChatMsg = (ChatMessage) getIntent().getSerializableExtra("extra_message");

		videoView = (VideoPlayView) findViewById(R.id.video_play_view);
		imageView = (ImageView) findViewById(R.id.video_play_image_view);
		progress = (ProgressView) findViewById(R.id.video_play_view_progress);
		// The range is 0 to 100 because every progress value set below is a percentage.
		progress.setfMax(100);
		progress.setStep(3);


        mImageWorker = new ImageWorker(this);
        mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));
		
		List<Attachment> contants = mChatMsg.getContents();
		
		VoipLog.v("VideoPlayLog message info id=" + mChatMsg.getMsgId());
		for (Attachment att : contants) {
			if (att.isVideo()) {
				attachment = att;
			} else if (att.isImage()){
				attThumbnail = att;
			}
			VoipLog.v("VideoPlayLog message info: att=" + att.attId + " url=" + att.url +" local_path=" + att.localPath + " type=" + att.mimeType);
		}
		
		imageView.setVisibility(View.VISIBLE);
		ComposeHttpImage hi = new ComposeHttpImage(attThumbnail , mChatMsg.getMsgId(), true);
		hi.getFromHttp = true;
		mImageWorker.loadImage(hi, imageView);
		
		if(attachment == null) {
			VoipLog.v("VideoPlayLog video attachment is not found");
			ToastUtils.showToast(GlobalData.app(), R.string.attachment_not_exists);
			finish();
			return;
		}
		
		// The local size is cast to int before it is compared with fileSize; a size mismatch
		// counts as an incomplete file and leads to a download.
		File videoFile = new File(attachment.localPath);
		// play directly only when the local file is complete, otherwise (re)download it
		if(!TextUtils.isEmpty(attachment.localPath) && videoFile.exists() && (int) videoFile.length() == attachment.fileSize) {
			imageView.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			VoipLog.v("VideoPlayLog start to play video, the message has local attachment file message id = " + mChatMsg.getMsgId());
			VoipLog.v("VideoPlayLog start to play video, file local path=" + attachment.localPath);
			videoView.initVideo(attachment.localPath, true, this, this);
		} else {
			progress.setVisibility(View.VISIBLE);
			if (videoFile.exists()) {
				// The progress of an existing partial file is shown before the download starts,
				// e.g. 300000 of 1000000 bytes gives 30.
				float p = (float) videoFile.length() / (float) attachment.fileSize * 100;
				progress.setProgress((int) p);
			}
			VoipLog.v("VideoPlayLog start to download video attachment message id = " + mChatMsg.getMsgId());
			download(attachment);
		}
	}

	@Override
	protected boolean isDoSetStausBar() {
		return false;
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(attachment != null) {
			// The download resource is removed by URL, and then cancel(true) also interrupts the
			// worker thread if doInBackground is still running.
			AttachmentUtils.removeDownloadingResource(attachment.url);
			dowloadVideoTask.cancel(true);
			VoipLog.v("VideoPlayLog cancel");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The mode is only written back if it differs from the mode currently set, so the mode
		// saved in onResume is restored on the way out.
		if (mAudioMode != mAudioManager.getMode()) {
            mAudioManager.setMode(mAudioMode);
        }
        setVolumeControlStream(volumeControlStream);
        VoipMediaUtils.getInstance().setSpeakerphoneOn(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// remember the current audio settings and switch to media playback on the speaker
		mAudioMode = mAudioManager.getMode();
        // A mode change is only requested when the current mode is not MODE_NORMAL already.
        if (mAudioMode != AudioManager.MODE_NORMAL) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        volumeControlStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        VoipMediaUtils.getInstance().setSpeakerphoneOn(true);
	}

	@Override
	public void onVideoReady(int w, int h, int duration, long fileSize) {
		
		float screenWidth = GlobalData.screenWidth;
		float screenHeight = GlobalData.screenHeight;
		
		// Compares aspect ratios: a taller screen fits the video to the width, e.g. a 1080x1920
		// screen with 640x360 video gives 1080x607 with a top margin of (1920-607)/2 = 656.
		if (screenHeight / screenWidth > (float) h / w) {
			
			int width = (int) screenWidth;
			int height = (int) (screenWidth * h / w);
		
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
	        params.setMargins(0, (int) (screenHeight - height)/2, 0, 0);
	        videoView.setLayoutParams(params);
		} else {
			// Otherwise the height fills the screen and the width is centred, e.g. 360x640 video
			// on 1080x1920: since 1.78 is not greater than 1.78, this gives 1080x1920 with a left
			// margin of 0.
			int height = (int) screenHeight;
			int width = (int) (screenHeight * w / h);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
	        params.setMargins((int) (screenWidth - width)/2, 0, 0, 0);
	        videoView.setLayoutParams(params);
		}
	}

	@Override
	public void onVideoStart() {

	}

	@Override
	public void onVideoPause() {
	}

	@Override
	public void onClick(View v) {

	}

	private void download(Attachment attachment){
		// The parameter is not read; an AsyncTask can be executed only once, and onCreate calls
		// this at most once.
		dowloadVideoTask.execute();
	}

	@Override
	protected String getTag(){
		return getClass().getName();
	}

	@Override
	public void onDownloaded(final long downloaded, final long totalLength) {
		// Zero or unknown totals are skipped, which avoids dividing by zero; the work is posted to
		// the UI thread because it touches a view.
		if(downloaded > 0 && totalLength > 0){
			ThreadPool.runOnUi(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()) {
						// For example, 250 of 1000 bytes gives 25.0, which is stored as 25.
						float p = (float) downloaded / (float) totalLength * 100;
						progress.setProgress((int) p);
						VoipLog.v("Download_progress : " + p);
					}
				}
			});
		}
	}
	@Override
	public void onCompleted(String path) { }
	@Override
	public void onFailed() { }
	@Override
	public void onCanceled() { }
}
