/*
 * Maps language display names to two-letter codes, filled once in the constructor.
 */
package com.galrilio.egyptianseries2.library;

import java.util.HashMap;

final class LanguageCodeMap extends HashMap<String, String> {

    LanguageCodeMap() {
        put("English", "en");
        put("عربي", "ar");
        put("français","fr");
    }
}
