/*
 * Tracks whether the remove-ads in-app product is owned. It combines a local SharedPreferences
 * flag with queries to the in-app billing service (API version 3) and a server-side user update.
 * After a successful purchase result, the flag is set locally and the user record is marked as
 * purchased, both locally and through the users API. Product details and ownership come straight
 * from the billing service on each call.
 */
package com.melvolor.autobud.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.models.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class RemoveAdsHelper {

    @SuppressLint("CommitPrefEdits")
    public static void setPurchaseItemSharedPreferences(Context context, boolean value) {
        // clear() removes every other key in the adsRemoved file, so the file holds only the
        // removed flag. commit() writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("adsRemoved", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putBoolean("removed", value);
        editor.commit();
    }

    public static Boolean isPurchaseItemSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("adsRemoved", Context.MODE_PRIVATE);
        // Returns false when the flag was never written.
        return pref.getBoolean("removed", false);
    }

    public static JSONObject getProductToPurchase(Context context, IInAppBillingService mService){

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("autobud_android_remove_ads");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // Queries details for the single listed in-app SKU; RESPONSE_CODE 0 means success.
            Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                // Each entry is a JSON string, and the first one whose productId matches is
                // returned. A RemoteException, malformed JSON, a non-zero response or no match all
                // lead to null.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    if(object.getString("productId").equals("autobud_android_remove_ads")){
                        return object;
                    }
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 1 when the remove-ads SKU is among the owned items, 3 when the service reports
     * response code 3, and 0 in every other case, including any exception.
     */
    public static int isProductBought(Context context, IInAppBillingService mService){
        try {

            Bundle ownedItems = null;
            try {
                ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


            // If the service call failed, response stays 0. Reading lists from the null bundle
            // then ends in the outer catch, which returns 0.
            int response = 0;
            if(ownedItems!=null) {
                response = ownedItems.getInt("RESPONSE_CODE");
            }
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // The purchase-data and SKU lists are read in parallel: index i of one is taken to
                // belong to index i of the other.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    if(sku.equals("autobud_android_remove_ads")){
                        return 1;
                    }
                }
            }else if(response == 3){
                return 3;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    public static int onResultBuy(Context context, int requestCode, int resultCode, Intent data){
        // Only request code 0 is handled. The result is RESULT_OK (-1) after a successful
        // purchase, 0 when the billing response is 1 or 2, and -2 for anything else, including
        // other request codes.
        if (requestCode == 0) {

            // data is read before resultCode is checked, so it must be non-null whenever
            // requestCode is 0.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            if (resultCode == Activity.RESULT_OK) {

                setPurchaseItemSharedPreferences(context, true);
                // The local flag is set before the server call, so the purchase is remembered even
                // if the network update fails.
                savePurchaseServer(context);
                return Activity.RESULT_OK;
            }else if (responseCode == 1 || responseCode == 2 ) {
                return 0;

            }
        }
        return -2;
    }

    private static void savePurchaseServer(final Context context) {
        // The stored user is updated and saved locally before the request is sent. All three
        // callbacks are empty, so the outcome of the request is not acted on.
        User user = UserHelper.getUser(context);
        user.setPurchasedAndroidApp(true);
        UserHelper.saveUserOnSharedPreferences(context, user);
        UsersApi.getInstance(context).updateUserPurchase(context, user, new ResponseHandler<String>() {
            @Override
            public void handleInSuccess(Response<String> response) {

            }

            @Override
            public void handleSuccess(Response<String> response) {

            }

            @Override
            public void handleFailure() {

            }
        });
    }


}
