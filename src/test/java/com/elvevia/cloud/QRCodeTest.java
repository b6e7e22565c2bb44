/*
 * Encodes a text with QRCode.generateQRCode and checks the bitmap is 500 by 500 pixels. It then
 * decodes the pixels with ZXing's QR reader and expects the same text back.
 */
package com.elvevia.cloud;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    @Test
    public void generatesA500SquareThatDecodesBack() throws Exception {
        String text = "https://pay.example/renew?device=dev1&app=app1";
        Bitmap bitmap = QRCode.generateQRCode(text);
        assertEquals(500, bitmap.getWidth());
        assertEquals(500, bitmap.getHeight());
        int[] pixels = new int[500 * 500];
        bitmap.getPixels(pixels, 0, 500, 0, 0, 500, 500);
        // HybridBinarizer turns the ARGB pixels into black and white before the reader locates the
        // code.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 500, pixels)));
        assertEquals(text, new QRCodeReader().decode(binary).getText());
    }
}
