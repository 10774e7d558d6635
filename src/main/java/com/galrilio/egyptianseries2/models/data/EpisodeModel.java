/*
 * Holds six string values, of which only episodes is exposed, through getEpisodes.
 */
package com.galrilio.egyptianseries2.models.data;

public class EpisodeModel {

    private String seasons;
    private String type;
    private String episodes;
    private String year;
    private String story;
    private String actors;

    public String getEpisodes() {
        return episodes;
    }
}
