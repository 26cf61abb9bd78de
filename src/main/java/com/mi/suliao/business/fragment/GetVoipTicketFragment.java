/*
 * Collects a phone number and country code and asks UserLoginManager for a call ticket, then opens
 * VerifyVoipTicketFragment with both values. onCreateView builds the login tips text with tappable
 * agreement links and calls configView, which wires the input, the country code picker and a mask
 * view. A TextWatcher formats mainland numbers and enables the button once enough digits are
 * typed. The button click hands this fragment to UserLoginManager as its LoginHostDelegate, whose
 * onTask callbacks show or hide the mask and reset the button. onActivityResult applies a chosen
 * country code, and a Handler clears the number shortly after a successful request.
 */
package com.mi.suliao.business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.activity.CountryCodeSelectorActivity;
import com.mi.suliao.business.manager.UserLoginManager;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.StatisticWorkerKey;
import com.mi.suliao.business.utils.StatisticsWorker;
import com.mi.suliao.business.utils.StringUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.utils.VTPhoneNumUtils;

public class GetVoipTicketFragment extends VoipBaseFragment implements UserLoginManager.LoginHostDelegate {
    private EditText mPhoneText;
    private TextView mGetTicketButton;
    private TextView mCountryCodeView;

    /**
     * Message code that the handler checks before clearing the phone field.
     */
    private int CLEAN_PHONE_NUMBER = 1;
    /**
     * Full-screen cover that swallows clicks and touches while a ticket request is running; it is
     * shown in onTaskStart and hidden again on success or failure.
     */
    private View maskCoverView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View contantView = null;
        // With no parent container there is nothing to inflate into, so no view is created.
        if (container == null) {
            return null;
        }
        contantView = inflater.inflate(R.layout.voip_get_ticket_layout, container, false);

