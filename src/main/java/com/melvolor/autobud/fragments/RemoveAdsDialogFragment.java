/*
 * Builds a no-title dialog, sized to a fraction of the screen, that shows the ad-removal product's
 * price and starts a Google Play in-app purchase when its button is tapped. The caller uses the
 * "activity" argument to choose whether the billing service comes from MainActivity or
 * SettingsActivity. If the argument is anything else, or that service is null, the layout comes
 * back unwired. RemoveAdsHelper supplies the product JSON and a purchase-state code: 0 starts the
 * buy flow, 3 sends the PLAYSTORE broadcast, and any other code sends ALREADY_BOUGHT. With no
 * product, a PLAYSTORE or FAILURE broadcast informs the host activity instead.
 */
package com.melvolor.autobud.fragments;

import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.activities.MainActivity;
import com.melvolor.autobud.activities.SettingsActivity;
import com.melvolor.autobud.helpers.RemoveAdsHelper;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class RemoveAdsDialogFragment extends DialogFragment {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code for startIntentSenderForResult. The sender is started on the activity, not on
     * this fragment, so the purchase result arrives in the host activity's onActivityResult.
     */
    private final int BUY = 0;

    /**
     * Billing binding borrowed from a host activity's static getter; it is assigned only for the
     * "main" or "settings" argument.
     */
    private IInAppBillingService service;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-ExtraLight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The caller must set arguments; with no bundle, getString is called on null and throws.
        final String activity = getArguments().getString("activity");

        View view = inflater.inflate(R.layout.remove_ads_layout, container,
                false);

        // requestWindowFeature works only before the dialog's content is set, and a DialogFragment
        // sets it after onCreateView returns, so this call belongs here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mLayout = (LinearLayout) view.findViewById(R.id.layoutRemoveAds);

        TextView title = (TextView) view.findViewById(R.id.removeAdsButtonTitle);

        // Removes the "%s" placeholder so the raw format marker isn't shown to the user.
        String titletxt = title.getText().toString().replace("%s", "");

        title.setText(titletxt);

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // Sizes the root layout to 74.3% of screen height and 80.7% of screen width. On a
        // 1080x1920 screen, 1920*0.743=1426.56 and 1080*0.807=871.56, and intValue truncates these
        // to 1426 and 871 px.
        Double h = (displayMetrics.heightPixels * 0.743);
        Double w = (displayMetrics.widthPixels * 0.807);
        mLayout.getLayoutParams().height = h.intValue();
        mLayout.getLayoutParams().width = w.intValue();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());


        // A null or unrecognised value leaves service unassigned, so the price and button below
        // are never set up.
        if(activity != null && activity.equals("main")){
            service = MainActivity.getService();
        }else if(activity != null && activity.equals("settings")){
            service = SettingsActivity.getService();
        }


        if(service != null) {

                // The product JSON must contain "price" and "productId". If a key is missing, a
                // JSONException is caught below and the rest of the setup is skipped.
                final JSONObject product = RemoveAdsHelper.getProductToPurchase(getActivity(), service);

                try {
                    if(product != null) {

                        String price = product.getString("price");

                        TextView txt = (TextView) view.findViewById(R.id.price);
                        txt.setText(price);

                        LinearLayout button = (LinearLayout) view.findViewById(R.id.removeAdsButton);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                mFirebaseAnalytics.logEvent("remove_ads_popup_button", null);
                                try {
                                    String productId = product.getString("productId");

                                    if(RemoveAdsHelper.isProductBought(getActivity(), service) == 0) {
                                        Bundle buyIntentBundle = null;
                                        try {
                                            // Version 3 of the billing API with item type "inapp";
                                            // the last argument is passed to Play as the developer
                                            // payload. A RemoteException leaves the bundle null,
                                            // and the tap then does nothing more.
                                            buyIntentBundle = service.getBuyIntent(3, getActivity().getPackageName(), productId, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        if (buyIntentBundle != null) {
                                            // If the bundle has no BUY_INTENT, nothing is launched
                                            // and the dialog stays open.
                                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                            if (pendingIntent != null) {
                                                try {
                                                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), BUY, new Intent(), 0, 0, 0);
                                                } catch (IntentSender.SendIntentException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }else if(RemoveAdsHelper.isProductBought(getActivity(), service) == 3){
                                        // State 3: hands off to the host through the PLAYSTORE
                                        // broadcast and closes the dialog.
                                        Intent send = new Intent("com.sentilant.autobud.PLAYSTORE");
                                        getActivity().sendBroadcast(send);
                                        dismiss();
                                    }
                                    else{
                                        // Any state other than 0 or 3 is reported as
                                        // ALREADY_BOUGHT, and the dialog closes.
                                        Intent send = new Intent("com.sentilant.autobud.ALREADY_BOUGHT");
                                        getActivity().sendBroadcast(send);
                                        dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        // With no product the dialog is not dismissed; the broadcast alone signals
                        // the host, PLAYSTORE for state 3 and FAILURE otherwise.
                        if(RemoveAdsHelper.isProductBought(getActivity(), service) == 3){
                            Intent send = new Intent("com.sentilant.autobud.PLAYSTORE");
                            getActivity().sendBroadcast(send);
                        }
                        else{
                            Intent send = new Intent("com.sentilant.autobud.FAILURE");
                            getActivity().sendBroadcast(send);
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
