/*
 * A serializable address bean filled from a JSON object by fillThis. Several JSON keys differ from
 * the field names: mobile fills telNum, province fills provice, location fills addressDetail, and
 * type fills isDefalut. Only isDefalut can be changed after filling.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A delivery address of the user, as the address list returns it
 * (keys id, name, mobile, province, city, county, location, type; type 1 = default).
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 5319270612744856329L;
    private int id;
    private String name;//收货人
    private String telNum;//手机号
    private String provice;//省
    private String city;//市
    private String county;//区县
    private String addressDetail;//详细地址
    private int isDefalut;//1 默认地址

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTelNum() {
        return telNum;
    }

    public String getProvice() {
        return provice;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public int getIsDefalut() {
        return isDefalut;
    }

    /**
     * Lets a caller change the default flag on this copy, e.g. after picking a new default.
     */
    public void setIsDefalut(int isDefalut) {
        this.isDefalut = isDefalut;
    }

    /**
     * optInt and optString leave 0 or "" for missing keys, so a partial object still fills without
     * throwing.
     */
    public void fillThis(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        telNum = json.optString("mobile");
        provice = json.optString("province");
        city = json.optString("city");
        county = json.optString("county");
        addressDetail = json.optString("location");
        // The "type" key holds the default flag, so 1 marks the default address.
        isDefalut = json.optInt("type");
    }
}