        // 登录显示网页链接
        TextView textView = (TextView) contantView.findViewById(R.id.title_name);
        String clickTipsText = getActivity().getString(R.string.voip_login_tips);
        SpannableString spannableString = new SpannableString(clickTipsText);
        // The red colour covers the whole tips text, and link spans are then laid over parts of
        // it.
        spannableString.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(
                R.color.game_voip_color_red_ffff4b4b)),
                0, clickTipsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Pairs of entries: an even index holds a link label and the next index holds the address
        // that label opens.
        String[] myUrlTexts = new String[] {
                getActivity().getString(R.string.voip_login_click_tips_user_agreement),
                "http://static.vendor.example/pages/app/user_agreement.html",
                getActivity().getString(R.string.voip_login_click_tips_privacy_policy),
                "http://static.vendor.example/pages/app/privacy_policy.html"
        };
        for (int i = 0; i < myUrlTexts.length; i += 2) {
            // Looks up each label inside the tips text; if a translation lacks the label, indexOf
            // gives -1 and that link is skipped.
            int start = clickTipsText.indexOf(myUrlTexts[i]);
            if (start == -1) {
                continue;
            }
            URLSpan span = new URLSpan(myUrlTexts[i + 1]);
            spannableString.setSpan(span, start, start + myUrlTexts[i].length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 去掉链接下划线
            spannableString.setSpan(new CharacterStyle() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, start, start + myUrlTexts[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        // Without LinkMovementMethod the URLSpans are drawn but taps on them would not open
        // anything.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        blockEvent(contantView);
        configView(contantView);
        return contantView;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", StatisticWorkerKey.L1_VIEW, 1L);
    }

    private void configView(View contantView) {
        // block view event
        blockEvent(contantView);
        mGetTicketButton = (TextView) contantView.findViewById(R.id.get_ticket_button);
        mPhoneText = (EditText) contantView.findViewById(R.id.phone_num_input);
        mPhoneText.addTextChangedListener(mTextWatcher);
        mGetTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                StatisticsWorker.getsInstance()
                        .sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.L1_BTN_NEXT, 1L);
                // Spaces added by the TextWatcher are stripped, so "138 1234 5678" is checked and
                // sent as eleven digits.
                String phoneNumber = mPhoneText.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.showToast(getActivity(), R.string.voip_input_phone_num);
                } else if (!VTPhoneNumUtils.isValidNumber(mCountryCodeView.getText().toString(),
                        phoneNumber)) {
                    ToastUtils.showToast(getActivity(), R.string.voip_invalid_hint);
                } else {
                    UserLoginManager.getVoipTicket(GetVoipTicketFragment.this, mCountryCodeView
                            .getText().toString(), phoneNumber, false);
                }
            }
        });

        // A 17dp size span on the hint keeps the placeholder text at a fixed size whatever the
        // EditText's own text size is.
        SpannableString ss = new SpannableString(getString(R.string.voip_input_hint));
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(17, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneText.setHint(new SpannedString(ss));

        // The button starts disabled, and the TextWatcher enables it once the digit count is
        // reached.
        mGetTicketButton.setEnabled(false);
        mCountryCodeView = (TextView) contantView.findViewById(R.id.country_code_view);
        // +86 is the default code, and it turns on the TextWatcher's mainland grouping.
        mCountryCodeView.setText("+86");

        mCountryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance()
                        .sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.L1_BTN_QUHAO, 1L);
                Intent intent = new Intent(getActivity(), CountryCodeSelectorActivity.class);
                // Request code 2 is the value onActivityResult checks for to accept the picked
                // code.
                getActivity().startActivityForResult(intent, 2);
            }

        });

        // Pre-fills the field with the device's own number, formatted for +86; nothing is set when
        // the result is empty.
        String localPhoneNumber = VTPhoneNumUtils.formatPhoneNum("+86",
                VTPhoneNumUtils.fetchLocalPhoneNumber(getActivity()));
        if (!TextUtils.isEmpty(localPhoneNumber)) {
            mPhoneText.setText(localPhoneNumber);
            mPhoneText.setSelection(localPhoneNumber.length());
        }

        maskCoverView = contantView.findViewById(R.id.mask_cover_view);
        maskCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截事件
            }

        });
        maskCoverView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拦截触摸事件
                return true;
            }
        });
    }

    @Override
    public void onTaskStart(UserLoginManager.UserLoginStatus status) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Shows the mask and disables the button so the same request cannot be sent twice.
        maskCoverView.setVisibility(View.VISIBLE);
        mGetTicketButton.setEnabled(false);
    }

    @Override
    public void onTaskProcessing(UserLoginManager.UserLoginStatus status, int dotCount) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The button text changes with dotCount on each progress callback, so its label shows the
        // request is still running.
        mGetTicketButton.setText(StringUtils.getGettingString(R.string.get_voip_ticket_doing,
                dotCount));
    }

    @Override
    public void onTaskExecuteFailed(UserLoginManager.UserLoginStatus status, Object object) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A failure restores the button label and the input so the user can try again.
        mGetTicketButton.setText(R.string.get_ticket_btn_text);
        maskCoverView.setVisibility(View.GONE);
        mGetTicketButton.setEnabled(true);
        mPhoneText.setEnabled(true);
        // A toast appears only when the result is a String: a non-empty one is shown as is, and an
        // empty one falls back to the generic failure text. Any other object shows nothing.
        if (object != null && object instanceof String) {
            String msg = (String) object;
            if (!TextUtils.isEmpty(msg)) {
                ToastUtils.showToast(getActivity(), msg);
            } else {
                ToastUtils.showToast(getActivity(), R.string.get_ticket_failed);
            }
        }
    }

    @Override
    public void onTaskExecuteSuccess(UserLoginManager.UserLoginStatus status, Object object) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mGetTicketButton.setText(R.string.get_ticket_btn_text);
        mGetTicketButton.setEnabled(true);
        mPhoneText.setEnabled(true);
        maskCoverView.setVisibility(View.GONE);

        // The number is read again from the field here because the request call does not return
        // it.
        String phoneNumber = mPhoneText.getText().toString().replaceAll(" ", "");
        Bundle bundle = new Bundle();
        bundle.putString("country_code",
                mCountryCodeView.getText().toString().trim());
        bundle.putString("phone_number", phoneNumber);
        FragmentNaviUtils.addFragment(getActivity(), android.R.id.content,
                VerifyVoipTicketFragment.class, bundle, true, true);

        // 重置手机号为空
        Message message = Message.obtain();
        message.what = CLEAN_PHONE_NUMBER;
        // The field is cleared 500 ms after the verify screen is added, so it is empty if the user
        // comes back to this screen.
        handler.sendMessageDelayed(message, 500L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only a successful result for request code 2 that carries extras is used.
            if (requestCode == 2 && data != null && data.getExtras() != null) {
                if (!TextUtils.isEmpty(data.getExtras().getString("selected_country_code"))) {
                    String countryCode = data.getExtras().getString("selected_country_code");
                    mCountryCodeView.setText(countryCode);
                    String num = mPhoneText.getText().toString();
                    // The number already typed is reformatted for the new country, and the cursor
                    // moves to its end.
                    mPhoneText.setText(VTPhoneNumUtils.formatPhoneNum(countryCode,
                            num));
                    mPhoneText.setSelection(mPhoneText.getText().toString().length());
                }
            }
        }
    }

    /**
     * Text lengths before and after the latest edit; comparing them tells typing apart from
     * deleting.
     */
    int beforeLen = 0;
    int afterLen = 0;
    // 监听手机号码输入
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeLen = s.length();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For +86, a space is added when the length reaches 4 or 9, giving a 3-4-4 grouping.
            // Typing "1381" becomes "138 1", and "138 12345" becomes "138 1234 5". The setText
            // call runs this watcher again, but the length then grows by only one, so no second
            // space is added. When text is deleted and a trailing space is left, as in "138 1234 "
            // after removing "5", that space is dropped too.
            String txt = mPhoneText.getText().toString();
            afterLen = txt.length();
            if ("+86".equals(mCountryCodeView.getText().toString().trim())) {
                if (afterLen > beforeLen) {
                    if (afterLen == 4 || afterLen == 9) {
                        mPhoneText
                                .setText(new StringBuffer(txt).insert(afterLen - 1, " ")
                                        .toString());
                        mPhoneText.setSelection(mPhoneText.getText().length());
                    }
                } else {
                    if (txt.endsWith(" ")) {
                        mPhoneText.setText(new StringBuffer(txt).delete(afterLen - 1, afterLen)
                                .toString());
                        mPhoneText.setSelection(mPhoneText.getText().length());
                    }
                }

                // For +86 the button needs at least 11 digits once spaces are removed.
                String phoneNumber = txt.replaceAll(" ", "");
                if (phoneNumber == null || phoneNumber.length() < 11) {
                    mGetTicketButton.setEnabled(false);
                } else {
                    mGetTicketButton.setEnabled(true);
                }
            } else {
                String phoneNumber = txt.replaceAll(" ", "");
                // For other country codes no spaces are added, and 9 digits enable the button.
                if (phoneNumber == null || phoneNumber.length() < 9) {
                    mGetTicketButton.setEnabled(false);
                } else {
                    mGetTicketButton.setEnabled(true);
                }
            }
        }
    };

    /**
     * Runs on the main thread, so the delayed clear can change the EditText. The null check covers
     * a message that arrives before the view exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAN_PHONE_NUMBER && mPhoneText != null) {
                mPhoneText.setText("");
            }
        }
    };
}
