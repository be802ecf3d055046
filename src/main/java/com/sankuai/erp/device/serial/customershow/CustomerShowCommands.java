/*
 * Encodes display text, and a single-character command, as byte frames for a customer display.
 */
package com.sankuai.erp.device.serial.customershow;

/**
 *  客显设备通信协议.
 */
public class CustomerShowCommands {

    public static byte[] encodeText(final String text) {
        if (text == null || text.length() == 0) {
            return new byte[0];
        }

        // Uses the platform default charset, so the frame length follows the byte count, not the
        // character count.
        byte[] byteStr = text.getBytes();
        byte[] commands = new byte[byteStr.length + 4];// 前缀 0x1B 0x51 0x41 + 文本 + 结束符 0x0D
        commands[0] = 0x1B;
        commands[1] = 0x51;
        commands[2] = 0x41;
        commands[commands.length - 1] = 0x0D;
        for (int i = 0; i < byteStr.length; i++) {
            commands[i + 3] = byteStr[i];
        }
        return commands;
    }

    public static byte[] buildCharCommand(char c) {
        // The cast keeps only the low 8 bits of the char.
        return new byte[]{0x1B, 0x73, (byte) c};
    }
}
