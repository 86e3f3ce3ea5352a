/*
 * Declares callbacks receiving a scan result, as a raw string or a typed object.
 */
package com.zxing.qrcode;

import java.util.Objects;

/**
 * 获取扫描到的十六进制原始数据
 */
public interface InterfaceScanning<T> {
    public void doJumpScanning(String rawresult); //获取十六进制原始数据
    public void doMyScanning(T object);
}
