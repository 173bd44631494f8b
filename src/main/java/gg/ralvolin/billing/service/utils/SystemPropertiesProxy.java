/*
 * Reads system properties by reflection, falling back to a default for anything it cannot get.
 */
package gg.ralvolin.billing.service.utils;

import android.content.Context;

/**
 * Reads Android system properties (android.os.SystemProperties is hidden from apps).
 */
public class SystemPropertiesProxy {

    /**
     * @return the value of the property key, or def when it is missing or cannot be read
     */
    public static String get(Context context, String key, String def) {
        try {
            // Loads the class through the context's class loader and invokes its static get,
            // passing def on as that method's own fallback.
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, def);
            // An empty value and any reflection failure both end in def, so callers cannot tell a
            // missing property from an unreadable one.
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}
