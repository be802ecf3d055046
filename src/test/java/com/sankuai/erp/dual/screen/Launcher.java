package com.sankuai.erp.dual.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sankuai.erp.dual.screen.service.DualScreenService;
import com.sankuai.screen.channel.DualScreenChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Runs the program in its host, Robolectric: plays the host's part (second display, overlay permission, SD card,
 * boot broadcast, creating the service the receiver started) and the POS's (each {@code code<TAB>json} line of the
 * file named by {@code -Dmessages=...} sent through the channel). After each message it writes
 * {@code target/screens/NN-code.png} of the second screen; the serial-port stand-in prints the pole-display bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The added display is the second screen the service shows on.
        ShadowDisplayManager.addDisplay("w1366dp-h768dp");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Robolectric records a started service but does not run it. The intent the boot receiver
        // issued is taken and the service is created from it by hand. If the receiver started
        // nothing, started is null and this throws.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("[host] boot started " + started.getComponent().getClassName());
        Robolectric.buildService(DualScreenService.class, started).create();
        idle();
        SecondScreens.png("00-start");

        // The default path is resolved against the working directory.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("messages", "samples/messages.txt")),
                StandardCharsets.UTF_8);
        int n = 1;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 2 keeps any further tabs inside the JSON. A line without a tab sends ""
            // as the data.
            String[] parts = line.split("\t", 2);
            int code = Integer.parseInt(parts[0].trim());
            String json = parts.length > 1 ? parts[1] : "";
            System.out.println("[pos] " + code + " " + json);
            DualScreenChannel.INSTANCE.send(code, json);
            idle();
            // n counts only the sent lines, so the third message with code 2000 gives "03-2000".
            System.out.println("[screen] " + SecondScreens.png(String.format("%02d-%d", n++, code)));
        }
    }

    /**
     * This gives about 0.5 s of real time for the serial connect and image loads, and 250 ms of
     * main-looper time.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
