/*
 * Holds app-wide configuration read through getters: server and file-server base URLs, update
 * links, a force-update flag, banner and interstitial states, social links and the XMPP host.
 */
package com.galrilio.egyptianseries2.models.data;

public class SettingsModel {
    private String xmpp_ip;
    private String home_ban;
    private String live_ban;
    private String app_version;
    private String update_url;
    private String update_url_direct;
    private String all_int;
    private String home_nat;
    private String live_nat;
    private String server_url;
    private String file_server_url;
    private String facebook_url;
    private String insta_url;
    private String developer_facebook_url;
    private String youtube_url;
    /**
     * This is a primitive boolean, so it reads false until a value is set.
     */
    private boolean forceUpdate;
    private String iosAppVersion;
    private String androidAppVersion;
    private boolean showIcons;

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Returns all_int.
     */
    public String getInterstitialState() {
        return all_int;
    }

    /**
     * Returns androidAppVersion, not app_version or iosAppVersion.
     */
    public String getVersion() {
        return androidAppVersion;
    }

    public String getDeveloperUrl() {
        return developer_facebook_url;
    }

    public String getFacebookUrl() {
        return facebook_url;
    }

    public String getFileServerUrl() {
        return file_server_url;
    }

    public String getHomeBannerState() {
        return home_ban;
    }

    public String getInstagramUrl() {
        return insta_url;
    }

    public String getLiveBannerState() {
        return live_ban;
    }

    /**
     * Returns server_url.
     */
    public String getBaseUrl() {
        return server_url;
    }

    public String getUpdateUrl() {
        return update_url;
    }

    public String getUpdateUrlDirect() {
        return update_url_direct;
    }

    /**
     * Returns xmpp_ip.
     */
    public String getXmppHost() {
        return xmpp_ip;
    }

    public String getYoutubeUrl() {
        return youtube_url;
    }
}
