/*
 * Turns a JSON array string into a list of entries with title, url and image. org.json splits the
 * array, and Gson maps each object onto the fields by matching key names.
 */
package com.galrilio.egyptianseries2.models.data;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;

public class AppModel {

    private String title;
    private String url;
    private String image;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public static ArrayList<AppModel> parseList(String jsonStr) {
        ArrayList<AppModel> items = new ArrayList<>();
        try {
            Gson gson = new Gson();
            JSONArray rootArr = new JSONArray(jsonStr);
            for (int i = 0; i < rootArr.length(); i++) {
                // Each element is turned back into text because Gson is called with a string here.
                // A non-object element throws, which ends the loop.
                items.add(gson.fromJson(rootArr.getJSONObject(i).toString(), AppModel.class));
            }

        } catch (Exception e) {

        }
        // Input that is not a JSON array gives an empty list. A failure partway through returns
        // the elements added before it.
        return items;
    }
}
