/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenroren.device.agent;

public class CallLogs
{
}
