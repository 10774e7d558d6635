/*
 * Holds one episode entry: the series name and id, the episode name, a YouTube URL and an image
 * URL. All are set once through the constructor and read through getters.
 */
package com.galrilio.egyptianseries2.models.data;

public class EpisodeDateModel {

    private String series_name;
    private String series_id;
    private String episodename;
    private String youtube_url;
    private String image_url;

    /**
     * All five parameters are strings, so a swapped pair still compiles. The order is series_name,
     * series_id, episodename, youtube_url, image_url.
     */
    public EpisodeDateModel(String series_name, String series_id, String episodename, String youtube_url, String image_url) {
        this.series_name = series_name;
        this.series_id = series_id;
        this.episodename = episodename;
        this.youtube_url = youtube_url;
        this.image_url = image_url;
    }

    public String getEpisodeName() {
        return episodename;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getSeriesId() {
        return series_id;
    }

    public String getSeriesName() {
        return series_name;
    }

    public String getYoutubeUrl() {
        return youtube_url;
    }
}
