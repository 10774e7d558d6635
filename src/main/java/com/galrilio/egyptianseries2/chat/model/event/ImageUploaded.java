/*
 * Holds a type string and a result string, both set only in the constructor.
 */
package com.galrilio.egyptianseries2.chat.model.event;

public class ImageUploaded {

    private String type;
    private String result;

    public ImageUploaded(String type, String result) {
        this.type = type;
        this.result = result;
    }
}
