/*
 * Builds an instance from a JSON object string with Gson, which fills title, url, image, parent
 * and id from keys of the same name. Only title and url are read back.
 */
package com.galrilio.egyptianseries2.models.data;

import com.google.gson.Gson;

public class ShowModel {

    private String title;
    private String url;
    private String image;
    private String parent;
    private String id;

    public static ShowModel fromJson(String jsonStr) {
        return new Gson().fromJson(jsonStr, ShowModel.class);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }


}
