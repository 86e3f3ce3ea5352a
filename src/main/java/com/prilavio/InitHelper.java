/*
 * Calls the custom chat UI registration only after checking which process the application is
 * running in.
 */
package com.prilavio;

import android.app.Application;

import com.alibaba.wxlib.util.SysUtil;

public class InitHelper {
	/**
	 * 仅在主进程中注册自定义聊天界面
	 * @param application
	 */
	public static void initYWSDK(Application application){
		if(SysUtil.isMainProcess(application)){
			CustomSampleHelper.initCustom();
		}
	}
}
