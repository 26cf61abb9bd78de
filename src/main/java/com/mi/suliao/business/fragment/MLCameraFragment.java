/*
 * Records one short video clip with android.hardware.Camera and MediaRecorder, showing a live
 * preview on a SurfaceView and then playing the clip back in a VideoPlayView. initViews wires the
 * buttons and registers this fragment as the surface callback, and surfaceCreated sizes the
 * preview and opens the camera through setCamera. The record button toggles between start, which
 * builds a MediaRecorder around the camera, and stop, which finishes the file and hands it to
 * doEndRecord for the duration check and playback. The isRecording and hasRecorded flags gate
 * focusing, preview setup and recording. setCamera leaves the camera unlocked for MediaRecorder,
 * so focus changes lock it briefly and releaseCamera locks it again before releasing it.
 */
package com.mi.suliao.business.fragment;

import com.mi.suliao.R;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.utils.AttachmentUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VideoPlayView;
import com.mi.suliao.business.view.dialog.V6AlertDialog;
import com.mi.suliao.log.VoipLog;

import java.io.IOException;
import java.util.ArrayList;

public class MLCameraFragment extends VoipBaseFragment implements
		SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
		VideoPlayView.OnVideoReadyListener {
	private Camera camera;
	private SurfaceView previewView;
	private View recordLayout;
	private View timer;
	private VideoPlayView videoView;
	private TextView cancelBtn;
	private TextView recordBtn;
	private TextView sendBtn;
	private TextView switchBtn;
	private TextView deleteBtn;
	private String filePath;

	/**
	 * True only from a successful mediaRecorder.start until stop or the error listener clears it;
	 * it is set after start, so any exception during setup leaves it false.
	 */
	private boolean isRecording = false;
	/**
	 * Set only in stop's finally block and never cleared, so once a recording ends, start,
	 * focusing and surfaceCreated all return early.
	 */
	private boolean hasRecorded = false;
	private MediaRecorder mediaRecorder;

	/**
	 * Toggled by switchCamera; cameraIdForFacing overwrites it with camera 0's facing when no
	 * camera has the requested facing.
	 */
	private int currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;

	private Animation recordAnim;
	private long startTime = 0;
	private long endTime = 0;

	private CountDownTimer recordTimer;
	protected ValueAnimator mTimerAnimator;

	/**
	 * stop finishes any recording in progress and otherwise just releases the camera; the camera
	 * is reopened only by surfaceCreated or by switching cameras.
	 */
	public void onPause() {
		super.onPause();
		stop();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.camera, null);
		initViews(v);
		return v;
	}

	@SuppressLint("NewApi")
	private void initViews(View v) {
		recordLayout = v.findViewById(R.id.record_layout);
		switchBtn = ((TextView) v.findViewById(R.id.switch_btn));
		// With no camera, only the toast runs, so no listener, surface callback or timer animator
		// is created.
		int n = Camera.getNumberOfCameras();
		if (n <= 0) {
			ToastUtils.showToast(getActivity(), R.string.camera_not_detected);
		} else {
			// A single camera leaves nothing to switch to, so the switch button is hidden.
			if (n == 1) {
				switchBtn.setVisibility(View.GONE);
			}

			recordBtn = ((TextView) v.findViewById(R.id.record_btn));
			recordBtn.setOnClickListener(this);

			switchBtn.setOnClickListener(this);

			sendBtn = ((TextView) v.findViewById(R.id.send_btn));
			sendBtn.setOnClickListener(this);

			cancelBtn = ((TextView) v.findViewById(R.id.cancel_btn));
			cancelBtn.setOnClickListener(this);

			deleteBtn = ((TextView) v.findViewById(R.id.delete_btn));
			deleteBtn.setOnClickListener(this);

			previewView = ((SurfaceView) v.findViewById(R.id.preview));
			videoView = ((VideoPlayView) v.findViewById(R.id.video));
			// Registering the callback is what makes surfaceCreated open the camera once the
			// surface exists.
			previewView.getHolder().addCallback(this);

			timer = v.findViewById(R.id.timer);
			// Shrinks the timer bar from full screen width to zero over 30 seconds, matching the
			// recorder's maximum duration; with a 1080 px screen the bar is 540 px wide after 15
			// seconds.
			mTimerAnimator = ValueAnimator.ofFloat(GlobalData.screenWidth, 0);
			mTimerAnimator.setInterpolator(new LinearInterpolator());
			mTimerAnimator.setDuration(30000);
			mTimerAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float w = Float.parseFloat(animation
									.getAnimatedValue().toString());
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timer
									.getLayoutParams();
							params.width = (int) w;
							timer.setLayoutParams(params);
						}
					});

		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The camera is locked again before release because setCamera left it unlocked for
			// MediaRecorder.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.lock();
			camera.release();
			camera = null;
		}
	}

	@SuppressLint("NewApi")
	private void submitFocusAreaRect(Rect touchRect) {
		// Focusing stops once a clip exists, since the camera has been released by then.
		if (hasRecorded)
			return;

		// Camera focus areas need API level 14.
		if (Build.VERSION.SDK_INT < 14) {
			return;
		}

		if (camera == null) {
			return;
		}
		// setCamera leaves the camera unlocked, and it must be locked before its parameters can be
		// read or changed.
		camera.lock();

		try {
			Camera.Parameters cameraParameters = camera.getParameters();

			// Devices without focus-area support return here, unlocking first unless a recording
			// holds the camera.
			if (cameraParameters.getMaxNumFocusAreas() == 0) {
				if (!isRecording) {
					camera.unlock();
				}
				return;
			}

			// 将触摸区域映射到相机对焦坐标系 (-1000 ~ 1000)
			Rect focusArea = new Rect();
			// Maps view pixels linearly onto -1000..1000 with integer division; for a 720 px wide
			// view, left 180 gives 180*2000/720 - 1000 = -500, and clampFocus keeps touch
			// rectangles that spill past the view edge inside the range.
			int left = clampFocus(touchRect.left * 2000 / previewView.getWidth() - 1000);
			int top = clampFocus(touchRect.top * 2000 / previewView.getHeight() - 1000);
			int right = clampFocus(touchRect.right * 2000 / previewView.getWidth() - 1000);
			int bottom = clampFocus(touchRect.bottom * 2000 / previewView.getHeight() - 1000);
			// The preview is shown turned by 90 degrees (setDisplayOrientation(90)) and the front
			// camera's is mirrored, so the view's y is the sensor's x (-x on the front camera) and
			// the view's x is the sensor's -y.
			if (currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example on the back camera: view-mapped left -500, top -200, right -300, bottom
				// 0 become the sensor rect (-200, 300, 0, 500), which keeps left below right and
				// top below bottom.
				focusArea.set(-bottom, -right, -top, -left);
			} else {
				focusArea.set(top, -right, bottom, -left);
			}

			ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();

			// The single area gets the highest weight the Camera.Area range allows.
			focusAreas.add(new Camera.Area(focusArea, 1000));

			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			VoipLog.v("!+++++++antiband:" + cameraParameters.getAntibanding());
			cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
			cameraParameters.setFocusAreas(focusAreas);
			camera.setParameters(cameraParameters);
			// Starts one focus pass on the new area; no callback is needed.
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			VoipLog.e(e);
		}
		// Unlocking hands the camera back for MediaRecorder; while recording, it is left in the
		// locked state this method put it in.
		if (!isRecording) {
			camera.unlock();
		}
	}

	private static int clampFocus(int value) {
		return Math.max(-1000, Math.min(1000, value));
	}

	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			float touchMajor = event.getTouchMajor();
			float touchMinor = event.getTouchMinor();
			// Centres the rectangle on the touch, using the major axis as width and the minor as
			// height; a touch at (300, 400) with major 40 and minor 20 gives (280, 390, 320, 410).
			Rect touchRect = new Rect((int) (x - touchMajor / 2),
					(int) (y - touchMinor / 2), (int) (x + touchMajor / 2),
					(int) (y + touchMinor / 2));

			submitFocusAreaRect(touchRect);
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			doCancel();
			break;
		case R.id.record_btn:
			// The same button starts and stops recording, depending on isRecording.
			if (! isRecording) {
				start();
			} else {
				stop();
			}
			break;
		case R.id.switch_btn:
			switchCamera();
			break;
		case R.id.delete_btn:
			doCancel();
			break;
		case R.id.send_btn:
			doSend();
			break;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// After a clip exists the preview is not rebuilt, so the recorded video stays on screen.
		if (hasRecorded || isRecording) {
			return;
		}

		previewView.postDelayed(new Runnable() {
			public void run() {

				int width;
				int height;
				float dipWidth = GlobalData.screenWidth;
				float dipHeight = GlobalData.screenHeight;

				// Compares the screen's height-to-width ratio with 4:3 so the 480x640 portrait
				// preview keeps its aspect; a 1080x1920 screen gives 1080x1440, while a 1200x1500
				// screen gives 1125x1500.
				float arg = dipHeight / dipWidth;

				// 高宽比大于 4:3 的情况
				if (arg > 1.3333334f) {
					width = (int) dipWidth;
					height = (int) (640f * dipWidth / 480f);
				} else {
					height = (int) dipHeight;
					width = (int) (480.0f * dipHeight / 640.0f);
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.setMargins(0, 0, 0, 0);
				previewView.setLayoutParams(params);
				// Fixes the surface buffer at 640x480 to match the preview size in setCamera and
				// the video size in start.
				previewView.getHolder().setFixedSize(640, 480);
				previewView.setOnTouchListener(MLCameraFragment.this);
				// The player gets the same layout so playback covers the area the preview used.
				videoView.setLayoutParams(params);

				setCamera(currentCamera);

			}
		}, 50);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@SuppressLint("NewApi")
	private void start() {

		mTimerAnimator.start();

		if (isRecording || hasRecorded) {
			return;
		}
		try {

			// Disabling the button for 1.5 seconds keeps a second tap from reaching stop right
			// after recording begins.
			recordBtn.setEnabled(false);
			Handler h = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					recordBtn.setEnabled(true);
				}
			};
			h.postDelayed(r, 1500);

			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();
			// The camera must already be unlocked, which setCamera guarantees, for MediaRecorder
			// to take it.
			mediaRecorder.setCamera(camera);

			// MediaRecorder requires sources first, then the output format, then encoders and
			// sizes, then the output file, then prepare and start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int quality = CamcorderProfile.QUALITY_720P;

			// Screens at or below xhdpi (320 dpi) use the 480P profile and denser ones 720P; only
			// the profile's codec and frame rate are used, since the size is fixed at 640x480.
			if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
				quality = CamcorderProfile.QUALITY_480P;
			}

			CamcorderProfile profile = CamcorderProfile.get(quality);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setAudioEncodingBitRate(12200);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(profile.videoCodec);
			mediaRecorder.setAudioSamplingRate(8000);
			mediaRecorder.setVideoEncodingBitRate(2000000);
			mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			// When this limit is hit, the info listener below calls stop.
			mediaRecorder.setMaxDuration(30 * 1000);
			mediaRecorder.setVideoSize(640, 480);
			// Depends on currentCamera, so it reflects any camera switch made before recording.
			setOrientationHint();

			filePath = AttachmentUtils.newVideoFilePath();

			mediaRecorder.setOutputFile(filePath);

			mediaRecorder.setPreviewDisplay(previewView.getHolder()
					.getSurface());

			mediaRecorder
					.setOnErrorListener(new MediaRecorder.OnErrorListener() {

						@Override
						public void onError(MediaRecorder mr, int what,
								int extra) {

							// Releases the recorder and restores the controls without setting
							// hasRecorded, so a new recording can be started afterwards.
							if (mediaRecorder != null) {
								mediaRecorder.release();
							}
							mediaRecorder = null;
							isRecording = false;
							if (recordTimer != null) {
								recordTimer.cancel();
								recordTimer = null;
							}
							mTimerAnimator.end();
							switchBtn.setEnabled(true);

							ToastUtils.showToast(getActivity(),
									R.string.record_video_error);

						}
					});

			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {

						stop();
						ToastUtils.showToast(getActivity(),
								R.string.record_video_max);

					}
				}
			});
			setTime(0);
			// Runs 32 seconds with one-second ticks, and elapsed seconds come from startTime
			// rather than the countdown; a tick 7.4 seconds in gives 7.
			recordTimer = new CountDownTimer(32 * 1000, 1000) {
				public void onTick(long millisUntilFinished) {
					int t = (int) ((System.currentTimeMillis() - startTime) / 1000);

					setTime(t);
				}

				@Override
				public void onFinish() {
					setTime(30);
				}

			};
			mediaRecorder.prepare();
			mediaRecorder.start();
			// startTime is taken after start returns, so the tick count excludes prepare time.
			startTime = System.currentTimeMillis();
			recordTimer.start();

			isRecording = true;
			switchBtn.setEnabled(false);

			recordAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.record_img_anim);

			recordAnim.setRepeatCount(30);

		} catch (Exception e) {
			e.printStackTrace();
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			isRecording = false;
			switchBtn.setEnabled(true);
			mTimerAnimator.end();
			ToastUtils.showToast(getActivity(), R.string.record_video_error);
		}

	}

	private void setTime(int seconds) {
	}

	private void stop() {
		if (timer != null) {
			timer.setVisibility(View.GONE);
		}
		if (mTimerAnimator != null) {
			mTimerAnimator.end();
		}

		// Outside a recording, as from onPause or onDestroy, only the camera is released.
		if (!isRecording) {
			releaseCamera();
			return;
		}

		try {
			// MediaRecorder.stop throws when no valid data was written, for example when stopped
			// very soon after starting.
			mediaRecorder.stop();
		} catch (Exception e) {
			ToastUtils.showToast(getActivity(), R.string.record_video_failed);
		} finally {
			// Runs whether stop succeeded or not, so hasRecorded is set even for a failed clip;
			// doEndRecord then rejects it by its duration.
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
			hasRecorded = true;
			endTime = System.currentTimeMillis();
			doEndRecord();
		}

		releaseCamera();

	}

	private void switchCamera() {

		// Toggles the facing, then reopens through setCamera, which releases the old camera first.
		switch (currentCamera) {
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			currentCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
			break;
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			currentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
			break;
		}

		setCamera(currentCamera);
	}

	@SuppressLint("NewApi")
	private void setOrientationHint() {
		// HTC front cameras get 90 degrees; other front cameras get 270 and back cameras 90.
		if (isHtcDevice()
				&& currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			mediaRecorder.setOrientationHint(90);
		} else {

			mediaRecorder
					.setOrientationHint(currentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270
							: 90);
		}
	}

	private static boolean isHtcDevice() {
		String m = Build.MANUFACTURER.toLowerCase();
		String mm = Build.MODEL.toLowerCase();
		String[] exceptions = new String[] { "htc 802t" };
		boolean isException = false;
		for (String s : exceptions) {
			if (s.equals(mm)) {
				isException = true;
				break;
			}
		}
		// True only when the manufacturer is "htc" and the model is not in the exception list, so
		// an "HTC 802t" model returns false.
		return isException || !"htc".equals(m) ? false : true;
	}

	@SuppressLint("NewApi")
	private void setCamera(int camera) {
		// Releases any open camera first, so only one camera is held at a time.
		releaseCamera();
		try {
			this.camera = Camera.open(cameraIdForFacing(camera));
			Camera.Parameters cameraParameters = this.camera.getParameters();
			// 640x480 matches the surface's fixed size and the recorder's video size.
			cameraParameters.setPreviewSize(640, 480);
			VoipLog.v("!++++antiband:" + cameraParameters.getAntibanding());
			cameraParameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
			this.camera.setParameters(cameraParameters);
			// The preview is turned 90 degrees for portrait display, which the focus mapping
			// relies on.
			this.camera.setDisplayOrientation(90);
			try {
				this.camera.setPreviewDisplay(previewView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.camera.startPreview();
			this.camera.autoFocus(null);
			// Left unlocked so start can pass it straight to MediaRecorder.
			this.camera.unlock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private int cameraIdForFacing(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int n = Camera.getNumberOfCameras();
		// Returns the first camera ID whose facing matches the request.
		for (int i = 0; i < n; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// When no camera has that facing, currentCamera takes camera 0's facing so that focus
		// mirroring and the orientation hint follow the camera actually opened.
		if (n > 0) {
			Camera.getCameraInfo(0, info);
			currentCamera = info.facing;
		}
		return 0;
	}

	public int getDurationMS() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// Reads the duration metadata from the recorded file; a missing or non-numeric value
			// makes Integer.valueOf throw NumberFormatException.
			mmr.setDataSource(filePath);

			return Integer.valueOf(mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public int getDuration() {
		return VideoPlayView.getDuration(getDurationMS());
	}

	private void doCancel() {
		// Before any recording starts there is nothing to discard, so no dialog appears.
		if (!isRecording && !hasRecorded) {
			return;
		}

		V6AlertDialog.Builder dialog = new V6AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.image_discard);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	private void doSend() {
		// filePath is set only when start runs, so nothing is sent before a recording attempt.
		if (filePath == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("output_file_path", filePath);
		int duration = this.getDuration();
		data.putExtra("video_duration", duration);
		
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

		// Recording stays disabled, since one fragment instance records at most one clip.
		recordBtn.setEnabled(false);
		int durationMS = 0;
		try {
			// The runtime exception is logged and the duration stays 0, so an unreadable file
			// counts as failed.
			durationMS = getDurationMS();
		} catch (RuntimeException e) {
			VoipLog.e(e);
		}
		// Clips shorter than 100 ms are treated as failed and the recording layout stays visible.
		if (durationMS < 100) {
			ToastUtils.showToast(getActivity(), R.string.record_video_failed);
			return;
		}
		switchBtn.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);

		// Passes this fragment as the listener, so onVideoReady runs once the player has loaded
		// the file.
		videoView.initVideo(filePath, false, this);
		recordLayout.setVisibility(View.GONE);

	}

	@Override
	public void onVideoReady(int width, int height, int duration, long fileSize) {
		// The preview is hidden only once the player reports ready, so the preview area stays
		// filled while the clip loads.
		previewView.setVisibility(View.GONE);

	}
}
