package gg.ralvolin.vending.billing;

import android.os.Bundle;

/**
 * The in-app billing interface that a game binds to (BillingService implements it).
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String appid, String variant, String refreshToken, String token, String loginToken, int tokenRefreshTime, String channelName, String type, String countryRegionCity);

    String getRefreshToken();

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
