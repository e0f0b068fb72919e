/*
 * Loads the ApplicationResources bundle for a locale that is given directly, taken from a user's
 * settings, or taken from the request's signed-in user. Lookups fall back to the key itself, and
 * can be formatted with MessageFormat in the same locale.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The service desk's texts (ApplicationResources.properties) in a user's language. */
public class SDResourceBundle {

    private final Locale locale;
    private final ResourceBundle bundle;

    public SDResourceBundle(Locale locale) {
        // A null locale becomes the JVM default, so getBundle and MessageFormat always get one.
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.bundle = ResourceBundle.getBundle("ApplicationResources", this.locale);
    }

    /** The texts in the language of the given user. */
    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    /** The texts in the language of the user signed in on the request. */
    public SDResourceBundle(HttpServletRequest request) {
        this(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
    }

    /** The text of the key; the key itself when there is none. */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // Missing texts show as their raw key instead of failing the page.
            return key;
        }
    }

    /** The text of the key with {0}, {1}, ... filled from the parameters. */
    public String getString(String key, Object[] params) {
        // Formatting uses the bundle's locale, so numbers and dates in params follow the user's
        // language. A missing key is formatted as if it were the pattern.
        return new MessageFormat(getString(key), locale).format(params);
    }
}
