/*
 * Describes a service entry with a title, user and room counts and an image key, all fixed at
 * construction.
 */
package com.galrilio.egyptianseries2.chat.model;

import com.galrilio.egyptianseries2.xmpp.ImageUrls;

public class ServiceModel {
    private String id;
    private String title;
    /**
     * Counts are plain ints taken from the caller, and nothing here checks their range.
     */
    private int users;
    private int rooms;
    private String image;

    public ServiceModel(String id, String title, int users, int rooms, String image) {
        this.id = id;
        this.title = title;
        this.users = users;
        this.rooms = rooms;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {

        // For image "s1" this gives servicesImageUrl followed by "s1.jpg".
        return ImageUrls.servicesImageUrl + image + ".jpg";
    }

    public int getRooms() {
        return rooms;
    }

    public String getTitle() {
        return title;
    }

    public int getUsers() {
        return users;
    }
}
