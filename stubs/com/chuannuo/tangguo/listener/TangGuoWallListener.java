package com.chuannuo.tangguo.listener;

import com.chuannuo.tangguo.TGData;

import java.util.List;

/**
 * Stand-in for the TangGuo offer wall SDK (not served): the listener the app gives the wall.
 */
public interface TangGuoWallListener {

    void onUploadImgs(List<TGData> list);

    void onSign(int status, String appName, int score);

    void onAddPoint(int status, String appName, int score);
}
