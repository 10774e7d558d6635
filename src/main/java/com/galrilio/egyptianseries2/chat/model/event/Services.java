/*
 * Wraps a list of service models, storing the list reference passed to the constructor as is.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import com.galrilio.egyptianseries2.chat.model.ServiceModel;

import java.util.List;

public class Services {
    private List<ServiceModel> modelList;

    public Services(List<ServiceModel> modelList) {
        this.modelList = modelList;
    }
}
