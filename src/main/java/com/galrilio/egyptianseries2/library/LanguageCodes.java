/*
 * Holds one shared LanguageCodeMap instance that any class can read by language name.
 */
package com.galrilio.egyptianseries2.library;

import java.util.HashMap;

public class LanguageCodes {
    public static final HashMap<String, String> languageCodes = new LanguageCodeMap();
}
