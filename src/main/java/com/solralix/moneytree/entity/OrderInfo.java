/*
 * Order record filled from one JSON object by fillThis and read back through getters. Only status
 * has a setter, so it is the one field that can change after parsing. The class is Serializable
 * with a fixed serialVersionUID, so a serialized copy stays readable as long as the fields keep
 * their names and types.
 */
package com.solralix.moneytree.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One order (user goods) of the order list. Keys as the order list
 * returns them; officialPrice is in cents, orderTime in ms.
 */
public class OrderInfo implements Serializable {

    /**
     * Fixed so that edits to methods do not change the stream id; removing or retyping a field can
     * still break reading older serialized copies.
     */
    private static final long serialVersionUID = -2287745931403651734L;
    private int id;//订单编号 (ugid)
    private String goodIds;//商品id
    private String name;//商品名字
    private String icon;//图片pid
    private int officialPrice;//原价
    private long orderTime;//下单时间
    private int status;//订单状态
    private int virtual;//虚拟商品
    private String propertyResult;//所选规格
    private int expressType;//快递公司
    private String expressNum;//快递单号
    private String receiverMobile;//充值号码
    private boolean baskState;//已晒单
    private int shaiStatus;//晒单状态

    public int getId() {
        return id;
    }

    public String getGoodIds() {
        return goodIds;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getOfficialPrice() {
        return officialPrice;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVirtual() {
        return virtual;
    }

    public String getPropertyResult() {
        return propertyResult;
    }

    public int getExpressType() {
        return expressType;
    }

    public String getExpressNum() {
        return expressNum;
    }

    public String getReceiverMobile() {
        return receiverMobile;
    }

    public boolean isBaskState() {
        return baskState;
    }

    public int getShaiStatus() {
        return shaiStatus;
    }

    /**
     * Unlike most fill methods in this package there is no null check, so a null json throws
     * NullPointerException at the first read. Missing keys give 0, "" or false.
     */
    public void fillThis(JSONObject json) {
        id = json.optInt("id");
        // The JSON key is "goodsId" while the field is goodIds; renaming only one of them leaves
        // goodIds empty.
        goodIds = json.optString("goodsId");
        name = json.optString("name");
        icon = json.optString("icon");
        // optInt truncates a fractional value, so 19.9 is read as 19 cents.
        officialPrice = json.optInt("officialPrice");
        orderTime = json.optLong("orderTime");
        status = json.optInt("status");
        virtual = json.optInt("virtual");
        propertyResult = json.optString("propertyResult");
        expressType = json.optInt("expressType");
        expressNum = json.optString("expressNum");
        receiverMobile = json.optString("receiverMobile");
        // optBoolean gives false for a missing key and also accepts the strings "true" and
        // "false".
        baskState = json.optBoolean("baskState");
        shaiStatus = json.optInt("shaiStatus");
    }
}
