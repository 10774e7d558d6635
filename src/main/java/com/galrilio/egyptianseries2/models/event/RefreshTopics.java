/*
 * Holds a single type string, assigned only by the constructor.
 */
package com.galrilio.egyptianseries2.models.event;

public class RefreshTopics {

    private String type;

    public RefreshTopics(String type) {
        this.type = type;
    }

}
