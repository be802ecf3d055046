/*
 * Pairs a command string and type with the callback that receives its pushed data and messages,
 * and defines equality over all three fields.
 */
package com.dianping.push;

public class PushCommand {

    private String command;
    private int type;
    private PushCallback callback;

    public PushCommand(String command, int type, PushCallback callback) {
        this.command = command;
        this.type = type;
        this.callback = callback;
    }

    public String getCommand() {
        return command;
    }

    public int getType() {
        return type;
    }

    public PushCallback getCallback() {
        return callback;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if(o!=null && o instanceof PushCommand) {
            PushCommand pushCommand = (PushCommand)o;
            // Callbacks must be the same object; a null command never equals anything, not even
            // another instance whose command is null.
            if (callback==pushCommand.getCallback()
                    && command!=null && command.equals(pushCommand.command)
                    && type == pushCommand.type) {
                equal = true;
            }
        }
        return equal;
    }

    public interface PushCallback {

        public void onData(String commands, byte[] data);

        public void onMessage(String channel, int type, String message);
    }
}
