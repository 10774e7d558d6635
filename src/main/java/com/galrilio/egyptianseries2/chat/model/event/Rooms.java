/*
 * Wraps a list of room models, kept as the same list reference the constructor received.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import com.galrilio.egyptianseries2.chat.model.RoomModel;

import java.util.List;

public class Rooms {
    private List<RoomModel> modelList;

    public Rooms(List<RoomModel> modelList) {
        this.modelList = modelList;
    }
}
