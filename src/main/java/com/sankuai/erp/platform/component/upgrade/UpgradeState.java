/*
 * Process-wide flag marking an upgrade in progress; it starts false.
 */
package com.sankuai.erp.platform.component.upgrade;

public class UpgradeState {
    public static boolean upgrading;

    static {
        upgrading = false;
    }
}
