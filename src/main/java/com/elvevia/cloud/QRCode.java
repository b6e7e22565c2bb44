/*
 * Renders text as a 500x500 QR code bitmap at the highest error-correction level. ZXing computes
 * the module matrix, which is then copied into an ARGB pixel array: black for set modules and
 * partly transparent white for the rest.
 */
package com.elvevia.cloud;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRCode {

    public static Bitmap generateQRCode(String text) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Level H tolerates the most damage to the code, at the cost of more modules.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 500, 500, hints);

            // 将BitMatrix转换为Bitmap对象
            return bitMatrix2Bitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // Null is returned only when encoding throws, for example when the text is too long for a
        // QR code.
        return null;
    }

    private static Bitmap bitMatrix2Bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // x walks rows and y walks columns. Reading get(y, x) and writing index x*width+y
                // fills the pixels row by row, matching setPixels with stride width. This relies
                // on width equal to height, which the square 500x500 request gives.
                pixels[x * width + y] = matrix.get( y,x) ? Color.BLACK : 0xBFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
