package com.alibaba.mobileim.channel.event;

/**
 * Stand-in for the OpenIM chat SDK (not served): the result of a chat call.
 */
public interface IWxCallback {

    void onSuccess(Object... result);

    void onError(int code, String info);

    void onProgress(int progress);
}
