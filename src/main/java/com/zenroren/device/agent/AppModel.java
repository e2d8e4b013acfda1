package com.zenroren.device.agent;

/**
 * An installed app in DeviceUtils' app list.
 */
public final class AppModel {
}
