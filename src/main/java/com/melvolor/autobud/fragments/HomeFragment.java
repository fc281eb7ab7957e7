/*
 * Home screen that shows the signed-in user's profile, rank and driving totals, plus a pager of
 * four stats child fragments. On resume it either renders cached state or calls fetchUser.
 * fetchUser renders the stored user, pushes its settings, then reloads the user
 * (afterUpdateSettings → afterGetUser). getWeekData then loads weekly metrics, saves the user and
 * hands the metrics to the child fragments. A HomeReceiver, registered from onAttach to onDetach,
 * re-renders parts of the screen on trip, settings, badge, rank and connection broadcasts. The
 * user and metrics are saved as JSON in the instance state and restored in onActivityCreated.
 */
package com.melvolor.autobud.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.BadgesActivity;
import com.melvolor.autobud.activities.DrivingActivity;
import com.melvolor.autobud.activities.MainActivity;
import com.melvolor.autobud.activities.SettingsActivity;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.ImageLoadedCallback;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.LocationManagerCheck;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.ShareHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.helpers.UserUnitsHelper;
import com.melvolor.autobud.helpers.VehiclesHelper;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.UserMetricsResponse;
import com.melvolor.autobud.services.RegistrationIntentService;
import com.melvolor.autobud.services.TripsService;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class HomeFragment extends SpinnerFragment {

	/**
	 * Request code for the write-storage permission asked for before sharing; matched in
	 * onRequestPermissionsResult, a different callback from the activity result codes below.
	 */
	private static final int STORAGE_PERMISSION = 0;
	/**
	 * Activity request codes; onActivityResult re-renders for both, but rebuilds the pager only
	 * for SETTINGS.
	 */
	private static final int SETTINGS = 0;
	private static final int BADGES = 1;

	/**
	 * Root layout from onCreateView; setUserVisibleHint refreshes only once this is non-null,
	 * because fetchUser needs the child fragments built there.
	 */
	private RelativeLayout view;
	/**
	 * Registered in onAttach and unregistered in onDetach, so a new instance is made on each
	 * attach.
	 */
	private HomeReceiver receiver;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Inner view_home layout added into view; holds the profile, totals, trip button and badge
	 * counter that setupView fills.
	 */
	private View homeView;
	/**
	 * Current user, replaced in turn from shared preferences, server responses, the activity
	 * result and broadcast extras; may be null before the first load.
	 */
	private User user;
	/**
	 * Spinner inside homeView, shown only while setupView fills the widgets; distinct from the
	 * loading spinner handed to setSpinner.
	 */
	private ProgressBar spinner;
	/**
	 * Loaded from preferences on each setupView; true until saveFirstTime stores false, and gates
	 * the hint overlays.
	 */
	private Boolean firstTime;

	/**
	 * Indexed by the user's rank parsed as an int; the same index selects the rank title and
	 * subtitle, so order must match those arrays.
	 */
	private static final int[] imageRankList = {
			R.drawable.ic_popup_trust_fund_baby_big,
			R.drawable.ic_popup_motorhead_big,
			R.drawable.ic_popup_bad_to_the_bone_big,
			R.drawable.ic_popup_big_spender_big,
			R.drawable.ic_popup_gas_guzzler_big,
			R.drawable.ic_popup_smooth_operator_big,
			R.drawable.ic_popup_cool_as_ice_big,
			R.drawable.ic_popup_easy_rider_big,
			R.drawable.ic_popup_tree_hugger_big,
			R.drawable.ic_popup_road_guru_big,
	};

	/**
	 * Weekly metrics; null means not yet loaded, which makes onResume refetch and lets the
	 * CONNECTION broadcast retry getWeekData.
	 */
	private UserMetricsResponse userMetricsResponse;

	/**
	 * Kept as a field so onRequestPermissionsResult can share the card that was built before the
	 * permission prompt.
	 */
	private View shareView;

	/**
	 * References kept so network callbacks can push a fresh user or metrics into the pages after
	 * they were created.
	 */
	private HomeDrivingStatsFragment homeDrivingStatsFragment;
	private HomeTripsStatsFragment homeTripsStatsFragment;
	private HomeDistanceStatsFragment homeDistanceStatsFragment;
	private HomeTimeStatsFragment homeTimeStatsFragment;
	private ViewPager viewPager;
	/**
	 * Backing list read by ViewPagerAdapter; replaced with a new list before each setupViewPager
	 * so pages are not added twice.
	 */
	private List<Fragment> mFragmentList;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Decrements the interstitial interaction count only when this is not the first session,
		// no purchase was made and the user is not a tester; setUserVisibleHint uses the same
		// condition.
		if (!InterstitialHelper.isFirstSession(getContext()) && !RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) && !UserHelper.isTester(getContext())) {
			getInteractionInterstitialOnCreate();
		}
		// May be null when nothing is stored; onResume then takes the fetchUser path.
		user = UserHelper.getUser(getContext());
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Each action added here has a matching case in HomeReceiver.onReceive.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.sentilant.autobud.TRIP_STOPPED");
		intentfilter.addAction("com.sentilant.autobud.CHANGED_SETTINGS");
		intentfilter.addAction("com.sentilant.autobud.NEW_TRIP");
		intentfilter.addAction("com.sentilant.autobud.REFRESH_BADGES");
		intentfilter.addAction("com.sentilant.autobud.REFRESH_RANK");
		intentfilter.addAction("com.sentilant.autobud.CONNECTION");
		receiver = new HomeReceiver();
		// The permission argument limits delivery to senders holding that app permission; with a
		// null scheduler, onReceive runs on the main thread.
		getContext().registerReceiver(receiver, intentfilter, com.melvolor.autobud.Manifest.permission.BROADCAST, null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach; without it the receiver would outlive the
		// fragment and keep touching its views.
		getContext().unregisterReceiver(receiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared on stop; onActivityResult looks the pager up again before using it.
		viewPager = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing user or missing metrics, e.g. on a cold start, forces a full reload; with both
		// restored from saved state, only a re-render is needed.
		if (user == null || userMetricsResponse == null) {
			fetchUser();
		} else {
			setupView();
		}
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The context check skips calls made while the fragment is not attached, since every
		// helper below needs a context.
		if (isVisibleToUser && getContext() != null) {
			mFirebaseAnalytics.logEvent("start_section", null);
			if (!InterstitialHelper.isFirstSession(getContext()) && !RemoveAdsHelper.isPurchaseItemSharedPreferences(getContext()) && !UserHelper.isTester(getContext())) {
				InterstitialHelper.getInteractionInterstitial(getContext());
			}
			// Refreshes only after onCreateView has run, because fetchUser calls into
			// homeDrivingStatsFragment, which is created there.
			if (view != null) {
				fetchUser();
				TripsHelper.sendFinishedTrips(getContext());
			}
		}
	}

	private void afterGetUser(Response<User> response) {
		// True when no user was held before this response, e.g. fetchUser found none in
		// preferences and went straight to afterUpdateSettings.
		boolean justLogged = user == null;
		User oldUser = UserHelper.getUser(getContext());
		user = response.body();
		// Carries the badges of the previously stored user over onto the response's user, so the
		// per-badge seen state counted by showBadgeNumberBadges is kept.
		if (oldUser != null) {
			user.setBadges(oldUser.getBadges());
		}
		// Starts the trip service here only for a fresh login; when a stored user existed,
		// fetchUser has already started it.
		if (justLogged && user.getSettings().getHasAutostart()) {
			Intent service = new Intent(getContext(), TripsService.class);
			getContext().startService(service);
		}
		// The merged user is persisted only inside getWeekData's success path, after the metrics
		// arrive.
		getWeekData();
	}

	private void getWeekData() {
		// Requests the metrics for the week containing the current time, so user must already be
		// set here.
		UsersApi.getInstance(getContext()).getWeekData(getContext(), user.getId(), Calendar.getInstance().getTime(),
				new ResponseHandler<UserMetricsResponse>() {
					@Override
					public void handleSuccess(Response<UserMetricsResponse> response) {
						// The response can arrive after the fragment left its activity; the
						// MainActivity casts below would fail without this guard.
						if (getActivity() == null) {
							return;
						}
						hideSpinner();
						// Saves the merged user first so the check below and later reads of
						// preferences see it.
						UserHelper.saveUserOnSharedPreferences(getContext(), user);
						if (UserHelper.getUser(getContext()) != null) {
							Intent intent_gcm = new Intent(getContext(), RegistrationIntentService.class);
							getContext().startService(intent_gcm);
						}
						userMetricsResponse = response.body();
						if (user != null) {
							setupView();
						}
						((MainActivity) getActivity()).setSocialBadge(user.getSocialNNotif());
						((MainActivity) getActivity()).setMessagesBadge(user.getMessNNotif());
						((MainActivity) getActivity()).setFriendsBadge(user.getRequestsNNotif());
						VehiclesHelper.updateVehicles(getContext());
						// The driving page is not given metrics here; it receives the user in
						// fetchUser and afterUpdateSettings instead.
						homeTripsStatsFragment.setUserMetricsResponse(userMetricsResponse);
						homeDistanceStatsFragment.setUserMetricsResponse(userMetricsResponse);
						homeTimeStatsFragment.setUserMetricsResponse(userMetricsResponse);
					}

					@Override
					public void handleFailure() {
						hideSpinner();
					}

					@Override
					public void handleInSuccess(Response response) {
						// A non-success response still renders whatever user is already held.
						hideSpinner();
						if (user != null) {
							setupView();
						}
					}
				});
	}

	private void afterUpdateSettings() {
		// Reloads the user from the server, either after the settings push or directly when no
		// user was stored.
		UsersApi.getInstance(getContext()).getUser(getContext(), new ResponseHandler<User>() {
			@Override
			public void handleSuccess(Response<User> response) {
				if (getActivity() == null) {
					return;
				}
				// The driving page gets the raw response user before afterGetUser merges in the
				// stored badges.
				homeDrivingStatsFragment.setUser(response.body());
				afterGetUser(response);
			}

			@Override
			public void handleFailure() {
				// On failure the cached user, if any, is still shown.
				hideSpinner();
				if (user != null) {
					setupView();
				}
			}

			@Override
			public void handleInSuccess(Response<User> response) {
				hideSpinner();
				if (user != null) {
					setupView();
				}
			}
		});
	}

	/**
	 * Order matters: the stored user is rendered at once, then its settings are pushed, and only
	 * after that succeeds is the user reloaded and the metrics fetched.
	 */
	private void fetchUser() {
		showSpinner();
		final UsersApi usersApi = UsersApi.getInstance(getContext());
		user = UserHelper.getUser(getContext());
		if (user != null) {
			homeDrivingStatsFragment.setUser(user);
			// Restarts the trip service on every fetch with a stored user whose settings enable
			// autostart.
			if (user.getSettings().getHasAutostart()) {
				Intent service = new Intent(getContext(), TripsService.class);
				getContext().startService(service);
			}
			setupView();
			// Sends the stored user's settings to the server before reloading, so the reloaded
			// user reflects them.
			usersApi.editUserSettings(getContext(), user, new ResponseHandler<PostEditUserResponse>() {
				@Override
				public void handleSuccess(Response<PostEditUserResponse> response) {
					if (getActivity() == null) {
						return;
					}
					Log.e(getClass().getName(), "SETTINGS SUCCESS");
					afterUpdateSettings();
				}

				@Override
				public void handleInSuccess(Response<PostEditUserResponse> response) {
					// Unlike the failure path, this path does not re-render, since setupView
					// already ran above.
					Log.e(getClass().getName(), "SETTIINGS INSUCCESS");
					hideSpinner();
				}

				@Override
				public void handleFailure() {
					Log.e(getClass().getName(), "SETTINGS FAILURE");
					if (user != null) {
						setupView();
					}
					hideSpinner();
				}
			});
		} else {
			// With no stored user the settings push is skipped; afterGetUser then treats the
			// result as a fresh login.
			afterUpdateSettings();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both are saved or neither, matching the restore below, which needs both strings present.
		if (user != null && userMetricsResponse != null) {
			outState.putString("user", DrivianRestApi.getGsonBuilder().toJson(user));
			outState.putString("userMetricsResponse", DrivianRestApi.getGsonBuilder().toJson(userMetricsResponse));
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restored values make onResume take the setupView path instead of refetching.
		if (savedInstanceState != null) {
			String usersvd = savedInstanceState.getString("user");
			String userMetricsvd = savedInstanceState.getString("userMetricsResponse");

			if (usersvd != null && userMetricsvd != null) {
				user = DrivianRestApi.getGsonBuilder().fromJson(usersvd, User.class);
				userMetricsResponse = DrivianRestApi.getGsonBuilder().fromJson(userMetricsvd, UserMetricsResponse.class);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Outer layout; its spinner becomes the one SpinnerFragment toggles in showSpinner and
		// hideSpinner.
		view = (RelativeLayout) inflater.inflate(R.layout.fragment_home, container, false);
		setSpinner((ProgressBar) view.findViewById(R.id.spinner));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		homeView = inflater.inflate(R.layout.view_home, container, false);
		spinner = (ProgressBar) homeView.findViewById(R.id.spinner);
		view.addView(homeView, params);
		// A fresh list before setupViewPager adds the four pages.
		mFragmentList = new ArrayList<>();
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// Pages get user and metrics as JSON arguments now; on a first start both are usually null
		// and Gson writes them as "null".
		setupViewPager(viewPager);
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		return view;
	}

	private void setupView() {
		// Callbacks and broadcasts can arrive after detach; every widget lookup below needs a
		// context.
		if (getContext() == null) {
			return;
		}

		spinner.setVisibility(View.VISIBLE);

		// Click listeners are re-attached on each render, replacing the previous ones.
		onClickSettingsButton();

		onClickBadgesButton();

		onClickShareButton();

		// Defaults to true, so the hints appear until saveFirstTime writes false.
		firstTime = getContext().getSharedPreferences("firstTimeHome", Context.MODE_PRIVATE).getBoolean("firstTimeHome", true);
		firstTime();

		final CircleImageView profilePhoto = (CircleImageView) homeView.findViewById(R.id.userProfilePhoto);
		// A null or empty photo URL shows the bundled avatar, and a failed download falls back to
		// the same avatar.
		if (user != null && user.getPhotoToShow() != null && !user.getPhotoToShow().equals("")) {
			Picasso.with(getContext()).load(user.getPhotoToShow()).placeholder(R.drawable.ic_avatar2).into(profilePhoto, new ImageLoadedCallback() {
				@Override
				public void onSuccess() {
					super.onSuccess();
				}

				@Override
				public void onError() {
					super.onError();
					Picasso.with(getContext()).load(R.drawable.ic_avatar2).into(profilePhoto);
				}
			});
		} else {
			Picasso.with(getContext()).load(R.drawable.ic_avatar2).into(profilePhoto);
		}
		((TextView) homeView.findViewById(R.id.userName)).setText(user.getName());
		((TextView) homeView.findViewById(R.id.userClass)).setText(BadgesHelper.getRanksTitlesArray(getContext())[Integer.parseInt(user.getRank())]);
		// Trip button colour depends on whether a trip is running, so it is refreshed on every
		// render.
		setButton();
		((TextView) homeView.findViewById(R.id.totalTripsValue)).setText(String.format(Locale.getDefault(), "%d", user.getTotalTrips()));
		((TextView) homeView.findViewById(R.id.totalTimeValue)).setText(user.getTotalTimeWithUnits(getContext()));
		((TextView) homeView.findViewById(R.id.totalDistanceValue)).setText(UserUnitsHelper.getDistance(getContext(), user.getTotalDistance()));
		((TextView) homeView.findViewById(R.id.maxSpeedValue)).setText(UserUnitsHelper.getSpeed(getContext(), user.getMaxSpeed()));
		((TextView) homeView.findViewById(R.id.AverageSpeedValue)).setText(UserUnitsHelper.getSpeed(getContext(), user.getAverageSpeed()));
		((TextView) homeView.findViewById(R.id.MaxAccelValue)).setText(user.getMaxAccelWithUnits(getContext()));

		spinner.setVisibility(View.INVISIBLE);

		// Runs last because it may swap user for the stored copy.
		showBadgeNumberBadges();
	}

	/**
	 * All four pages share one arguments Bundle, so they start from the same user and metrics
	 * JSON.
	 */
	private void setupViewPager(ViewPager viewPager) {

		ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
		Gson gson = new Gson();
		Bundle args = new Bundle();
		String strUser = gson.toJson(user);
		args.putString("user", strUser);
		args.putString("friend", null);
		String strMetrics = gson.toJson(userMetricsResponse);
		args.putString("userMetricsResponse", strMetrics);

		homeDrivingStatsFragment = new HomeDrivingStatsFragment();
		homeDrivingStatsFragment.setArguments(args);

		homeTripsStatsFragment = new HomeTripsStatsFragment();
		homeTripsStatsFragment.setArguments(args);

		homeDistanceStatsFragment = new HomeDistanceStatsFragment();
		homeDistanceStatsFragment.setArguments(args);

		homeTimeStatsFragment = new HomeTimeStatsFragment();
		homeTimeStatsFragment.setArguments(args);

		adapter.addFragment(homeDrivingStatsFragment);
		adapter.addFragment(homeTripsStatsFragment);
		adapter.addFragment(homeDistanceStatsFragment);
		adapter.addFragment(homeTimeStatsFragment);

		viewPager.setAdapter(adapter);
		// A limit of 4 with four pages keeps all page fragments alive while swiping, so the
		// references above stay usable.
		viewPager.setOffscreenPageLimit(4);
	}

	/**
	 * Orange tint when TripsHelper reports a running trip, primary colour otherwise; a tap opens
	 * DrivingActivity with the user as JSON.
	 */
	private void setButton() {
		if (user == null) {
			return;
		}
		Trip runningTrip = TripsHelper.getRunningTrip();
		FloatingActionButton startTrip = (FloatingActionButton) homeView.findViewById(R.id.startTripButton);
		// The button may be absent from homeView; then no listener is set.
		if (startTrip == null) {
			return;
		}
		if (runningTrip != null) {
			setContinueTripButton(startTrip);
		} else {
			setStartTripButton(startTrip);
		}
		getActivity().getIntent().removeExtra("afterFinish");
		startTrip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocationManagerCheck locManCheck = new LocationManagerCheck(getContext());
				// Without location services the error is shown and DrivingActivity is not started.
				if (!locManCheck.isLocationServiceAvailable()) {
					locManCheck.createLocationServiceError(getActivity());
					return;
				}
				Intent intent = new Intent(getActivity(), DrivingActivity.class);
				intent.putExtra("user", DrivianRestApi.getGsonBuilder().toJson(user));
				getActivity().startActivity(intent);
			}
		});
	}

	private void setStartTripButton(FloatingActionButton startTrip) {
		startTrip.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
	}

	private void setContinueTripButton(FloatingActionButton continueTrip) {
		continueTrip.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.orange)));
	}

	private void onClickSettingsButton() {

		RelativeLayout settings = (RelativeLayout) view.findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SettingsActivity.class);
				// Result code SETTINGS routes the return into the pager rebuild in
				// onActivityResult.
				startActivityForResult(intent, HomeFragment.SETTINGS);
			}
		});

	}

	private void onClickBadgesButton() {
		RelativeLayout badges = (RelativeLayout) view.findViewById(R.id.badges);
		badges.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), BadgesActivity.class);
				startActivityForResult(intent, HomeFragment.BADGES);
			}
		});
	}

	private void onClickShareButton() {
		RelativeLayout share = (RelativeLayout) view.findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFirebaseAnalytics.logEvent("share_rank", null);

				// A new share card is inflated on every tap, replacing the one kept in shareView.
				shareView = LayoutInflater.from(getActivity()).inflate(R.layout.view_share_badge, null, false);
				// The rank string is the index into imageRankList and both rank arrays; e.g. rank
				// "3" selects the fourth image, title and subtitle.
				int position = Integer.parseInt(HomeFragment.this.user.getRank());
				((ImageView) shareView.findViewById(R.id.image)).setImageResource(imageRankList[position]);
				((TextView) shareView.findViewById(R.id.title)).setText(BadgesHelper.getRanksTitlesArray(getContext())[position]);
				((TextView) shareView.findViewById(R.id.description)).setText(BadgesHelper.getRanksSubtitlesArray(getContext())[position]);

				// Without storage permission the share is deferred: the request's result callback
				// shares the stored shareView if granted.
				if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
				} else {
					ShareHelper.shareView(getActivity(), shareView, getString(R.string.share_achievement_text), 503, 629);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION: {
				// An empty grantResults, as when the prompt is cancelled, leads to no share.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ShareHelper.shareView(getActivity(), shareView, getString(R.string.share_achievement_text), 503, 629);
				}
				break;
			}
		}
	}

	/**
	 * The hint layouts are looked up in the activity, not in this fragment's view; tapping either
	 * one dismisses both through saveFirstTime.
	 */
	private void firstTime() {
		if (firstTime) {
			RelativeLayout hint = (RelativeLayout) getActivity().findViewById(R.id.hintLayout);
			hint.setVisibility(View.VISIBLE);
			hint.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveFirstTime();
				}
			});

			RelativeLayout hint1 = (RelativeLayout) getActivity().findViewById(R.id.hintLayout1);
			hint1.setVisibility(View.VISIBLE);
			hint1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveFirstTime();
				}
			});
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void saveFirstTime() {
		// The guard makes taps after the first do nothing.
		if (firstTime) {
			SharedPreferences currentFirstTime = getContext().getSharedPreferences("firstTimeHome", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = currentFirstTime.edit();
			// clear() removes any other keys in this preferences file before the flag is written.
			editor.clear();
			editor.putBoolean("firstTimeHome", false);
			editor.commit();

			RelativeLayout hint = (RelativeLayout) getActivity().findViewById(R.id.hintLayout);
			hint.setVisibility(View.GONE);

			RelativeLayout hint1 = (RelativeLayout) getActivity().findViewById(R.id.hintLayout1);
			hint1.setVisibility(View.GONE);

			firstTime = false;
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void getInteractionInterstitialOnCreate() {
		// Stores the decremented count; with nothing stored yet the default 0 becomes -1.
		SharedPreferences interactionCount = getContext().getSharedPreferences("interstitialInteraction", Context.MODE_PRIVATE);
		int actualInteractionCount = interactionCount.getInt("interactionCount", 0);
		actualInteractionCount--;
		SharedPreferences.Editor editor = interactionCount.edit();
		editor.clear();
		editor.putInt("interactionCount", actualInteractionCount);
		editor.commit();
	}

	@SuppressLint("SetTextI18n")
	private void showBadgeNumberBadges() {
		// Prefers the stored user, which carries the merged badges; otherwise the in-memory user
		// is counted.
		User storedUser = UserHelper.getUser(getContext());
		if (storedUser != null) {
			user = storedUser;
		}
		int unseenBadges = 0;
		for (User.Badges badge : user.getBadges()) {
			if (!badge.wasSeen()) {
				unseenBadges++;
			}
		}

		TextView badgesBadge = (TextView) homeView.findViewById(R.id.tab_badge);

		// A positive count is shown on the badge tab; zero hides it.
		if (unseenBadges > 0) {
			badgesBadge.setText(Integer.toString(unseenBadges));
			badgesBadge.setVisibility(View.VISIBLE);
		} else if (unseenBadges == 0) {
			badgesBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads and appends to the outer mFragmentList, so replacing that list and creating a new
	 * adapter rebuilds the pages; titles are empty because the circle indicator shows the
	 * position.
	 */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment) {
			mFragmentList.add(fragment);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the stored user after SettingsActivity or BadgesActivity may have changed it,
		// then re-renders.
		user = UserHelper.getUser(getActivity());
		setupView();

		// Looked up again because onStop sets the field to null.
		viewPager = (ViewPager) view.findViewById(R.id.pager);

		if (requestCode == SETTINGS) {
			int currentItem = viewPager.getCurrentItem();

			// Only when the third page is showing is the pager rebuilt with a new list and fresh
			// arguments, then returned to that page and rebound to the indicator.
			if (currentItem == 2) {
				mFragmentList = new ArrayList<>();
				setupViewPager(viewPager);

				viewPager.setCurrentItem(2);

				CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
				indicator.setViewPager(viewPager);
			}
		}
	}

	/**
	 * Runs on the main thread and updates views directly; each action comes from the filter built
	 * in onAttach.
	 */
	private class HomeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.sentilant.autobud.TRIP_STOPPED":
					// TRIP_STOPPED re-renders only once the view exists, since setupView reads
					// widgets from it.
					if (user != null && view != null) {
						setupView();
					}
					break;
				case "com.sentilant.autobud.CHANGED_SETTINGS":
					if (user != null) {
						setupView();
					}
					break;
				case "com.sentilant.autobud.NEW_TRIP":
					// NEW_TRIP renders without checking user; setupView returns early only when
					// the context is gone.
					setupView();
					break;
				case "com.sentilant.autobud.REFRESH_BADGES":
					String userString = intent.getStringExtra("user");
					// Replaces user with the broadcast's copy; showBadgeNumberBadges still prefers
					// the stored user when one exists.
					user = SerializationHelper.getGsonBuilder().fromJson(userString, User.class);
					showBadgeNumberBadges();
					break;
				case "com.sentilant.autobud.REFRESH_RANK":
					String userString2 = intent.getStringExtra("user");
					// Only the rank title is refreshed here, not the rest of the view.
					user = SerializationHelper.getGsonBuilder().fromJson(userString2, User.class);
					((TextView) homeView.findViewById(R.id.userClass)).setText(BadgesHelper.getRanksTitlesArray(context)[Integer.parseInt(user.getRank())]);
					break;
				case "com.sentilant.autobud.CONNECTION":
					// Retries the weekly metrics on reconnection only while none have loaded;
					// getWeekData needs user to be set.
					if (userMetricsResponse == null) {
						getWeekData();
					}
					break;
			}
		}
	}
}
