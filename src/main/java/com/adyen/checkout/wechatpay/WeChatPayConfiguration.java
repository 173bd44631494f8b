package com.adyen.checkout.wechatpay;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.adyen.checkout.base.component.BaseConfigurationBuilder;
import com.adyen.checkout.base.component.Configuration;
import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

/**
 * Configuration for WeChat Pay.
 * Use {@link com.adyen.checkout.wechatpay.WeChatPayConfiguration.Builder} to create an instance of the configuration.
 */
public class WeChatPayConfiguration extends Configuration {
    /**
     * {@link android.os.Parcelable.Creator} implementation to deserialize this class from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<WeChatPayConfiguration> CREATOR = new Parcelable.Creator<WeChatPayConfiguration>() {
        // The Android framework finds this Creator through the public static field named CREATOR
        // when it unparcels the configuration.
        @Override
        public WeChatPayConfiguration createFromParcel(Parcel in) {
            return new WeChatPayConfiguration(in);
        }

        @Override
        public WeChatPayConfiguration[] newArray(int size) {
            return new WeChatPayConfiguration[size];
        }
    };

    /**
     * Constructor is defined protected to ensure that the Builder is used. See {@link Builder} class.
     *
     * @param shopperLocale the shopper locale.
     * @param environment the environment to send requests to.
     * @param clientKey the client key.
     */
    protected WeChatPayConfiguration(Locale shopperLocale, Environment environment, String clientKey) {
        super(shopperLocale, environment, clientKey);
    }

    /**
     * Constructor used by {@link #CREATOR}.
     *
     * @param in The {@link Parcel} to read the object's data from.
     */
    protected WeChatPayConfiguration(Parcel in) {
        // Reads only the base fields. This must stay in step with writeToParcel, because the class
        // adds no state of its own.
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the base state is written. Any field added later must be written here and read back
        // in the Parcel constructor in the same order.
        super.writeToParcel(dest, flags);
    }

    /**
     * The builder to create an instance of {@link com.adyen.checkout.wechatpay.WeChatPayConfiguration}.
     */
    public static class Builder extends BaseConfigurationBuilder<WeChatPayConfiguration> {
        /**
         * Constructor which takes the {@link Context}.
         *
         * @param context the Context.
         */
        public Builder(Context context) {
            super(context);
        }

        /**
         * Constructor which uses the {@link Environment}.
         *
         * @param shopperLocale the shopper locale.
         * @param environment the environment to send request to.
         */
        public Builder(Locale shopperLocale, Environment environment) {
            super(shopperLocale, environment);
        }

        @Override
        public Builder setShopperLocale(Locale builderShopperLocale) {
            // Narrows the return type so chained calls keep the subclass Builder type. The cast
            // relies on the base setter returning this builder.
            return (Builder) super.setShopperLocale(builderShopperLocale);
        }

        @Override
        public Builder setEnvironment(Environment builderEnvironment) {
            return (Builder) super.setEnvironment(builderEnvironment);
        }

        @Override
        public Builder setClientKey(String builderClientKey) {
            return (Builder) super.setClientKey(builderClientKey);
        }

        @Override
        public WeChatPayConfiguration build() {
            // Each call creates a new configuration from the values set so far.
            return new WeChatPayConfiguration(mBuilderShopperLocale, mBuilderEnvironment, mBuilderClientKey);
        }
    }
}
