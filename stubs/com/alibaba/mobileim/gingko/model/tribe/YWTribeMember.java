package com.alibaba.mobileim.gingko.model.tribe;

/**
 * Stand-in for the OpenIM chat SDK (not served): a member of a tribe. Two members are equal when
 * user id and app key are.
 */
public class YWTribeMember {

    private final String userId;
    private final String appKey;

    public YWTribeMember(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof YWTribeMember)) {
            return false;
        }
        YWTribeMember other = (YWTribeMember) o;
        return userId.equals(other.userId) && appKey.equals(other.appKey);
    }

    @Override
    public int hashCode() {
        return userId.hashCode() * 31 + appKey.hashCode();
    }
}
