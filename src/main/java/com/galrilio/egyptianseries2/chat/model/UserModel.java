package com.galrilio.egyptianseries2.chat.model;

import c.d.c.q;
import c.f.a.a.a.c_2;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ImageUrls;

public class UserModel implements c_2 {

    private String id;
    private String name;
    private String gender;

    public UserModel(String id) {

        this.id = id;
    }

    public UserModel(String id, String name) {
        this.id = id;
        this.name = name;
        this.gender = "u";
    }

    public UserModel(String id, String name, String gender) {
        this.id = id;
        this.name = name;
        this.gender = gender;
    }


    public static UserModel fromJson(String jsonStr) {
        return new q().a(jsonStr, UserModel.class);
    }

    public static String toJson(UserModel u) {
        return new q().a(u);
    }

    @Override
    public String a() {
        return ImageUrls.profileImageUrl + getId() + ".jpg";
    }

    public int getDefaultAvatarRes() {
        int ico = AppUtils.isEmpty(gender) ? R.drawable.ic_account_default :
                (gender.equals("m") ? R.drawable.ic_account_default : R.drawable.ic_account_default);
        return ico;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return id + "@domainname";
    }

    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }
}
