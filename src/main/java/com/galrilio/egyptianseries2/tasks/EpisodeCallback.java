package com.galrilio.egyptianseries2.tasks;

import com.galrilio.egyptianseries2.models.data.EpisodeModel;

/**
 * Result of EpisodeFetchTask. serverStatus is "success" or "error", and serverResult is a user-facing
 * message. On error, episodeModel is a new empty model.
 */
public interface EpisodeCallback {
    void onEpisodeResult(String serverStatus, String serverResult, EpisodeModel episodeModel);
}
