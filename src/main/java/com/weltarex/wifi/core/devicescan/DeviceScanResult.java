package com.weltarex.wifi.core.devicescan;

/**
 * 设备扫描结果返回类。
 */
public interface DeviceScanResult {
    /**
     * 设备扫描结果返回函数。
     *
     * @param ipMac 在局域网中存在的终端设备。
     */
    public void deviceScanResult(IP_MAC ipMac);
}
