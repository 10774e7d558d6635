/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.galrilio.egyptianseries2.adapters;

class SeriesPlaceholder
{
}
