/*
 * Holds a topic's id, two names and image URL as strings. LiveModel.getTopic creates one from its
 * own topic fields, and getId returns id_topic.
 */
package com.galrilio.egyptianseries2.models.data;

public class TopicModel {
    private String id_topic;
    private String name_topic;
    private String name_local_topic;
    private String img_url_topic;

    public TopicModel(String id_topic, String name_topic, String name_local_topic, String img_url_topic) {
        this.id_topic = id_topic;
        this.name_topic = name_topic;
        this.name_local_topic = name_local_topic;
        this.img_url_topic = img_url_topic;
    }

    public String getId() {
        return id_topic;
    }

}
