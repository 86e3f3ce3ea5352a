/*
 * Binds ChatWindowTittle to the chatting-fragment UI pointcut, so the IM SDK builds chat title
 * bars through it.
 */
package com.prilavio;

import com.alibaba.mobileim.aop.AdviceBinder;
import com.alibaba.mobileim.aop.PointCutEnum;

public class CustomSampleHelper {
	private static String TAG = CustomSampleHelper.class.getSimpleName();
	
	
	/**
	 * 在初始化时调用该方法来注册Custom
	 */
	public static void initCustom() {
		AdviceBinder.bindAdvice(PointCutEnum.CHATTING_FRAGMENT_UI_POINTCUT,ChatWindowTittle.class);
		
	}
}
