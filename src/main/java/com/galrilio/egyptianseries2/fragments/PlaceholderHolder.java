/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.galrilio.egyptianseries2.fragments;

class PlaceholderHolder {
}
