/*
 * Carries a type string and a topic string, set only in the constructor and read through getters.
 */
package com.galrilio.egyptianseries2.models.event;

public class RefreshChannels {

    private String type;
    private String topic;

    public RefreshChannels(String type, String topic) {
        this.type = type;
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public String getType() {
        return type;
    }
}
