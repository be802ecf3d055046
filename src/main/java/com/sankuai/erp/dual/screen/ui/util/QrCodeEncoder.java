package com.sankuai.erp.dual.screen.ui.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * 二维码编码工具类
 *
 */
public class QrCodeEncoder {

    /**
     * @param contents 编码内容
     * @param format   暂时只支持[[BarcodeFormat].QR_CODE]
     * @param width    编码区域宽度
     * @param height   编码区域高度
     * @param options  其他参数配置
     * @return 编码后的二维码矩阵
     * @throws WriterException 编码异常
     */
    @SuppressWarnings("unchecked")
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                          Map<EncodeHintType, ?> options) throws WriterException {

        // 检测输入参数
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero passes this check. The output then takes the QR matrix's own size at scale 1.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
                    height);
        }

        // 其他默认参数初始化
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        // When no MARGIN hint is given, the quiet zone defaults to 0.
        int quietZone = 0;
        if (options != null) {
            ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) options.get(EncodeHintType.ERROR_CORRECTION);
            if (requestedECLevel != null) {
                errorCorrectionLevel = requestedECLevel;
            }
            Integer quietZoneInt = (Integer) options.get(EncodeHintType.MARGIN);
            if (quietZoneInt != null) {
                quietZone = quietZoneInt;
            }
        }
        // The whole options map is also passed to Encoder, so hints other than error correction
        // and margin still apply.
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, options);
        return toScaledMatrix(code, width, height, quietZone);
    }

    private static BitMatrix toScaledMatrix(QRCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // The quiet zone is quietZone light modules on each side.
        int qrWidth = inputWidth + quietZone * 2;
        int qrHeight = inputHeight + quietZone * 2;
        // The output is never smaller than the module matrix, even if a smaller size is requested.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // Uses the integer scale that fits both axes. For example, 300 requested with 21 modules
        // and no quiet zone gives 300/21 = 14, so 294 px are drawn. The last 6 rows and columns
        // stay unset, because drawing starts at the quiet zone's edge, here 0, 0.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        int outputY = quietZone * multiple;
        for (int inputY = 0; inputY < inputHeight; inputY++) {
            // Write the contents of this row of the barcode
            int outputX = quietZone * multiple;
            for (int inputX = 0; inputX < inputWidth; inputX++) {
                if (input.get(inputX, inputY) == 1) {
                    // Each dark module becomes a multiple × multiple square of set bits. Light
                    // modules are left unset.
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
                outputX += multiple;
            }
            outputY += multiple;
        }

        return output;
    }
}
