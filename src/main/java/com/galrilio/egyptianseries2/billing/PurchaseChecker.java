/*
 * Reports whether the app has a stored purchase in state 1. It reads a JSON array of purchases
 * saved in private shared preferences and turns each entry into a billing Purchase with Gson. Any
 * exception while reading or parsing makes the result false.
 */
package com.galrilio.egyptianseries2.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;

public class PurchaseChecker {
    public static boolean isPurchased(Context context) {

        try {

            SharedPreferences sharedPref = context.getSharedPreferences("BillingSharedPreference", Context.MODE_PRIVATE);
            String stringPurchases = sharedPref.getString("KEY_PURCHASES", "");
            Gson gson = new Gson();
            JSONArray jsonArray = new JSONArray(stringPurchases);
            // true as soon as a stored purchase reports state 1
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is turned back into a string so that Gson can map it onto Purchase.
                Purchase purchase = gson.fromJson(jsonArray.getJSONObject(i).toString(), Purchase.class);
                if ( purchase.getPurchaseState()== 1) {
                    return true;
                }
            }

        } catch (Exception e) {

        }
        return false;

    }
}
