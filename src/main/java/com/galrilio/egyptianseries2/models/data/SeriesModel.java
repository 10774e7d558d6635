/*
 * Holds a series id, name and image in the fields i, n and p. The three-argument constructor and
 * the getters map between them.
 */
package com.galrilio.egyptianseries2.models.data;

public class SeriesModel {
    private String i;
    private String n;
    private String p;

    public SeriesModel() {

    }

    public SeriesModel(String seriesId, String seriesName, String seriesImage) {
        this.i = seriesId;
        this.n = seriesName;
        this.p = seriesImage;
    }

    public String getSeriesId() {
        return i;
    }

    public String getSeriesName() {
        return n;
    }

    public String getSeriesImage() {
        return p;
    }
}
