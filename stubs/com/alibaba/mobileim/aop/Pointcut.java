package com.alibaba.mobileim.aop;

/**
 * Stand-in for the OpenIM chat SDK (not served): a place in the SDK's pages that the app can
 * customise; each advice is built with the pointcut it is bound to.
 */
public interface Pointcut {
}
