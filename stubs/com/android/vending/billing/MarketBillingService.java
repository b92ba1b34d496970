/*
 * Stand-in for the Market's in-app billing service (version 1). It is not the Market: the real
 * service lives in another app and is not rebuilt here. This one answers the plug-in's requests
 * through MarketBillingServiceStub, so that the tests and the example run the plug-in's own
 * billing code. Purchases are unpaid unless a test calls setPaid. It holds no key: what it sends
 * is unsigned, and the plug-in's signature check refuses it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingService extends MarketBillingServiceStub {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Bundle> requests = new ArrayList<>();
    /** Product id of each paid purchase, by its notification id. */
    private final Map<String, String> paidPurchases = new LinkedHashMap<>();
    private boolean paid;
    private long lastRequestId;

    public MarketBillingService(Context context) {
        this.context = context;
    }

    /** Only a test's own call makes purchases paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The request bundles received, in order. */
    public List<Bundle> getRequests() {
        return requests;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        // Every request gets code 0 in this stub, unlike the Market, which can answer other codes
        // such as billing unavailable.
        response.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        }
        long requestId = ++lastRequestId;
        response.putLong("REQUEST_ID", requestId);
        int responseCode = 0;
        List<Intent> broadcasts = new ArrayList<>();
        if ("REQUEST_PURCHASE".equals(method)) {
            String itemId = request.getString("ITEM_ID");
            Intent checkout = new Intent("com.android.vending.billing.CHECKOUT")
                    .setPackage("com.android.vending").putExtra("ITEM_ID", itemId);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context,
                    (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
            if (paid) {
                String notificationId = "notification-" + requestId;
                paidPurchases.put(notificationId, itemId);
                broadcasts.add(broadcast("IN_APP_NOTIFY").putExtra("notification_id", notificationId));
            } else {
                responseCode = 1;
            }
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            broadcasts.add(purchaseStateChanged(request.getLong("NONCE"),
                    Arrays.asList(request.getStringArray("NOTIFY_IDS"))));
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            broadcasts.add(purchaseStateChanged(request.getLong("NONCE"), paidPurchases.keySet()));
        }
        broadcasts.add(0, broadcast("RESPONSE_CODE").putExtra("request_id", requestId)
                .putExtra("response_code", responseCode));
        handler.post(() -> {
            for (Intent intent : broadcasts) {
                context.sendBroadcast(intent);
            }
        });
        return response;
    }

    private Intent broadcast(String action) {
        return new Intent("com.android.vending.billing." + action).setPackage(context.getPackageName());
    }

    private Intent purchaseStateChanged(long nonce, Collection<String> notificationIds) {
        try {
            JSONArray orders = new JSONArray();
            for (String notificationId : notificationIds) {
                String productId = paidPurchases.get(notificationId);
                if (productId != null) {
                    orders.put(new JSONObject().put("notificationId", notificationId)
                            .put("orderId", "order-" + notificationId)
                            .put("packageName", context.getPackageName())
                            .put("productId", productId)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0));
                }
            }
            String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            return broadcast("PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
                    .putExtra("inapp_signature", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
