/*
 * Wraps the list of user models for a group's members, returning the same list reference passed to
 * the constructor.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import com.galrilio.egyptianseries2.chat.model.UserModel;

import java.util.List;

public class GroupMembers {
    private List<UserModel> modelList;

    public GroupMembers(List<UserModel> modelList) {
        this.modelList = modelList;
    }

    public List<UserModel> getModelList() {
        return modelList;
    }
}
