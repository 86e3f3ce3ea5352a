package com.alibaba.mobileim.gingko.model.tribe;

/**
 * Stand-in for the OpenIM chat SDK (not served): a tribe (chat group).
 */
public class YWTribe {

    private final long tribeId;

    public YWTribe(long tribeId) {
        this.tribeId = tribeId;
    }

    public long getTribeId() {
        return tribeId;
    }
}
