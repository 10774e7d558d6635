/*
 * Holds account details behind read-only getters. There is no declared constructor or setter, and
 * email and api_key have no getter.
 */
package com.galrilio.egyptianseries2.chat.model;

public class MyInfoModel {
    private String id;
    private String name;
    private String created_at;
    private String email;
    private String gender;
    private String password;
    private String api_key;


    /**
     * Returns created_at as a raw string, without parsing it.
     */
    public String getCreatedAt() {
        return created_at;
    }

    public String getGender() {
        return gender;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getPassword() {
        return password;
    }
}
