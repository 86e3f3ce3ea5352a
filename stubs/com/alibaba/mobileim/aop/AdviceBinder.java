package com.alibaba.mobileim.aop;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the OpenIM chat SDK (not served): keeps the advice class bound to each pointcut;
 * the chatting page builds the one bound to CHATTING_FRAGMENT_UI_POINTCUT.
 */
public class AdviceBinder {

    private static final Map<PointCutEnum, Class<?>> advices = new EnumMap<PointCutEnum, Class<?>>(PointCutEnum.class);

    public static void bindAdvice(PointCutEnum pointcut, Class<?> advice) {
        advices.put(pointcut, advice);
    }

    /**
     * The class bound to pointcut, or null when none is.
     */
    public static Class<?> getAdvice(PointCutEnum pointcut) {
        return advices.get(pointcut);
    }
}
