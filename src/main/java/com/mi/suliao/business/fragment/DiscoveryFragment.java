/*
 * Builds the tab's view in createView: the add contact row opens LocalContactsFragment in the
 * full-screen container, and the two other rows each start MyCameraActivity. The fragment
 * registers with the default EventBus when the view is created and unregisters in onDestroy; its
 * click and account change handlers do nothing.
 */
package com.mi.suliao.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mi.suliao.R;
import com.mi.suliao.business.MiVTalkMainActivity;
import com.mi.suliao.business.MyCameraActivity;
import com.mi.suliao.business.utils.FragmentNaviUtils;
import com.mi.suliao.business.view.ImageWorker;
import com.mi.suliao.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

/**
 * Discovery tab: the phone's contacts to invite, and the camera screen with its drift bottles and masks.
 */
public class DiscoveryFragment extends BaseTabHostFragment implements
		View.OnClickListener {
	private View mAddContactLayout;
	private ImageWorker mImageWorker;
	private View mTinderLayout;

	private View mMaskLayout;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched from the main activity's static instance, so that activity must exist before
		// this fragment is created.
		mImageWorker = MiVTalkMainActivity.getsInstance().getImageWorker();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {

		View v = inflater.inflate(R.layout.vtalk_discovery_fragment_layout,
				container, false);
		mAddContactLayout = v.findViewById(R.id.add_contact_layout);
		mTinderLayout = v.findViewById(R.id.tinder_layout);
		mMaskLayout = v.findViewById(R.id.mask_layout);

		mAddContactLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNaviUtils.addFragment(getActivity(), R.id.full_screen_frag_container,
						LocalContactsFragment.class, null, true, true, true);
			}
		});

		mTinderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyCameraActivity.class));
			}
		});

		mMaskLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MyCameraActivity.class));
			}
		});

		// Registered here and unregistered in onDestroy; onEventMainThread below is the subscriber
		// method EventBus finds on this class.
		EventBus.getDefault().register(this);

		return v;
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Called on the main thread for account change events; the body is empty.
	 */
	public void onEventMainThread(
			final VtalkEvent.VoipAccountChangeEvent voipAccountLoginEvent) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
