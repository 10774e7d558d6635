package com.galrilio.egyptianseries2.billing;

import android.content.Context;
import android.content.SharedPreferences;

import c.d.c.q;

import com.android.billingclient.api.c_2;

import org.json.JSONArray;

public class PurchaseChecker {
    public static boolean isPurchased(Context context) {

        try {

            SharedPreferences sharedPref = context.getSharedPreferences("BillingSharedPreference", Context.MODE_PRIVATE);
            String stringPurchases = sharedPref.getString("KEY_PURCHASES", "");
            q gson = new q();
            JSONArray jsonArray = new JSONArray(stringPurchases);
            // true as soon as a stored purchase reports state 1
            for (int i = 0; i < jsonArray.length(); i++) {
                c_2 purchase = gson.a(jsonArray.getJSONObject(i).toString(), c_2.class);
                if ( purchase.b()== 1) {
                    return true;
                }
            }

        } catch (Exception e) {

        }
        return false;

    }
}
