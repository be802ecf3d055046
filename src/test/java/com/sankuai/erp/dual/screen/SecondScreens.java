/*
 * These helpers read the second display from tests. current idles the main looper for 100 ms and
 * returns Robolectric's latest dialog when it is a SecondaryScreen. layout, visibleChildren and
 * texts read that screen's view tree, and png draws its window into a file. Every helper except
 * texts goes through current and so advances the main looper.
 */
package com.sankuai.erp.dual.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.SecondaryScreen;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads what the second screen shows: its visible texts, and a PNG of it. */
public class SecondScreens {

    public static SecondaryScreen current() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is anything else, and then layout and png throw a
        // NullPointerException.
        return dialog instanceof SecondaryScreen ? (SecondaryScreen) dialog : null;
    }

    /** The screen's layout (the ssl view). */
    public static ViewGroup layout() {
        // The cast requires the ssl view to be a ViewGroup.
        return (ViewGroup) current().findViewById(com.sankuai.erp.dual.screen.ui.R.id.ssl);
    }

    /** The ids of the layout's visible children, in order. */
    public static List<Integer> visibleChildren() {
        ViewGroup layout = layout();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Looks at direct children only, and skips both INVISIBLE and GONE children.
            if (layout.getChildAt(i).getVisibility() == View.VISIBLE) {
                ids.add(layout.getChildAt(i).getId());
            }
        }
        return ids;
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, even when its children are VISIBLE. Texts are
        // collected depth first, in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen's window into target/screens/NAME.png. */
    public static File png(String name) throws Exception {
        View root = current().getWindow().getDecorView();
        // Math.max(1, ...) is needed because createBitmap rejects a zero width or height, which a
        // window that hasn't been laid out yet would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a file of the same name is
        // overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
