package com.sytera.cullstack.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** User-visible text from the {@code messages} bundle, with {@link MessageFormat} arguments. */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    private Messages() {}

    /** The text for {@code key} with its {0}, {1}… filled in; the key itself when it is missing. */
    public static String t(String key, Object... args) {
        String text;
        try {
            text = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
