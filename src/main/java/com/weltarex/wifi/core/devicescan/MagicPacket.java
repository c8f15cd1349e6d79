package com.weltarex.wifi.core.devicescan;

/**
 * 神奇包。
 */
public class MagicPacket {
}
