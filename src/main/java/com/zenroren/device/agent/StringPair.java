/*
 * Mutable pair of strings, both null until they are assigned.
 */
package com.zenroren.device.agent;

public final class StringPair {
    public String first;
    public String second;
}
