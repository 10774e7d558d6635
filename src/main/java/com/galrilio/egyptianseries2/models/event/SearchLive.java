/*
 * Holds a list of autocomplete strings and a list of LiveModel entries.
 */
package com.galrilio.egyptianseries2.models.event;

import com.galrilio.egyptianseries2.models.data.LiveModel;

import java.util.ArrayList;
import java.util.List;

public class SearchLive {

    private List<String> autoCompleteDataArr;
    private ArrayList<LiveModel> channelItemList;

}
