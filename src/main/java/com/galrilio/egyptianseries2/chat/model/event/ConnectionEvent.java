/*
 * Carries an event name and an optional value; the one-argument constructor leaves the value null,
 * so readers must handle a missing value.
 */
package com.galrilio.egyptianseries2.chat.model.event;

public class ConnectionEvent {
    private String event;
    private String value;

    public ConnectionEvent(String event) {
        this.event = event;
    }

    public ConnectionEvent(String event, String value) {
        this.event = event;
        this.value = value;
    }

    public String getEvent() {
        return event;
    }

    public String getValue() {
        return value;
    }
}
