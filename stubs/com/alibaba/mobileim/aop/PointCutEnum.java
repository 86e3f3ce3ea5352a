package com.alibaba.mobileim.aop;

/**
 * Stand-in for the OpenIM chat SDK (not served): the pointcuts an advice can be bound to.
 */
public enum PointCutEnum implements Pointcut {
    CHATTING_FRAGMENT_UI_POINTCUT
}
