/*
 * Reduces text to the digits, dots and minus signs a numeric display can show, keeping at most
 * maxDigits digits.
 */
package com.sankuai.erp.device.serial.customershow.text;

/**
 * 客显内容格式化：只保留数字、小数点和负号，数字位数不超过客显位数
 */
public class ContentFormatter {

    /**
     * @return 可展示的内容；不含数字时返回 null
     */
    public static String format(String text, int maxDigits) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int digits = 0;
        // The loop stops as soon as maxDigits digits are kept, so later dots or signs are dropped
        // too; e.g. "¥-12.345" with maxDigits 4 gives "-12.34", while maxDigits 0 or text without
        // digits gives null.
        for (int i = 0; i < text.length() && digits < maxDigits; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                sb.append(c);
            } else if (c == '.' || c == '-') {
                sb.append(c);
            }
        }
        return digits == 0 ? null : sb.toString();
    }
}
