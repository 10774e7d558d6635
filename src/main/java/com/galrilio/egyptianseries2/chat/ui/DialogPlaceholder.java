/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.galrilio.egyptianseries2.chat.ui;

class DialogPlaceholder {
}
