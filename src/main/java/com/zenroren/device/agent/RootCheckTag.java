/*
 * Empty class whose name RootChecker uses as its log tag.
 */
package com.zenroren.device.agent;

public abstract class RootCheckTag
{
}
