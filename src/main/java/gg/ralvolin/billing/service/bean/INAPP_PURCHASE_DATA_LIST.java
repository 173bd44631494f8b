/*
 * The field order matches the key order that purchasesListTheOwnedItemsInTheGamesKeyOrder asserts
 * for each owned item.
 */
package gg.ralvolin.billing.service.bean;

/**
 * One owned item as the backend sends it; GetPurchasesTypeAdapter writes it for the game.
 */
public class INAPP_PURCHASE_DATA_LIST {
    String productId;
    long purchaseTime;
    String developerPayload;
    String purchaseToken;
}
