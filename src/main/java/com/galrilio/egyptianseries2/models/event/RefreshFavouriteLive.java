/*
 * Has no fields, so an instance carries nothing but its type.
 */
package com.galrilio.egyptianseries2.models.event;

public class RefreshFavouriteLive {
    public RefreshFavouriteLive() {
    }
}
