package com.dianping.push;

import android.os.Message;

import com.dianping.nvnetwork.util.Logger;
import com.dianping.nvnetwork.util.MessageBus;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action1;

/**
 * Push over the tunnel. A push message is the command's length (2 bytes, big-endian), the command
 * (UTF-8) and the data. Data pushed in (what 151) goes to every callback registered for its
 * command; once the tunnel connects (what 10000), and for each command added while it is, a
 * message with the command and no data subscribes to it (what 150 out).
 */
public class PushClient {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static volatile PushClient instance;

    private final List<PushCommand> commands = new CopyOnWriteArrayList<PushCommand>();
    private volatile boolean connected;

    public static PushClient getInstance() {
        // instance is volatile, so the double check never hands out a partly built client.
        if (instance == null) {
            synchronized (PushClient.class) {
                if (instance == null) {
                    instance = new PushClient();
                }
            }
        }
        return instance;
    }

    private PushClient() {
        // onBackpressureBuffer keeps messages while the handler lags instead of failing the
        // stream.
        MessageBus.getInstance().toObservable(Message.class).onBackpressureBuffer().subscribe(new Action1<Message>() {
            @Override
            public void call(Message message) {
                // Only messages with arg1 13579 are handled; all others on the bus are ignored.
                if (message.arg1 != 13579) {
                    return;
                }
                if (message.what == 10000) {
                    connected = true;
                    for (PushCommand command : commands) {
                        // Every connect re-sends the subscription for every command, not just for
                        // new ones.
                        subscribe(command.getCommand());
                    }
                } else if (message.what == -10000) {
                    connected = false;
                } else if (message.what == 151 && message.obj instanceof byte[]) {
                    onPush((byte[]) message.obj);
                }
            }
        });
    }

    /** False when an equal command is already there. */
    public synchronized boolean addCommand(PushCommand command) {
        if (commands.contains(command)) {
            return false;
        }
        commands.add(command);
        // While disconnected, the subscription waits for the next connect message.
        if (connected) {
            subscribe(command.getCommand());
        }
        return true;
    }

    private void subscribe(String command) {
        Message message = new Message();
        message.arg1 = 13579;
        message.what = 150;
        message.obj = encode(command, new byte[0]);
        MessageBus.getInstance().post(message);
    }

    private static byte[] encode(String command, byte[] data) {
        byte[] name = command.getBytes(UTF8);
        // The command must fit in 65535 UTF-8 bytes, since its length is a 2-byte field. Example:
        // "ab" with no data gives 00 02 61 62.
        return ByteBuffer.allocate(2 + name.length + data.length).putShort((short) name.length).put(name).put(data).array();
    }

    private void onPush(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // & 65535 reads the length unsigned, matching encode. Fewer than 2 bytes, or a length past
        // the end, is logged and dropped.
        int length = bytes.length < 2 ? -1 : buffer.getShort() & 65535;
        if (length < 0 || length > buffer.remaining()) {
            Logger.log("sharkpush", "bad push message of " + bytes.length + " bytes");
            return;
        }
        String command = new String(bytes, 2, length, UTF8);
        byte[] data = new byte[buffer.remaining() - length];
        System.arraycopy(bytes, 2 + length, data, 0, data.length);
        // Each matching callback runs on the thread that posted the message. The copy-on-write
        // list allows commands to be added during delivery.
        for (PushCommand pushCommand : commands) {
            if (command.equals(pushCommand.getCommand())) {
                pushCommand.getCallback().onData(command, data);
            }
        }
    }
}
