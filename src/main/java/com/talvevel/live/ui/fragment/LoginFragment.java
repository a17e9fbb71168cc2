/*
 * Shows the login screen, with a banner ad, a tappable background, an about dialog holding three
 * link buttons, and two views that open a store page. It reaches the rest of the app only through
 * local broadcasts: a tap on the background sends TRY_LOGIN. Each resume, while MainActivity.state
 * marks the login page, it stores PR_IS_USER as true and may jump straight to the user info page.
 * Listeners are bound in onResume, so that check runs again every time the fragment returns to the
 * foreground.
 */
package com.talvevel.live.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.AccessToken;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talvevel.live.R;
import com.talvevel.live.common.Const;
import com.talvevel.live.ui.MainActivity;

public class LoginFragment extends Fragment implements View.OnClickListener {

	private Dialog infoDialog;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		initAdBanner(view);
		return view;
	}

	@Override public void onResume() {
		super.onResume();
		// getView() returns the view built in onCreateView, so it is non-null here.
		initWidgets(getView());
	}


	private void initAdBanner(View view) {
		AdView adView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private void initWidgets(View view) {
		view.findViewById(R.id.fragment_login_background_image).setOnClickListener(this);
		view.findViewById(R.id.user_info_about).setOnClickListener(this);
		view.findViewById(R.id.speedtap).setOnClickListener(this);
		view.findViewById(R.id.Tv_speedtap).setOnClickListener(this);
		if (MainActivity.state == Const.FRAGMENT_LOGIN) {
			// commit() writes synchronously, so the flag is stored before the broadcasts below are
			// sent. UserInfoFragment reads PR_IS_USER to choose between the default and the page
			// name and avatar.
			getContext().getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(Const.PR_IS_USER, true).commit();
		}
		// Skip the login screen when a valid Facebook session already exists
		if (MainActivity.state == Const.FRAGMENT_LOGIN && !MainActivity.skipAutoLogin.get() && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
			// GO_TO_USER_INFO is sent first and FRAGMENT_USER_INFO_INIT second; both go to
			// receivers in the same process.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.GO_TO_USER_INFO));
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.FRAGMENT_USER_INFO_INIT));
		}
	}

	/**
	 * One listener serves both the fragment's views and the info dialog's buttons. Any id not
	 * listed here is ignored.
	 */
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_login_background_image:
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.TRY_LOGIN));
				break;
			case R.id.user_info_about:
				openInfoDialog();
				break;
			case R.id.facebook:
				closeDialog(infoDialog);
				openWebLink(getString(R.string.facebook_link));
				break;
			case R.id.dialog_info_cancel:
				closeDialog(infoDialog);
				break;
			case R.id.web:
				closeDialog(infoDialog);
				openWebLink(getString(R.string.talvevel_web));
				break;
			case R.id.tos:
				closeDialog(infoDialog);
				openWebLink(getString(R.string.tos_link));
				break;
			case R.id.speedtap:
				openWebLink("https://play.google.com/store/apps/details?id=com.example.speedtap");
				break;
			case R.id.Tv_speedtap:
				openWebLink("https://play.google.com/store/apps/details?id=com.example.speedtap");
				break;
		}
	}

	private void openWebLink(String link) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private void openInfoDialog() {
		// The dialog is built lazily on the first tap. Later taps show the same instance, with its
		// listeners already attached.
		if (infoDialog == null) {
			infoDialog = new Dialog(getActivity());
			infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			infoDialog.setContentView(R.layout.dialog_info);
			infoDialog.findViewById(R.id.dialog_info_cancel).setOnClickListener(this);
			infoDialog.findViewById(R.id.facebook).setOnClickListener(this);
			infoDialog.findViewById(R.id.web).setOnClickListener(this);
			infoDialog.findViewById(R.id.tos).setOnClickListener(this);
		}
		infoDialog.show();
	}

	private void closeDialog(Dialog dialog) {
		// Any exception from dismiss is printed and swallowed, so the click handlers that call
		// this still go on to open their link.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
