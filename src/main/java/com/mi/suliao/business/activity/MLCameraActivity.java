/*
 * Records a short video from a device camera into a new file, lets the user review it and returns
 * the file path and duration to the calling activity. onCreate builds the views and a 30-second
 * progress animator. When the preview surface exists, surfaceCreated sizes the preview after a 50
 * ms delay and opens the camera through setCamera. The record button toggles between start, which
 * drives a MediaRecorder with the unlocked camera, and stop, which finishes the file and hands it
 * to doEndRecord for playback. The flags isRecording and hasRecorded gate every later step, so
 * after one clip no second recording or refocus can happen in this activity.
 */
package com.mi.suliao.business.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VideoPlayView;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.log.VoipLog;

import java.io.IOException;
import java.util.ArrayList;

public class MLCameraActivity extends BaseActivity implements
		SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, VideoPlayView.OnVideoReadyListener {
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private SurfaceView previewView;
	private VideoPlayView videoView;
	private String filePath;
	private boolean isRecording = false;
	private boolean hasRecorded = false;
	/**
	 * Camera id to open; the focus mapping and orientation hint treat id 1 as the mirrored front
	 * camera, and initViews falls back to 0 when the device reports only one camera.
	 */
	private int currentCamera = 1;
	private TextView cancelBtn;
	private TextView sendBtn;
	private ImageView recordBtn;
	private CountDownTimer recordTimer;
	private View timer;
	private TextView recordText;
	private long startTime = 0;
	private long endTime = 0;
	private View recordLayout;
	private Animation recordAnim;
	/**
	 * Drives the width of the progress bar from the screen width down to 0 over 30 seconds,
	 * matching the recorder's maximum duration.
	 */
	protected ValueAnimator mTimerAnimator;

	@Override
	protected String getTag() {
		return getClass().getName();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_ml);
		initViews();
	}

	@Override
	protected boolean isDoSetStausBar() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here finishes any running recording and frees the camera, so other apps can use
		// it while this one is paused.
		stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stop();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		
		recordLayout = findViewById(R.id.camera_record_ml_stub);
		int count = Camera.getNumberOfCameras();
		// With no camera, the method returns before any view field is assigned; stop relies on
		// timer staying null in that case.
		if (count <= 0) {
			ToastUtils.showToast(MLCameraActivity.this, R.string.camera_unavalible);
			finish();
			return;
		}
		if (currentCamera >= count) {
			currentCamera = 0;
		}
		recordBtn = (ImageView) findViewById(R.id.camera_record_ml_cancel);
		recordBtn.setOnClickListener(this);
		sendBtn = (TextView) findViewById(R.id.camera_record_ml_send);
		sendBtn.setOnClickListener(this);
		cancelBtn = (TextView) findViewById(R.id.camera_record_ml_delete);
		cancelBtn.setOnClickListener(this);
		previewView = (SurfaceView) findViewById(R.id.camera_record_ml_surface);
		videoView = (VideoPlayView) findViewById(R.id.camera_record_ml_play);
		SurfaceHolder holder = previewView.getHolder();
		holder.addCallback(this);
			
		timer = findViewById(R.id.camera_record_ml_progress);
		mTimerAnimator = ValueAnimator.ofFloat( GlobalData.screenWidth, 0.0f);
        mTimerAnimator.setInterpolator(new LinearInterpolator());
        mTimerAnimator.setDuration(30 * DateUtils.SECOND_IN_MILLIS);
        mTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	 // Linear interpolation, so on a 1080-pixel-wide screen the bar is 540 pixels wide
            	 // after 15 seconds.
            	 float animationValue = Float.parseFloat(animation.getAnimatedValue().toString());
                 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timer.getLayoutParams();
                 lp.width = (int) animationValue;
                 timer.setLayoutParams(lp);
            }
        });

		recordText = (TextView) findViewById(R.id.camera_record_ml_tips);
	}

	/**
	 * Relocks the camera before release, because setCamera leaves it unlocked for the
	 * MediaRecorder.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.lock();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Keeps a value inside the camera's focus-area range, so 1200 becomes 1000 and -1500 becomes
	 * -1000.
	 */
	private static int clampFocus(int value) {
		return Math.max(-1000, Math.min(1000, value));
	}

	@SuppressLint("NewApi")
	private void submitFocusAreaRect(final Rect touchFocusRect) {

		// Once a clip exists the camera has been released, so there is nothing to focus.
		if (hasRecorded) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 14 && camera != null) {
			// Parameters can only be changed while this process holds the lock, and the camera is
			// unlocked again only when no recording is running.
			camera.lock();
			try {
				Camera.Parameters cameraParameters = camera.getParameters();
				if (cameraParameters.getMaxNumFocusAreas() == 0) {
					if (!isRecording) {
						camera.unlock();
					}
					return;
				}

				// map the touch rectangle into the camera's -1000..1000 focus coordinate space
				Rect focusRect = new Rect();

				// Multiplying before dividing keeps integer precision. On a 480x640 view a touch
				// box (120,160,360,480) maps to left -500, top -500, right 500, bottom 500.
				int left = clampFocus(touchFocusRect.left * 2000 / previewView.getWidth() - 1000);
				int top = clampFocus(touchFocusRect.top * 2000 / previewView.getHeight() - 1000);
				int right = clampFocus(touchFocusRect.right * 2000 / previewView.getWidth() - 1000);
				int bottom = clampFocus(touchFocusRect.bottom * 2000 / previewView.getHeight() - 1000);
				// The preview is shown turned by 90 degrees (setDisplayOrientation(90)) and the
				// front camera's is mirrored, so the view's y is the sensor's x (-x on the front
				// camera) and the view's x is the sensor's -y.
				if (currentCamera == 1) {
					focusRect.set(-bottom, -right, -top, -left);
				} else {
					// For the worked box above, the back camera gets (-500,-500,500,500).
					focusRect.set(top, -right, bottom, -left);
				}
				ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
				// A weight of 1000 is the largest the Camera API accepts; with a single area it
				// only has to be in range.
				focusAreas.add(new Camera.Area(focusRect, 1000));

				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				VoipLog.v("!+++++++antiband:"+cameraParameters.getAntibanding());
				
				cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
				cameraParameters.setFocusAreas(focusAreas);
				camera.setParameters(cameraParameters);
				// Passing null starts a focus run without waiting for its result.
				camera.autoFocus(null);
			} catch (RuntimeException ex) {
				VoipLog.e(ex);
			}
			if (!isRecording) {
				camera.unlock();
			}
		}

	}

	@Override
	public void onBackPressed() {
		doCancel();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();

			float touchMajor = event.getTouchMajor();
			float touchMinor = event.getTouchMinor();

			// The focus box is centred on the touch point and sized by the reported touch ellipse
			// axes.
			Rect touchRect = new Rect((int) (x - touchMajor / 2),
					(int) (y - touchMinor / 2), (int) (x + touchMajor / 2),
					(int) (y + touchMinor / 2));
			submitFocusAreaRect(touchRect);
		}
		// Returning false leaves the event free for other handling.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_record_ml_cancel:
			// The same button starts and stops, chosen by the current recording flag.
			if (isRecording) {
				stop();
			} else {
				start();
			}
			break;
		case R.id.camera_record_ml_send:
			doSend();
			break;
		case R.id.camera_record_ml_delete:
			doCancel();
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A surface recreated after a clip is recorded or while one is recording must not reopen
		// the camera.
		if (hasRecorded) {
			return;
		}
		if (isRecording) {
			return;
		}

		// Sizing and camera setup are posted 50 ms later instead of run inside the surface
		// callback.
		previewView.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				
				float sw = GlobalData.screenWidth;
				float sh = GlobalData.screenHeight;
				float standw = 480f;
				float standh = 640f;
				int w = 0;
				int h = 0;
				// Fits a 3:4 box to the screen. A 1080x1920 screen is taller than 3:4, so the box
				// is 1080x1440; a 1200x1500 screen is not, so it is 1125x1500.
				if (sh / sw > standh / standw) {
					w = (int) sw;
					h = (int) (sw * standh / standw);
			} else {
				h = (int) sh;
				w = (int) (sh * standw / standh);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					w, h);
			layoutParams.setMargins(0, 0, 0, 0);
			previewView.setLayoutParams(layoutParams);
			// The buffer size matches the 640x480 preview and video sizes set in setCamera and
			// start.
			previewView.getHolder().setFixedSize(640, 480);
			previewView.setOnTouchListener(MLCameraActivity.this);

			// The playback view shares the preview's size and position, so the reviewed clip
			// covers the same area.
			videoView.setLayoutParams(layoutParams);
			setCamera(currentCamera);
		}
		}, 50);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@SuppressLint("NewApi")
	private void start() {
		// The bar and labels switch to the recording state before the guard below, so they change
		// even when no recording follows.
		mTimerAnimator.start();
		cancelBtn.setVisibility(View.GONE);
		sendBtn.setVisibility(View.GONE);
		recordText.setText(R.string.camera_tips_ml_stop);

		if (isRecording || hasRecorded) {
			return;
		}

		try {
			// The button stays disabled for 1.5 seconds, so a quick second tap cannot stop the
			// recorder right after it starts.
			recordBtn.setEnabled(false);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					recordBtn.setEnabled(true);
				}
			}, 1500);

			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();

			// Works only because setCamera left the camera unlocked; sources, then output format,
			// then encoders must be set in this order for MediaRecorder.
			mediaRecorder.setCamera(camera);

			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screens above xhigh density take the 720p profile, but only its codec and frame rate
			// are used; the frame size stays 640x480.
			CamcorderProfile camcorderProfile = CamcorderProfile
					.get(dm.densityDpi > DisplayMetrics.DENSITY_XHIGH ? CamcorderProfile.QUALITY_720P
							: CamcorderProfile.QUALITY_480P);

			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setAudioEncodingBitRate(12200);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setVideoEncodingBitRate(2000000);
			mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
			// Reaching 30 seconds fires MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which the info
			// listener below answers with stop.
			mediaRecorder.setMaxDuration(30 * 1000);
			mediaRecorder.setVideoSize(640, 480);
			
			setOrientationHint();
			
			filePath = AttachmentUtils.newVideoFilePath();
			mediaRecorder.setOutputFile(filePath);
			mediaRecorder.setPreviewDisplay(previewView.getHolder()
					.getSurface());

			mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					// On a recorder error the activity gives up, so no camera or recorder cleanup
					// beyond release is done here.
					if (mediaRecorder != null) {
						mediaRecorder.release();
					}
					mediaRecorder = null;
					isRecording = false;
					ToastUtils.showToast(MLCameraActivity.this, R.string.camera_record_fail);
					finish();
				}
			});

			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stop();
                        ToastUtils.showToast(MLCameraActivity.this, R.string.camera_tips_record_to_end);
					}
				}
			});
			
			setTime(0);
			// Runs two seconds longer than the 30-second limit so its ticks cover the whole
			// recording.
			recordTimer = new CountDownTimer(32 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					setTime((int) ((System.currentTimeMillis() - startTime) / 1000));
				}

				@Override
				public void onFinish() {
					setTime(30);
				}
			};

			mediaRecorder.prepare();
			mediaRecorder.start();
            // startTime is taken only after start succeeds, so ticks measure actual recording
            // time.
            startTime = System.currentTimeMillis();
			recordTimer.start();
			isRecording = true;
			recordBtn.setImageResource(R.drawable.common_30_stop);
			recordAnim = AnimationUtils.loadAnimation(this,
					R.anim.image_click_anim);
			recordAnim.setRepeatCount(30);
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			isRecording = false;
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			mTimerAnimator.cancel();
			cancelBtn.setVisibility(View.VISIBLE);
			recordText.setText(R.string.camera_tips_ml_none);
			ToastUtils.showToast(MLCameraActivity.this, R.string.camera_record_fail);
		}
	}

	private void setTime(int secs) {
	}

	private void stop() {
		// views are not set up when no camera is available
		if (timer == null) {
			return;
		}
		timer.setVisibility(View.GONE);
		recordText.setText(R.string.camera_tips_ml_none);
		cancelBtn.setVisibility(View.VISIBLE);
		// Send is offered only when a clip is being finished or already exists.
		sendBtn.setVisibility(isRecording || hasRecorded ? View.VISIBLE : View.GONE);
		mTimerAnimator.end();
		
		if (isRecording) {
			try {
				// MediaRecorder.stop throws when too little data was written, which is reported as
				// a too-short recording.
				mediaRecorder.stop();
			} catch (Exception e) {
				ToastUtils.showToast(MLCameraActivity.this, R.string.camera_record_short);
                finish();
			} finally {
				// Runs even after a failed stop, so the recorder is always released and
				// doEndRecord still checks the file.
				mediaRecorder.release();
				mediaRecorder = null;
				isRecording = false;
				hasRecorded = true;
				endTime = System.currentTimeMillis();
				doEndRecord();
				releaseCamera();
			}
		} else {
			releaseCamera();
		}
	}
	
	@SuppressLint("NewApi")
	private void setOrientationHint() {
		// Front-camera clips get a 270-degree hint and back-camera clips 90; HTC front cameras get
		// 90 instead.
		if (isHtcDevice() && currentCamera == 1) {
			mediaRecorder.setOrientationHint(90);
		} else {
			mediaRecorder.setOrientationHint(currentCamera == 1 ? 270 : 90);
		}
	}
	
	private static boolean isHtcDevice() {
		boolean result = false;
		// Lowercasing makes the manufacturer and model comparisons case-insensitive.
		final String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		final String model = android.os.Build.MODEL.toLowerCase();

		// HTC models that are not treated as HTC devices
		final String[] models = {"htc 802t"};

		boolean excluded = false;
		for (String m : models) {
			if (m.equals(model)) {
				excluded = true;
				break;
			}
		}
		if (!excluded) {
			result = "htc".equals(manufacturer);
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void setCamera(int cameraId) {
		// Frees any camera this activity already holds, since Camera.open fails on a camera still
		// held.
		releaseCamera();
		try {
			
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			params.setPreviewSize(640, 480);
			VoipLog.v("!++++antiband:"+params.getAntibanding());
			
			params.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
			camera.setParameters(params);
			// The preview is turned 90 degrees for portrait display; submitFocusAreaRect assumes
			// this rotation.
			camera.setDisplayOrientation(90);
			try {
				camera.setPreviewDisplay(previewView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			camera.autoFocus(null);
			// Unlocking hands the camera to MediaRecorder.setCamera in start; errors anywhere
			// above are only printed, which may leave camera null.
			camera.unlock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the recorded file's length in milliseconds from its metadata; a file the retriever
	 * rejects yields 0.
	 */
	public int getDurationMS() {
		int duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			duration = Integer.valueOf(retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (IllegalArgumentException ex) {
			VoipLog.e(ex.toString());
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				VoipLog.e(ex.toString());
			}
		}
		return duration;
	}

	public int getDuration() {
		// The millisecond length is converted by VideoPlayView before it goes into the result
		// intent.
		return VideoPlayView.getDuration(getDurationMS());
	}

	private void doCancel() {
		// Leaving with a clip in progress or recorded needs confirmation; the negative button just
		// closes the dialog.
		if (isRecording || hasRecorded) {
			V6AlertDialog.Builder builder = new V6AlertDialog.Builder(
					MLCameraActivity.this);
			builder.setMessage(R.string.camera_quit_tips);
			builder.setPositiveButton(R.string.error_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
			builder.setNegativeButton(R.string.error_cancel, null);
			builder.show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void doSend() {
		Intent data = new Intent();
		// The caller reads the file path and duration from these two extras on RESULT_OK.
		data.putExtra("output_file_path", filePath);
		data.putExtra("video_duration", getDuration());
		setResult(RESULT_OK, data);
		finish();
	}

	@SuppressLint("NewApi")
	private void doEndRecord() {
		if (recordAnim != null) {
			recordAnim.cancel();
			recordAnim = null;
		}
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		recordBtn.setEnabled(false);
		recordBtn.setImageResource(R.drawable.common_30_start);
		// A clip under 100 ms, including one whose duration could not be read and came back 0,
		// closes the activity instead of being offered for review.
		if (getDurationMS() < 100) {
			ToastUtils.showToast(MLCameraActivity.this, R.string.camera_record_short);
			finish();
		} else {
			videoView.setVisibility(View.VISIBLE);
			videoView.initVideo(filePath, false, MLCameraActivity.this);
		}
	}

	@Override
	public void onVideoReady(int width, int height, int duration,
			long fileSize) {
		// The preview is hidden only once playback is ready, so the screen is not left blank in
		// between.
		previewView.setVisibility(View.GONE);
	}
}
