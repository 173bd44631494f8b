// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.base.component;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

/**
 * Collects a Configuration's settings; a subclass builds it from the mBuilder* fields.
 */
public abstract class BaseConfigurationBuilder<T extends Configuration> {
    protected Locale mBuilderShopperLocale;
    protected Environment mBuilderEnvironment;
    protected String mBuilderClientKey;

    /**
     * Takes the shopper locale from the context and the test environment.
     */
    public BaseConfigurationBuilder(Context context) {
        this(context.getResources().getConfiguration().locale, Environment.TEST);
    }

    public BaseConfigurationBuilder(Locale shopperLocale, Environment environment) {
        mBuilderShopperLocale = shopperLocale;
        mBuilderEnvironment = environment;
    }

    public BaseConfigurationBuilder<T> setShopperLocale(Locale builderShopperLocale) {
        mBuilderShopperLocale = builderShopperLocale;
        return this;
    }

    public BaseConfigurationBuilder<T> setEnvironment(Environment builderEnvironment) {
        mBuilderEnvironment = builderEnvironment;
        return this;
    }

    public BaseConfigurationBuilder<T> setClientKey(String builderClientKey) {
        mBuilderClientKey = builderClientKey;
        return this;
    }

    public abstract T build();
}
