/*
 * Static state shared by the whole process. Nothing here resets it between uses, which is why
 * BillingTestBase sets the flags back before each test.
 */
package gg.ralvolin.billing.service;

import android.app.Application;

import okhttp3.OkHttpClient;

/**
 * The app's Application class. Holds the HTTP client and the backend settings that every part
 * reads; BillingService.onBind sets baseUrl, preview and the BlueStacks flags.
 */
public class ApplicationSDK extends Application {
    public static OkHttpClient client = new OkHttpClient();
    public static String baseUrl;
    public static boolean preview = false;
    public static boolean isBS5 = false;
    // Cleared only for BlueStacks 4; when not on BlueStacks it means "cloud".
    public static boolean isCloudOrBS5 = true;
}
