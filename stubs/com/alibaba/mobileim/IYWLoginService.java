package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;

/**
 * Stand-in for the OpenIM chat SDK (not served): signing in.
 */
public interface IYWLoginService {

    void login(YWLoginParam param, IWxCallback callback);
}
