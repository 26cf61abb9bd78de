/*
 * Shows one image from the launching intent and applies preset GPU filters to it. On Done it
 * writes the filtered result to disk as PNG. The adapter's first getView loads srcBitmap through
 * ImageWorker and enables the filter button; every later getView shows effectBitmap. Picking a
 * filter entry runs GPUImageFilters.apply on srcBitmap in a background task, turns the returned
 * pixel array into a new effectBitmap, and refreshes the adapter. The caller gets RESULT_OK with
 * result_is_deleted set to true for delete and false for a save, or RESULT_CANCELED.
 */
package com.mi.suliao.business.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.base.GlobalData;
import com.mi.suliao.business.manager.ImageCacheManager;
import com.mi.suliao.business.utils.AsyncTaskUtils;
import com.mi.suliao.business.view.ImageNavigatorView;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.business.view.MultiTouchView;
import com.mi.suliao.business.view.TextTitleBar;
import com.mi.suliao.business.view.ThumbnailImage;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.stub.gpuimage.GPUImageFilters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFilterActivity extends BaseActivity {
	/**
	 * Tracks the filter panel's state so filterBtn toggles between showFilter and hideFilter.
	 */
	private boolean isFilterShown = false;
	/**
	 * Index of the selected effect entry: 0 is the original image, and i > 0 maps to effectStr[i -
	 * 1]. Done writes a file only when this is non-zero.
	 */
	private int currentPostion = 0;
	private ImageView filterBtn;
	private ImageView deleteBtn;
	private View deleteContainer;
	private View filterView;
	private String imagePath;
	/**
	 * Optional output path from the intent; when empty, Done overwrites imagePath itself.
	 */
	private String saveFilePath;
	private ImageNavigatorView fullImageGallery;

	private FullImageAdapter fullImageAdapter;
	/**
	 * srcBitmap is the loaded image and the input to every filter. effectBitmap is what the view
	 * shows and what Done saves; it is the same object as srcBitmap until a filter result replaces
	 * it.
	 */
	private Bitmap srcBitmap;
	private Bitmap effectBitmap;
	/**
	 * nameArr holds the display names and effectStr the filter identifiers, matched by index.
	 */
	private String[] nameArr;
	private String[] effectStr;
	private String srcName;
	private LinearLayout effectContainer;

	/**
	 * Becomes true once the source bitmap has loaded; it switches the adapter from loading the
	 * file to showing effectBitmap.
	 */
	private boolean inited = false;
	/**
	 * init replaces this default only for files with a supported extension.
	 */
	private boolean showDeleteBtn = true;
	private ImageWorker imageWorker;
	private TextTitleBar titleBar;
	/**
	 * Optional placeholder taken from the memory cache and shown while the full image loads.
	 */
	private Bitmap thumbnailBitmap;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image worker's loading when the activity goes away.
		imageWorker.stop();
	}

	@Override
	protected String getTag() {
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initJNI();
		// These arrays must be loaded before refreshFilter builds the effect list from them.
		nameArr = getResources().getStringArray(R.array.image_effect_name_arr);
		effectStr = getResources().getStringArray(R.array.gpuimage_effect_arr);
		srcName = getString(R.string.recover);
		setContentView(R.layout.image_filter_activity);

		fullImageGallery = (ImageNavigatorView) findViewById(R.id.full_image_gallery);
		fullImageAdapter = new FullImageAdapter(this);
		fullImageGallery.setAdapter(fullImageAdapter);

		deleteBtn = (ImageView) findViewById(R.id.deleteBtn);
		filterBtn = (ImageView) findViewById(R.id.filterBtn);
		deleteContainer = findViewById(R.id.delete_layout);
		filterView = findViewById(R.id.filter_layout);
		effectContainer = (LinearLayout) findViewById(R.id.effect_container);

		imageWorker = new ImageWorker(this);
		imageWorker.setImageFadeIn(false);
		imageWorker.setImageCache(ImageCacheManager.get(getBaseContext(), "common_image_cache_2"));

		// init sets imagePath, which the adapter's count depends on, and showDeleteBtn, which is
		// tested just below, so it has to run before both.
		init();
		refreshFilter();
		// If init returned early on an empty path, or the extension was unsupported, showDeleteBtn
		// keeps its default true. Only for a supported extension does the intent extra, defaulting
		// to false, decide.
		if (!showDeleteBtn) {
			deleteContainer.setVisibility(View.GONE);
		} else {
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent resultData = new Intent();
					// The activity deletes nothing itself; it only reports the request back to its
					// caller.
					resultData.putExtra("result_is_deleted", true);
					setResult(RESULT_OK, resultData);
					ImageFilterActivity.this.finish();
				}
			});
		}
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFilterShown) {
					hideFilter();
				} else {
					showFilter();
				}
			}
		});
		// Stays disabled until the adapter's load callback has srcBitmap ready to filter.
		filterBtn.setEnabled(false);

		titleBar = (TextTitleBar) findViewById(2131296544);
		titleBar.setTitle(R.string.edit);
		titleBar.setLeftText(R.string.cancel);
		titleBar.setRightText(R.string.done);
		titleBar.setRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String savePathFinal;
				// An empty or missing save path falls back to the source path.
				if (!TextUtils.isEmpty(saveFilePath)) {
					savePathFinal = saveFilePath;
				} else {
					savePathFinal = imagePath;
				}

				AsyncTaskUtils.exe(1, new AsyncTask<Void, Void, Boolean>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(ImageFilterActivity.this);
						progressDialog.setMessage(getString(R.string.processing));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The dismiss is guarded because the activity may already be finishing
						// when the task completes.
						if (!isFinishing() && (progressDialog != null) && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (result) {
							Intent resultData = new Intent();
							resultData.putExtra("result_is_deleted", false);
							setResult(RESULT_OK, resultData);
							ImageFilterActivity.this.finish();
						} else {
							Toast.makeText(ImageFilterActivity.this, R.string.do_save_false, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// With the original selected, nothing is written and the task still
							// reports success, so the existing file is left as it is.
							if (currentPostion != 0) {
								saveMyBitmap(effectBitmap, savePathFinal);
							}
						} catch (IOException e) {
							VoipLog.e(e);
							return false;
						}
						return true;
					}
				}, new Void[0]);
			}
		});
		titleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns without any result data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		setStatusBarOfProfile(this);
		findViewById(2131296543);
		if(isMIUIV6){
		}
	}

	@Override
	protected boolean isDoSetStausBar(){
		return false;
	}

	private void initJNI() {
	}

	private void init() {
		// The launching intent must carry a data URI; its path becomes imagePath.
		imagePath = getIntent().getData().getPath();
		saveFilePath = getIntent().getStringExtra("extra_save_file_path");
		final String lowerFilePath;
		if (!TextUtils.isEmpty(imagePath)) {
			lowerFilePath = imagePath.toLowerCase();
		} else {
			return;
		}
		String key = getIntent().getStringExtra("extra_thumbnail_key");
		// The thumbnail key is optional; without it no placeholder is shown during loading.
		if (!TextUtils.isEmpty(key)) {
			thumbnailBitmap = imageWorker.getImageCache().getBitmapFromMemCache(
					getIntent().getStringExtra("extra_thumbnail_key"));
		}
		fullImageAdapter.notifyDataSetChanged();
		// The check runs on the lower-cased path, so "IMG.JPG" becomes "img.jpg" and matches.
		if (lowerFilePath.endsWith(".jpg") || lowerFilePath.endsWith(".jpeg") || lowerFilePath.endsWith(".png")
				|| lowerFilePath.endsWith(".bmp")) {
			showDeleteBtn = getIntent().getBooleanExtra("extra_show_delete_btn", false);
		} else {
			Toast.makeText(this, R.string.file_formart_not_surport, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds every entry from scratch each time it runs. It creates nameArr.length + 1 views
	 * tagged with their index: with 5 names, tags run 0..5, where tag 0 shows srcName and tag 3
	 * shows nameArr[2]. Only the entry at currentPostion shows its selection mask.
	 */
	private void refreshFilter() {
		effectContainer.removeAllViews();
		for (int i = 0; i <= nameArr.length; i++) {
			View view = getLayoutInflater().inflate(R.layout.image_effect_item, null);
			TextView effectNameTV = (TextView) view.findViewById(R.id.effect_name);
			View selectMask = view.findViewById(R.id.selected_mask);

			view.setTag(i);

			if (i == 0) {
				effectNameTV.setText(srcName);
			} else {
				effectNameTV.setText(nameArr[i - 1]);
			}

			if (i == currentPostion) {
				selectMask.setVisibility(View.VISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = (Integer) (v.getTag());
					// Rebuilding right after updating the index moves the mask to the tapped entry
					// before any processing starts.
					currentPostion = position;
					refreshFilter();
					if (position == 0) {
						// Choosing the original reuses srcBitmap directly, with no reprocessing
						// and no background task.
						effectBitmap = srcBitmap;
						fullImageAdapter.notifyDataSetChanged();
					} else {
						// Converts the tag to an effectStr index, so tag 3 selects effectStr[2].
						final int effectIndex = position - 1;
						AsyncTaskUtils.exe(1, new AsyncTask<Void, Void, Boolean>() {
							ProgressDialog progressDialog;
							int[] effectData;

							@Override
							protected void onPreExecute() {
								progressDialog = new ProgressDialog(ImageFilterActivity.this);
								progressDialog.setMessage(getString(R.string.processing));
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setCancelable(false);
								progressDialog.show();
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (!isFinishing() && (progressDialog != null) && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								try {
									// A null result leaves the previous effectBitmap in place,
									// shows a toast, and still refreshes the adapter.
									if (effectData != null) {
										// effectBitmap may be the same object as srcBitmap, which
										// must not be recycled.
										// The pixel array must hold width * height ints, e.g. 640
										// * 480 = 307200 for a 640x480 source.
										Bitmap newBitmap = Bitmap.createBitmap(effectData, srcBitmap.getWidth(),
												srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
										if (effectBitmap != srcBitmap) {
											effectBitmap.recycle();
										}
										effectBitmap = newBitmap;
									} else {
										Toast.makeText(ImageFilterActivity.this, R.string.get_filter_data_false,
												Toast.LENGTH_SHORT).show();
									}

									fullImageAdapter.notifyDataSetChanged();
								} catch (OutOfMemoryError e) {
									VoipLog.e("OOM error", e);
									Toast.makeText(ImageFilterActivity.this, R.string.get_filter_data_false,
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							protected Boolean doInBackground(Void... params) {
								// The filter always reads srcBitmap, never the current effect, so
								// picking one filter after another does not stack them.
								effectData = GPUImageFilters.apply(srcBitmap, effectStr[effectIndex]);
								return effectData != null;
							}
						}, new Void[0]);
					}
				}
			});

			effectContainer.addView(view);
		}
	}

	private void showFilter() {
		// The listener does nothing. The panel becomes visible at once while the show animation
		// plays, and the button switches to its selected look.
		Animation bottomShowAnim = AnimationUtils.loadAnimation(GlobalData.app(), R.anim.pop_show);
		bottomShowAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		filterView.startAnimation(bottomShowAnim);
		filterView.setVisibility(View.VISIBLE);
		isFilterShown = true;
		filterBtn.setBackgroundResource(R.drawable.bg_general_btn_white);
		filterBtn.setImageResource(R.drawable.img_filter_selected);
	}

	private void hideFilter() {
		// Mirrors showFilter: it hides the panel at once, plays the hide animation, and restores
		// the button's normal look.
		Animation bottomShowAnim = AnimationUtils.loadAnimation(GlobalData.app(), R.anim.pop_hide);
		bottomShowAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		filterView.startAnimation(bottomShowAnim);
		filterView.setVisibility(View.GONE);
		isFilterShown = false;
		filterBtn.setBackgroundResource(R.drawable.bg_filter_imagebutton);
		filterBtn.setImageResource(R.drawable.img_filter_normal);
	}

	/**
	 * Deletes any existing file and recreates it before writing PNG data. An IOException goes up
	 * to the Done task, which returns false and shows a save-failed toast.
	 */
	private void saveMyBitmap(Bitmap mBitmap, String filePath) throws IOException {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
		f.createNewFile();
		FileOutputStream fOut = null;
		fOut = new FileOutputStream(f);
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		fOut.flush();
		fOut.close();
	}

	/**
	 * Holds one item when imagePath is non-empty and none otherwise; the views it creates are
	 * MultiTouchView instances.
	 */
	private class FullImageAdapter extends BaseAdapter {
		private final Context mContext;

		public FullImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return TextUtils.isEmpty(imagePath) ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final MultiTouchView miv;
			if (view == null) {
				miv = new MultiTouchView(mContext);
			} else {
				miv = (MultiTouchView) view;
			}
			miv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));

			// On the first call it loads the file. The completion callback stores the bitmap as
			// both srcBitmap and effectBitmap, enables the filter button, and sets inited.
			if (!inited) {
				ThumbnailImage image = new ThumbnailImage(imagePath, 1000000);
				image.setCompletedListener(new ThumbnailImage.CompletedListener() {
					@Override
					public void onComplete(ImageView imageView, Bitmap bitmap) {
						srcBitmap = bitmap;
						effectBitmap = bitmap;
						int[] myPicData = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
						srcBitmap.getPixels(myPicData, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(),
								srcBitmap.getHeight());
						filterBtn.setEnabled(true);
						inited = true;
					}
				});
				image.loadingImage = thumbnailBitmap;
				imageWorker.loadImage(image, miv);
			} else {
				// After loading, each notifyDataSetChanged redraws the single item with whatever
				// effectBitmap currently holds.
				miv.setImageBitmap(effectBitmap);
			}
			return miv;
		}
	}
}
