package com.sankuai.erp.dual.screen.device;

import com.sankuai.screen.action.ActionHandler;

/**
 * @Description: 串口的客显相关
 */
public interface DevicesShow extends ActionHandler {
}
