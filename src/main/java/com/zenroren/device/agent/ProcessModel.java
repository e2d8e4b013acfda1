package com.zenroren.device.agent;

/**
 * A running process in DeviceUtils' process list.
 */
public final class ProcessModel {
}
