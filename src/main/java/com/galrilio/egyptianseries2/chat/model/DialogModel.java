package com.galrilio.egyptianseries2.chat.model;

import c.f.a.a.a.a_2;

import com.galrilio.egyptianseries2.xmpp.ImageUrls;

import java.util.ArrayList;

public class DialogModel implements a_2<MessageModel> {
    private MessageModel lastMessageModel;
    private String isMuted;
    private String id;
    private String dialogName;
    private ArrayList<UserModel> userModels;
    private int unreadCount;
    private boolean isOnline;

    public DialogModel(String id, String dialogName, ArrayList<UserModel> userModels,
                       MessageModel lastMessageModel, int unreadCount, boolean isOnline, String isMuted) {
        this.id = id;
        this.dialogName = dialogName;
        this.userModels = userModels;
        this.lastMessageModel = lastMessageModel;
        this.unreadCount = unreadCount;
        this.isOnline = isOnline;
        this.isMuted = isMuted;
    }

    @Override
    public String a() {
        return dialogName;
    }

    public void setMuted(String muted) {
        isMuted = muted;
    }


    public void setOnline(boolean online) {
        isOnline = online;
    }

    @Override
    public ArrayList<UserModel> b() {
        return userModels;
    }

    @Override
    public int c() {
        return unreadCount;
    }


    @Override
    public String d() {
        return ImageUrls.profileImageUrl + getId() + ".jpg";
    }

    @Override
    public MessageModel e() {
        return lastMessageModel;
    }

    public String getMuted() {

        return isMuted;
    }

    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public String getId() {
        return id;
    }


}
