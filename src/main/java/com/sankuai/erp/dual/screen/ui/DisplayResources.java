/*
 * Resources whose display metrics come from a given Display rather than from the metrics passed at
 * construction.
 */
package com.sankuai.erp.dual.screen.ui;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResources extends android.content.res.Resources {

    private Display display;

    public DisplayResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Display display) {
        super(assets, metrics, config);
        this.display = display;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        // Fills a new DisplayMetrics from the display on each call, so the values match that
        // display's current size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }
}
