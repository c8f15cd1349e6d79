/*
 * Holds one scanned device and treats two as equal when ip and MAC match, whatever their name or
 * manufacturer.
 */
package com.weltarex.wifi.core.devicescan;

/**
 * 局域网中的终端设备: ip, MAC, 名称和厂商; ip 和 MAC 相同即为同一设备。
 */
public class IP_MAC {
    private String mIp;
    private String mMac;
    private String mDeviceName;
    private String mManufacture;

    public IP_MAC(String ip, String mac, String deviceName, String manufacture) {
        mIp = ip;
        mMac = mac;
        mDeviceName = deviceName;
        mManufacture = manufacture;
    }

    public String getmIp() {
        return mIp;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public String getmManufacture() {
        return mManufacture;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IP_MAC)) {
            return false;
        }
        IP_MAC other = (IP_MAC) o;
        // Needs non-null ip and MAC; DeviceScanManager passes an empty MAC, not null, when the ARP
        // table has none.
        return mIp.equals(other.mIp) && mMac.equals(other.mMac);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal devices hash alike in sets and maps.
        return mIp.hashCode() * 31 + mMac.hashCode();
    }

    @Override
    public String toString() {
        return "IP_MAC{ip=" + mIp + ", mac=" + mMac + ", name=" + mDeviceName + ", manufacture=" + mManufacture + "}";
    }
}
