/*
 * Registers push callbacks with the shared PushClient, but only in the app's main process; in any
 * other process init does nothing and register returns -1. Each registration splits a
 * pipe-separated command string, adds one PushCommand per piece to the client, and records the
 * accepted ones under a fresh id.
 */
package com.dianping.push;

import android.text.TextUtils;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.util.ProcessHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sharkpush client
 */
public class PushManager {

    static boolean DEBUG = NVNetworkMonitor.isDebug();
    /**
     * Maps each id returned by register to the commands the client accepted for it.
     */
    private static ConcurrentHashMap<Integer, List<PushCommand>> commandsById = new ConcurrentHashMap<Integer, List<PushCommand>>();

    public static void init(){
        if (ProcessHelper.isMainProcess(NVNetworkMonitor.getContext())) {
            PushClient.getInstance();
        }
    }

    public static int register(String cmd, PushCommand.PushCallback callback) {
        int commandId = -1;
        if (ProcessHelper.isMainProcess(NVNetworkMonitor.getContext())) {
            if (TextUtils.isEmpty(cmd) || callback == null) {
                throw new IllegalArgumentException("cmd or PushCallback not be null! ");
            }
            commandId = IdGenerator.nextId();
            // Example: "a|b" yields commands "a" and "b", both with type 0 and the same callback;
            // "a||b" also yields an empty middle command.
            String[] cmds = cmd.split("\\|");
            List<PushCommand> pushCommands = new ArrayList<PushCommand>(cmds.length);
            for (String command : cmds) {
                PushCommand pushCommand = new PushCommand(command, 0, callback);
                boolean success = PushClient.getInstance().addCommand(pushCommand);
                if (success) {
                    pushCommands.add(pushCommand);
                } else {
                    // A rejected piece throws in debug builds, so no id is recorded even though
                    // earlier pieces were added; otherwise the piece is logged and skipped.
                    if (NVNetworkMonitor.isDebug()) {
                        throw new RuntimeException("command " + command + " already registered.please fix it!");
                    } else {
                        com.dianping.nvnetwork.util.Logger.log("sharkpush", "command " + command + " already registered.please fix it!");
                    }
                }
            }
            commandsById.put(commandId,pushCommands);
        }
        return commandId;
    }
}
