// Stand-in for the store's in-app billing service (the store app is not rebuilt). It lists the game's
// six products as the store's console holds them and owns nothing, so it answers unpaid: only a
// test's own call to purchase() makes it report a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends Service {
    /** id, title, description, price */
    static final String[][] PRODUCTS = {
        {"spurgafree_remove_ads", "Remove ads", "No more ads between levels", "$1.99"},
        {"spurgafree_coin_doubler", "Coin doubler", "Twice the coins for every level", "$2.99"},
        {"spurgafree_coins_small", "Small coin pack", "500 coins", "$0.99"},
        {"spurgafree_coins_medium", "Medium coin pack", "1500 coins", "$1.99"},
        {"spurgafree_coins_large", "Large coin pack", "5000 coins", "$4.99"},
        {"spurgafree_coins_large_discount", "Large coin pack on sale", "5000 coins for less", "$2.99"},
    };

    /** Owned purchases by token: their JSON and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /**
     * The purchase screen's answer when the user buys sku: the store then owns the purchase. The
     * stand-in holds no store key, so the caller gives the signature it reports.
     */
    public Intent purchase(String sku, String signature) {
        String token = "token-" + (owned.size() + 1) + "-" + sku;
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("packageName", getPackageName());
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", token);
        String data = new JSONObject(json).toString();
        owned.put(token, new String[] {data, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 3 for any type but inapp; the store's service also supports subs on version
            // 3.
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                for (String[] p : PRODUCTS) {
                    if (p[0].equals(sku)) {
                        Map<String, Object> json = new HashMap<String, Object>();
                        json.put("productId", p[0]);
                        json.put("type", type);
                        json.put("title", p[1]);
                        json.put("description", p[2]);
                        json.put("price", p[3]);
                        details.add(new JSONObject(json).toString());
                    }
                }
            }
            Bundle b = answer(0);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        // Answers 0 for any SKU, even one already owned, where the store's service answers 7.
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = answer(0);
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen, 0));
            return b;
        }

        // Ignores type and continuation token and omits INAPP_PURCHASE_ITEM_LIST, which the
        // store's service also returns.
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
            for (String[] p : owned.values()) {
                data.add(p[0]);
                signatures.add(p[1]);
            }
            Bundle b = answer(0);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    private static Bundle answer(int responseCode) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        return b;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
