/*
 * Holds id, name, img, eps_name and eps_youtube as strings. The no-argument constructor leaves
 * every field null.
 */
package com.galrilio.egyptianseries2.models.data;

public class HistoryModel {
    private String id;
    private String name;
    private String img;
    private String eps_name;
    private String eps_youtube;

    public HistoryModel() {

    }

    /**
     * The order is id, name, img, eps_name, eps_youtube. All are strings, so a swap still
     * compiles.
     */
    public HistoryModel(String id, String name, String img, String eps_name, String eps_youtube) {
        this.id = id;
        this.name = name;
        this.img = img;
        this.eps_name = eps_name;
        this.eps_youtube = eps_youtube;
    }

    public String getEpsName() {
        return eps_name;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }
}
