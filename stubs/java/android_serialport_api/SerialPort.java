package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the serial port device (the pole display's port). It never opens the real device file: every byte
 * written is appended to a record file for that device path under {@code java.io.tmpdir/serial-port/} (see
 * {@link #recordFile(File)}) and printed as hex on standard output.
 */
public class SerialPort {

    private final File device;
    private final OutputStream out;

    public SerialPort(File device, int baudRate, int flags) throws IOException {
        this.device = device;
        final File record = recordFile(device);
        record.getParentFile().mkdirs();
        out = new OutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                pending.write(b);
            }

            @Override
            public synchronized void flush() throws IOException {
                byte[] bytes = pending.toByteArray();
                pending.reset();
                try (FileOutputStream fos = new FileOutputStream(record, true)) {
                    fos.write(bytes);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) {
                    hex.append(String.format("%02X ", b));
                }
                System.out.println("[serial " + SerialPort.this.device.getPath() + " @" + baudRate + "] " + hex.toString().trim());
            }
        };
    }

    /** The file that records what was written to the given device path. */
    public static File recordFile(File device) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "serial-port"),
                device.getPath().replace('/', '_'));
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
    }
}
