/*
 * Returns a context whose resources resolve in the given locale, copying the current configuration
 * so its other settings are kept and the passed context is left as it was.
 */
package com.syrono.gfacalc.locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 生成使用指定语言的Context，供attachBaseContext使用
 */
public class ConfigurationWrapper {
    private ConfigurationWrapper(){}

    public static Context wrapLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
