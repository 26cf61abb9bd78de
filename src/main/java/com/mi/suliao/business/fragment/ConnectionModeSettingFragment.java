/*
 * Switches the MiLink client between automatic and manual connection and lets the user set the
 * address used in manual mode. The switch updates the static flag, shows or hides the address
 * field and calls enableConnectModeManual. The OK button parses "ip:port", checks both parts with
 * CommonUtils and passes them to setIpAndPortInManualMode before closing the screen. The flag and
 * the last typed text are static, so every new instance opens with the previous state.
 */
package com.mi.suliao.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.milink.sdk.util.CommonUtils;
import com.mi.suliao.R;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.utils.ToastUtils;
import com.mi.suliao.business.view.SwitchButton;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.log.VoipLog;
import com.mi.suliao.milinkclient.MiLinkClientAdapter;

public class ConnectionModeSettingFragment extends VoipBaseFragment {
	private static final String TAG = ConnectionModeSettingFragment.class.getName();

	private VoipTitleBar titleBar;

	private static boolean IsManual = false;
	private static String mIpAndPort;
	private SwitchButton mSwitchBtnEnableManual;
	private ViewGroup mEditIpArea;
	private EditText mEditIp;
	private View mBtnIpOK;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = null;
		// Without a container, no view is inflated and null is returned.
		if (container == null) {
			return null;
		}

		contentView = inflater.inflate(R.layout.connection_mode_setting_view,
				container, false);

		configView(contentView);

		return contentView;
	}

	private void configView(View v) {
		titleBar = (VoipTitleBar) v.findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.connection_mode_setting);

		titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				titleBar.setEnableBackButton(false);
				hideSoftKeyboard();
			}
		});

		mSwitchBtnEnableManual = (SwitchButton) v
				.findViewById(R.id.enableIPManual);
		// The checked state is restored before the listener is attached below, so restoring it
		// does not go through the listener or call enableConnectModeManual.
		mSwitchBtnEnableManual.setChecked(IsManual);

		mEditIpArea = (ViewGroup) v.findViewById(R.id.edittext_area);
		mEditIp = (EditText) v.findViewById(R.id.edittext_ip);
		mBtnIpOK = (TextView) v.findViewById(R.id.btn_ok);

		mEditIp.setText(mIpAndPort);

		showmEditIpArea();

		mSwitchBtnEnableManual
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						IsManual = isChecked;
						showmEditIpArea();
						MiLinkClientAdapter.getsInstance().getMilinkclient()
								.enableConnectModeManual(isChecked);
					}
				});

		mBtnIpOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text is saved before validation, so rejected input also reappears the
				// next time the screen opens.
				mIpAndPort = mEditIp.getText().toString();
				String[] con = mIpAndPort.split(":");
				VoipLog.v(TAG, "manual ip:" + mIpAndPort);
				if (con.length != 2) {
					ToastUtils.showCustomToast(getActivity(), getResources()
							.getString(R.string.string_invalid_input));
					return;
				}
				int port = 0;
				// A non-numeric port such as "80a" is rejected with the same invalid input toast.
				try {
					port = Integer.parseInt(con[1]);
				} catch (NumberFormatException e) {
					ToastUtils.showCustomToast(getActivity(), getResources()
							.getString(R.string.string_invalid_input));
					return;
				}

				if (!CommonUtils.isLegalIp(con[0])
						|| !CommonUtils.isLegalPort(port)) {
					ToastUtils.showCustomToast(getActivity(), getResources()
							.getString(R.string.string_invalid_input));
					return;
				}
				MiLinkClientAdapter.getsInstance().getMilinkclient()
						.setIpAndPortInManualMode(con[0],Integer.parseInt(con[1]));
				ToastUtils.showCustomToast(
						getActivity(),
						getResources().getString(R.string.toast_ip_mode,
								con[0] + ":" + con[1]));
				
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				hideSoftKeyboard();
			}
		});
	}

	/**
	 * Keeps the address field visible only while manual mode is on.
	 */
	void showmEditIpArea() {
		if (IsManual) {
			mEditIpArea.setVisibility(View.VISIBLE);
		} else {
			mEditIpArea.setVisibility(View.GONE);
		}
	}
}
