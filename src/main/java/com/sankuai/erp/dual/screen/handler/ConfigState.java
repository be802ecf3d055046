/*
 * Holds, behind a holder-idiom singleton, whether payment-code display is supported;
 * ConfigInfoReceiver writes it and ShowPresentationHelper reads it.
 */
package com.sankuai.erp.dual.screen.handler;

/**
 * @Description: 配置信息类
 */
public class ConfigState {
    /**
     * Static, so it stays false until a 6000 push sets it.
     */
    private static boolean codeShowSupported = false;//是否支持支付二维码显示;

    private ConfigState() {
    }

    public boolean isCodeShowSupported() {
        return codeShowSupported;
    }

    public void setCodeShowSupported(boolean codeShowSupported) {
        ConfigState.codeShowSupported = codeShowSupported;
    }

    public static ConfigState getInstance() {
        return ConfigState.InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static ConfigState instance = new ConfigState();
    }
}
