package com.zenroren.device.agent;

/**
 * One command downloaded from the server (a <cmd> element): its id, name and parameters, and the
 * result and extra text that go back with UploadCommandResult once it has been carried out.
 */
public final class CommandRecord {
    public String id;
    public String command;
    public String param1;
    public String param2;
    public String param3;
    public String param4;
    public String result;
    public String extra;
}
