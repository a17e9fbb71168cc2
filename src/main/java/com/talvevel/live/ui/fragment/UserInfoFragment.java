/*
 * Shows the signed-in profile's name and avatar, a poll icon that bobs up and down, banner and
 * interstitial ads, and a picker listing accounts. Local broadcasts drive it while the fragment
 * exists: FRAGMENT_USER_INFO_INIT rebinds the widgets, fetches accounts and loads the config, and
 * UPDATE_FACEBOOK_INFO closes the picker and redraws the profile. Tapping create poll goes through
 * the interstitial, and NEXT_PAGE is broadcast only when that ad closes. Tapping change to page
 * sets started, and the picker opens at once if accounts are cached, or else when the fetch
 * finishes. The fetched account list is static, so all instances share it.
 */
package com.talvevel.live.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.CircleTransform;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.Const;
import com.talvevel.live.http.json.AccountsResponse;
import com.talvevel.live.http.task.AccountsTask;
import com.talvevel.live.ui.fragment.adapter.AccountsListAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserInfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * Null until the first successful fetch. addUserAccount inserts into this same list in place,
	 * so the user entry added once stays for later openings.
	 */
	private static List<AccountsResponse.Account> accounts;
	private Dialog infoDialog;
	private Dialog accountsDialog;
	private InterstitialAd interstitialAd;
	/**
	 * Created with the fragment, so its posts run on the thread that built the fragment. onDestroy
	 * clears its queue.
	 */
	private Handler handler = new Handler();
	/**
	 * False means the next animation step moves the icon down by R.dimen.shift; true means it
	 * moves it up.
	 */
	private AtomicBoolean upAnimation = new AtomicBoolean(false);

	/**
	 * adStarted means a show was requested before an ad was ready, adLoaded means one is ready,
	 * and started means the user asked for the account picker.
	 */
	private AtomicBoolean adStarted = new AtomicBoolean(false);
	private AtomicBoolean adLoaded = new AtomicBoolean(false);
	private AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * Set while a startIconAnimation loop is pending. It stops initWidgets, which runs on creation
	 * and on every INIT broadcast, from starting a second loop.
	 */
	private AtomicBoolean animationStarted = new AtomicBoolean(false);

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_info, container, false);
		view.findViewById(R.id.speedtap).setOnClickListener(this);
		view.findViewById(R.id.Tv_speedtap).setOnClickListener(this);
		initAdBanner(view);
		initWidgets(view);
		return view;
	}

	private void initAdBanner(View view) {
		AdView adView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Each call builds a new InterstitialAd and replaces the field. The listener below then keeps
	 * reusing that one instance.
	 */
	protected void initInterstitialAd() {
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.ad_interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		interstitialAd.setAdListener(new AdListener() {
			@Override public void onAdLoaded() {
				adLoaded.set(true);
				// If the user tapped while the ad was still loading, it is shown as soon as it
				// arrives.
				if (adStarted.get()) {
					interstitialAd.show();
				}
			}

			@Override public void onAdClosed() {
				super.onAdClosed();
				// Clearing all three flags makes the reloaded ad wait for the next tap instead of
				// showing itself. It also drops any pending picker request.
				adStarted.set(false);
				adLoaded.set(false);
				started.set(false);
				interstitialAd.loadAd(new AdRequest.Builder().build());
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Const.NEXT_PAGE));
			}
		});
	}

	protected void showInterstitialAd() {

		// Example: the first tap finds adLoaded false, sets adStarted and loads, and onAdLoaded
		// then shows the ad. After it closes, the reload sets adLoaded, so a second tap shows the
		// ad immediately.
		if (adLoaded.get()) {
			interstitialAd.show();
		} else {
			adStarted.set(true);
			initInterstitialAd();
		}

	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so broadcasts can arrive while no view
		// exists; the getView() checks in the receiver cover that case.
		IntentFilter filter = new IntentFilter(Const.FRAGMENT_USER_INFO_INIT);
		filter.addAction(Const.UPDATE_FACEBOOK_INFO);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
		// Drops the pending animation step so it cannot run after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case Const.FRAGMENT_USER_INFO_INIT:
					// INIT rebinds the widgets while there is a view, fetches accounts and loads the
					// config.
					if (getView() != null) {
						initWidgets(getView());
					}
					initAccounts();
					ConfigKeeper.getInstance(getActivity()).initConfig();
					break;
				case Const.UPDATE_FACEBOOK_INFO:
					// accountsDialog is still null if the picker was never opened; the exception
					// that dismiss then throws is caught inside closeDialog.
					closeDialog(accountsDialog);
					if (getView() != null) {
						initFacebook(getView());
					}
					break;
			}
		}
	};

	private void initWidgets(View view) {
		view.findViewById(R.id.create_poll).setOnClickListener(this);
		view.findViewById(R.id.change_to_page).setOnClickListener(this);
		view.findViewById(R.id.user_info_about).setOnClickListener(this);
		if (!animationStarted.get()) {
			animationStarted.set(true);
			startIconAnimation();
		}
		initFacebook(view);
	}

	// Moves the poll icon up and down every 500 ms while the view exists
	private void startIconAnimation() {
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				if (getView() != null) {
					View icon = getView().findViewById(R.id.create_poll_icon);
					if (!upAnimation.get()) {
						// Android's y grows downward, so adding the shift lowers the icon.
						// Example: down by the shift, then up by the same amount, giving one full
						// bob every 1000 ms.
						icon.setY(icon.getY() + getResources().getDimensionPixelSize(R.dimen.shift));
					} else {
						icon.setY(icon.getY() - getResources().getDimensionPixelSize(R.dimen.shift));
					}
					upAnimation.set(!upAnimation.get());
					startIconAnimation();
				} else {
					// The loop ends with the view, so a new view starts it again.
					animationStarted.set(false);
				}
			}
		}, 500);
	}

	private void initFacebook(View view) {
		SharedPreferences preferences = getContext().getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE);
		TextView text = (TextView) view.findViewById(R.id.user_info_name);
		// PR_IS_USER defaults to true when absent. True shows the default profile name, false
		// shows PR_NAME, and either key missing falls back to the unknown string.
		if (preferences.getBoolean(Const.PR_IS_USER, true)) {
			text.setText(preferences.getString(Const.PR_DEF_NAME, getString(R.string.unknown)));
		} else {
			text.setText(preferences.getString(Const.PR_NAME, getString(R.string.unknown)));
		}
		// The avatar loads only when PR_AVATAR exists, even when the URL is taken from
		// PR_DEF_AVATAR. Otherwise the ImageView keeps whatever the layout gives it.
		if (preferences.contains(Const.PR_AVATAR)) {
			int size = getResources().getDimensionPixelSize(R.dimen.user_info_avatar_height);
			ImageView avatar = (ImageView) view.findViewById(R.id.user_info_avatar);
			String url = preferences.getString(Const.PR_AVATAR, "");
			if (preferences.getBoolean(Const.PR_IS_USER, true)) {
				url = preferences.getString(Const.PR_DEF_AVATAR, "");
			}
			// Scaled to a square the height of the avatar slot, then cut to a circle by
			// CircleTransform.
			Picasso.with(getContext()).load(url).resize(size, size).transform(new CircleTransform()).centerInside().into(avatar);
		}

	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.create_poll:
				showInterstitialAd();
				break;
			case R.id.change_to_page:
				// started is set before the null check. With no accounts cached yet, initAccounts
				// opens the picker once its fetch returns.
				started.set(true);
				if (accounts != null) {
					showAccountDialog(accounts);
				}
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
			case R.id.dialog_accounts_cancel:
				closeDialog(accountsDialog);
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
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAccounts() {
		new AccountsTask(getContext()) {
			@Override protected void onPostExecute(AccountsResponse response) {
				super.onPostExecute(response);
				// A null response leaves the cached accounts and started unchanged, so a later
				// successful fetch can still open the picker.
				if (response != null) {
					accounts = response.getData();
					if (started.get()) {
						showAccountDialog(accounts);
					}
				}
			}
		}.execute();
	}

	private void showAccountDialog(List<AccountsResponse.Account> data) {
		// The request is answered, so a later fetch does not open the picker again.
		started.set(false);
		// The dialog is built once; each call lists the accounts passed.
		if (accountsDialog == null) {
			accountsDialog = new Dialog(getActivity());
			accountsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			accountsDialog.setContentView(R.layout.dialog_accounts);
		}
		addUserAccount(data);
		ListView listView = (ListView) accountsDialog.findViewById(R.id.dialog_accounts_list_content);
		listView.setAdapter(new AccountsListAdapter(getContext(), data));
		// The cancel listener is attached on every call, although the dialog itself is built only
		// once.
		accountsDialog.findViewById(R.id.dialog_accounts_cancel).setOnClickListener(this);
		accountsDialog.show();
	}

	// Puts the user's own profile at the top of the list unless it is already there
	private void addUserAccount(List<AccountsResponse.Account> data) {
		SharedPreferences preferences = getContext().getSharedPreferences(Const.PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(Const.PR_DEF_ID, "");
		// Example: a list starting with the stored PR_DEF_ID entry returns unchanged. A list
		// holding only one page becomes user, then page. With an empty list, the user entry
		// becomes the only one.
		if (data.size() > 0 && data.get(0).getId().equals(id)) {
			return;
		}
		AccountsResponse.Account account = new AccountsResponse.Account();
		account.setId(id);
		account.setName(preferences.getString(Const.PR_DEF_NAME, ""));
		account.setUrl(preferences.getString(Const.PR_DEF_AVATAR, ""));
		account.setUser(true);
		// The new entry is placed first and flagged as the user, so the adapter receives it ahead
		// of the fetched pages.
		data.add(0, account);
	}


}
