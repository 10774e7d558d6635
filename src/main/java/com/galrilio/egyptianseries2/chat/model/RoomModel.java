/*
 * Describes a chat room with occupancy counts, a password flag and an image key, and converts it
 * to and from JSON with a default Gson. All fields are set once by the constructor and only read
 * afterwards. The image URL is derived from the key on each call.
 */
package com.galrilio.egyptianseries2.chat.model;

import com.google.gson.Gson;

import com.galrilio.egyptianseries2.xmpp.ImageUrls;

public class RoomModel {
    private String id;
    private String name;

    private String description;
    private String topic;
    private int maxOccupants;
    private int numOccupants;

    private boolean isPasswordProtected;

    private String image;


    public RoomModel(String id, String name, String description, String topic, int maxOccupants, int numOccupants, boolean isPasswordProtected, String image) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.topic = topic;
        this.maxOccupants = maxOccupants;
        this.numOccupants = numOccupants;
        this.isPasswordProtected = isPasswordProtected;
        this.image = image;
    }


    /**
     * Gson uses field names as JSON keys, so renaming a field breaks previously saved JSON.
     */
    public static RoomModel fromJson(String jsonStr) {
        return new Gson().fromJson(jsonStr, RoomModel.class);
    }

    public static String toJson(RoomModel roomModel) {
        return new Gson().toJson(roomModel);
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        // For image "r7" this gives roomImageUrl followed by "r7.jpg"; a null image gives
        // "null.jpg".
        return ImageUrls.roomImageUrl + image + ".jpg";
    }

    public int getMaxOccupants() {
        return maxOccupants;
    }

    public String getName() {
        return name;
    }

    public int getNumOccupants() {
        return numOccupants;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }
}
