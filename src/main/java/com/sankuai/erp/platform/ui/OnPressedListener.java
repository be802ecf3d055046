/*
 * Single callback that BaseFragmentDialog invokes after its dialog's default back handling.
 */
package com.sankuai.erp.platform.ui;

public interface OnPressedListener {

    void onPressed();

}
