package com.zenroren.device.agent;

/**
 * A network connection in DeviceUtils' connection list.
 */
public final class NetConnection {
}
