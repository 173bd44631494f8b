/*
 * The field order matches the key order the game receives, which balancePaysAndAnswersTheGame
 * asserts; keep it when editing.
 */
package gg.ralvolin.billing.service.bean;

/**
 * One purchase as the backend sends it; GetBuyIntentTypeAdapter writes it for the game.
 */
public class INAPP_PURCHASE_DATA {
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    String purchaseToken;
    String developerPayload;
    int purchaseState;
}
