/*
 * Turns pushed codes and JSON payloads into amounts on a serial customer display. doAction first
 * calls parseDevice, which maps the incoming code to a DeviceVO holding a display code and an
 * amount. It then draws the field that matches display codes 10 to 13 through the
 * CustomerShowHelper. The deviceVO field keeps the last state between pushes, so codes that leave
 * it untouched redraw the previous amount.
 */
package com.sankuai.erp.dual.screen.device;

import com.google.gson.Gson;
import com.sankuai.erp.device.serial.customershow.CustomerShowHelper;
import com.sankuai.erp.device.serial.customershow.SerialDisplayField;
import com.sankuai.erp.dualscreen.entity.DeviceTO;
import com.sankuai.erp.dualscreen.entity.DeviceVO;
import com.sankuai.erp.dualscreen.entity.OrderVip;
import com.sankuai.erp.platform.component.logging.Logger;

import java.util.regex.Pattern;

/**
 * 串口客显的实现，按推送数据展示总计、实收或找零
 */
public class DevicesShowImpl implements DevicesShow {

    private CustomerShowHelper serialManager;
    private Gson gson;
    /**
     * 当前客显展示的数据
     */
    private DeviceVO deviceVO;

    public DevicesShowImpl(CustomerShowHelper serialManager, Gson gson) {
        this.serialManager = serialManager;
        this.gson = gson;
        deviceVO = DeviceVO.createDefaultVO();
    }

    public void showTotal(String total) {
        Logger.info("IDevicesShowImpl", "客显展示总计,金额 = " + total);
        serialManager.showContent(SerialDisplayField.TOTAL_PRICE, total);
    }

    public void showFixedTotal() {
        Logger.info("IDevicesShowImpl", "客显文字始终展示总计,金额展示0");
        serialManager.showContent(SerialDisplayField.TOTAL_PRICE, "0.00");
    }

    public void showGathering(String total) {
        Logger.info("IDevicesShowImpl", "客显展示实收字段,实收=" + total);
        serialManager.showContent(SerialDisplayField.GETHERING, total);
    }

    public void showOddChange(String total) {
        Logger.info("IDevicesShowImpl", "客显展示找零字段,找零=" + total);
        serialManager.showContent(SerialDisplayField.ODD_CHANGE, total);
    }

    /**
     * 相应推送数据，以串口数据展示为主
     */
    @Override
    public void doAction(int codes, String datas) {
        // A result whose code is outside 10 to 13 draws nothing.
        DeviceVO deviceVO = parseDevice(codes, datas);
        if (deviceVO.getCodes() == 10) {
            showFixedTotal();
        } else if (deviceVO.getCodes() == 11) {
            showTotal(deviceVO.getAmount());
        } else if (deviceVO.getCodes() == 12) {
            showOddChange(deviceVO.getAmount());
        } else if (deviceVO.getCodes() == 13) {
            showGathering(deviceVO.getAmount());
        }
    }

    /**
     * Every branch returns the field itself, so the value returned and the state kept for the next
     * push are one object.
     */
    public DeviceVO parseDevice(int codes, String datas) {
        DeviceVO toReturn;
        // 订单数据：展示应收金额
        if (codes == 3000
                || codes == 2000
                || codes == 8000
                || codes == 9000) {
            OrderVip orderVip = gson.fromJson(datas, OrderVip.class);
            Logger.info("IDevicesShowImpl", "orderVip = " + orderVip.toString() + "\n,应收 = " + orderVip.order.getBottom().getCenterText());
            Logger.info("IDevicesShowImpl", "amount = " + format(orderVip.order.getBottom().getCenterText()) + ",before = " + orderVip.order.getBottom().getCenterText());
            // The order's bottom centre text is taken as the amount due, padded to two decimals
            // and stored under display code 11, so a text of 12.5 shows a total of 12.50.
            String amountDot = format(orderVip.order.getBottom().getCenterText());
            deviceVO.setAmount(amountDot);
            deviceVO.setCodes(11);
            toReturn = deviceVO;
        } else if (codes == 9100 || codes == 1000) {
            // 保持当前展示
            toReturn = deviceVO;
        } else if (isDeviceCode(codes)) { // 现金支付数据，含实收、找零字段
            DeviceTO deviceTO = gson.fromJson(datas, DeviceTO.class);
            Logger.info("IDevicesShowImpl", "客显收到的数据：deviceTO = " + deviceTO.toString());
            try {
                // Conversion replaces the field with a new object; if it throws
                // NumberFormatException, the field is reset to the default rather than keeping the
                // previous amount.
                deviceVO = DeviceTO.convert(deviceTO);
            } catch (NumberFormatException e) {
                Logger.error("IDevicesShowImpl", "客显数据转换错误:" + e.getMessage());
                deviceVO = DeviceVO.createDefaultVO();
            }
            toReturn = deviceVO;
        } else { // 其他全部展示成 0.00
            // Any other code, such as 6000 or 7000, shows the fixed total of 0.00 through display
            // code 10.
            deviceVO.setCodes(10);
            deviceVO.setAmount("0.00");
            toReturn = deviceVO;
        }
        return toReturn;
    }

    private boolean isDeviceCode(int codes) {
        return 1500 == codes;
    }

    /**
     * 金额补齐两位小数，为空或无法识别时返回 0.00
     */
    public static String format(String amount) {
        // The patterns are tried in order. Two or more decimals stay as they are (1.234 stays
        // 1.234); one decimal gets a zero (12.5 becomes 12.50); a trailing dot gets two (12.
        // becomes 12.00); bare digits get .00 (12 becomes 12.00). Any prefix before the digits is
        // kept, so ¥12 becomes ¥12.00, while text that ends in no digit becomes 0.00.
        if (amount != null && amount.length() != 0) {
            if (!Pattern.matches("^.*[\\d]+\\.[\\d]{2,}$", amount)) {
                if (Pattern.matches("^.*[\\d]+\\.[\\d]$", amount)) {
                    amount = amount + "0";
                } else if (Pattern.matches("^.*[\\d]+\\.$", amount)) {
                    amount = amount + "00";
                } else if (Pattern.matches("^.*[\\d]+", amount)) {
                    amount = amount + ".00";
                } else {
                    amount = "0.00";
                }
            }
        } else {
            amount = "0.00";
        }
        return amount;
    }
}
