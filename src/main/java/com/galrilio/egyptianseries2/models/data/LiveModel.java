/*
 * Holds one live entry and the topic it belongs to, flattened into string fields. fromJson and
 * toJson wrap a new Gson instance per call, and getTopic rebuilds a TopicModel from the four topic
 * fields.
 */
package com.galrilio.egyptianseries2.models.data;

import com.google.gson.Gson;

public class LiveModel {
    private String type;
    private String id_live;
    private String name;
    private String url;
    private String agent;
    private String img_url;
    private String id_topic;
    private String name_topic;
    private String name_local_topic;
    private String img_url_topic;


    public LiveModel() {
    }

    /**
     * Ten string parameters in the order type, id_live, name, url, agent, img_url, then the four
     * topic values.
     */
    public LiveModel(String type, String id_live, String name, String url, String agent, String img_url, String id_topic,
                     String name_topic, String name_local_topic, String img_url_topic) {
        this.type = type;
        this.id_live = id_live;
        this.name = name;
        this.url = url;
        this.agent = agent;
        this.img_url = img_url;
        this.id_topic = id_topic;
        this.name_topic = name_topic;
        this.name_local_topic = name_local_topic;
        this.img_url_topic = img_url_topic;
    }

    public static LiveModel fromJson(String str) {
        return new Gson().fromJson(str, LiveModel.class);
    }

    /**
     * Output keys are the field names, such as id_live and img_url_topic. fromJson expects the
     * same keys back.
     */
    public static String toJson(LiveModel model) {
        return new Gson().toJson(model);
    }

    public String getAgent() {
        return agent;
    }

    public String getIdLive() {
        return id_live;
    }

    public String getImgUrl() {
        return img_url;
    }

    public String getName() {
        return name;
    }

    /**
     * A new TopicModel is built on every call, so two calls never return the same object.
     */
    public TopicModel getTopic() {
        return new TopicModel(id_topic, name_topic, name_local_topic, img_url_topic);
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
