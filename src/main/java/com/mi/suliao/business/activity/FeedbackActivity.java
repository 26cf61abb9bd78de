/*
 * Lets the user write feedback and send it, with optional log upload, to FeedbackService, and
 * keeps unsent text as a draft in preferences. onCreate builds the views first and then loads the
 * draft, so the text watcher is already attached when the saved text goes in, and it sets the
 * submit button's state. Submitting checks for a network and non-empty text, starts the service
 * with the text and an optional log flag, deletes the draft and finishes. Leaving by back or by
 * the home button stores the current text, even an empty one, under the same preference key.
 */
package com.mi.suliao.business.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.suliao.R;
import com.mi.suliao.business.manager.VTAccountManager;
import com.mi.suliao.business.service.FeedbackService;
import com.mi.suliao.business.utils.AvatarUtils;
import com.mi.suliao.business.utils.NetworkUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.preference.VoipPreferenceUtils;

/**
 * 反馈建议
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{ 
	/**
	 * Used for logging and returned from getTag for the base class.
	 */
	private final static String TAG = FeedbackActivity.class.getSimpleName();
	
	private EditText mFeedbackEditText;
	private CheckBox mCheckBox;
	private Button mSubmitBtn;
	private TextView mTextView;
	private VoipTitleBar titleBar;
	
	private ImageView mAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		// setupUI must run first: it assigns mFeedbackEditText, which loadFeedbackDraft writes
		// into, and it registers the watcher so a restored draft enables the submit button.
		setupUI();
		loadFeedbackDraft();
	}

	private void setupUI() {
		titleBar = (VoipTitleBar)findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.title_feedback);
		
		mFeedbackEditText = (EditText)findViewById(R.id.feedback_content_et);
		
		mCheckBox = (CheckBox)findViewById(R.id.upload_log_cb);
		// Log upload is on by default; submitting adds the log command extra only while the box is
		// checked.
		mCheckBox.setChecked(true);
		
		mSubmitBtn = (Button)findViewById(R.id.submit_feedback_btn);
		mSubmitBtn.setOnClickListener(this);
		
		// From now on, every edit sets the submit button's enabled state from whether the text is
		// empty.
		mFeedbackEditText.addTextChangedListener(mTextWatcher);
		
		mTextView = (TextView)findViewById(R.id.join_beta_group_btn);
	    mTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
	    // Tapping this text view goes through onClick to joinMiliaoBetaGroup.
	    mTextView.setOnClickListener(this);
	    
	    mAvatar=(ImageView)findViewById(R.id.my_avatar);
		// Shows the current account's avatar, fetched from the URL held by VTAccountManager.
		AvatarUtils.downloadAvatar(VTAccountManager.getInstance().getAvatarUrl(), mAvatar);
	}

	/**
	 * Without a network it shows a toast and sends nothing. Empty text returns silently, a case
	 * the watcher normally prevents by disabling the button. Otherwise the text and commands
	 * travel to the service as string extras.
	 */
	private void submitFeedbackImediately() {
		if(!NetworkUtils.hasNetwork(FeedbackActivity.this)) {
			Toast.makeText(FeedbackActivity.this, getString(R.string.no_network_toast),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if(TextUtils.isEmpty(mFeedbackEditText.getText().toString())) {
			return;
		}
		
		Intent intentService = 
				new Intent(FeedbackActivity.this, FeedbackService.class);
		intentService.putExtra("service_command", "submit_feedback");
		intentService.putExtra("feedback_file", mFeedbackEditText.getText().toString());

		if(mCheckBox.isChecked()) {
			intentService.putExtra("upload_log_command", "upload_logfiles");
		}
		
		startService(intentService);
		
		// The draft is removed only after the service has been started, so text that was never
		// sent is never lost.
		VoipPreferenceUtils.removePreference(FeedbackActivity.this, "preference_feedback_draft");
		finish();
		// Uses the application context because the activity has just called finish.
		ToastUtils.showToast(getApplicationContext(), R.string.reveive_feedback);
	}
	
	/**
	 * Opens a custom-scheme link with an implicit VIEW intent. resolveActivity first checks that
	 * some app handles it, because startActivity with no handler would throw
	 * ActivityNotFoundException. If none does, it opens a web page in whatever app handles http
	 * links.
	 */
	private void joinMiliaoBetaGroup(){
		//利用隐式启动的方式进行跳转米聊
        Intent intent = new Intent();
        //为Intent设置Action、Data属性
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("mitalk://muc_profile?muc_id=2606569.muc"));

        if(intent.resolveActivity(getPackageManager()) != null){
        	startActivity(intent);
        	Log.i(TAG, "joinMiliaoBetaGroup  SUCCESS");
        }else{
            Intent download = new Intent(Intent.ACTION_VIEW);
            download.setData(Uri.parse("http://www.miliao.com"));
            startActivity(download);
            Log.i(TAG, "joinMiliaoBetaGroup  DOWNLOAD MILIAO");
        } 
        
	}
	
	/**
	 * Only afterTextChanged acts; the other two callbacks are required by the interface.
	 */
	private TextWatcher mTextWatcher = new  TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// TextUtils.isEmpty checks length only, so text made only of spaces counts as
			// non-empty and enables the button.
			if(TextUtils.isEmpty(s.toString())) {
				mSubmitBtn.setEnabled(false);
			} else {
				mSubmitBtn.setEnabled(true);
			}
		}
	};
	
	/**
	 * The default "" means an absent preference leaves the field as the layout set it.
	 */
	private void loadFeedbackDraft() {
		String content = VoipPreferenceUtils.getSettingString(FeedbackActivity.this, 
				"preference_feedback_draft", "");
		if(!TextUtils.isEmpty(content)) {
			mFeedbackEditText.setText(content);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The text is saved even when empty, so clearing the field overwrites an older draft. The
		// toast appears only when there was something to keep.
		String content = mFeedbackEditText.getText().toString();
		VoipPreferenceUtils.setSettingString(FeedbackActivity.this, 
				"preference_feedback_draft", content);
		if(!TextUtils.isEmpty(content)) {
			Toast.makeText(this, R.string.feedback_save_draft, Toast.LENGTH_SHORT).show();
		}
		// Called last so the draft is saved before the activity finishes.
		super.onBackPressed();
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			data.getExtras();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
    	// Dispatches on view id; both views were given this listener in setupUI.
    	switch (v.getId()) {
    	case R.id.submit_feedback_btn:
    		submitFeedbackImediately();
    		break;
    	case R.id.join_beta_group_btn:
    		joinMiliaoBetaGroup();
    		break;
    	default:
    		break;
    	}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The home/up item goes through onBackPressed, so it saves the draft the same way as the
		// back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
