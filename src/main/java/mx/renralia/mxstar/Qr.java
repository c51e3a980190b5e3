/*
 * Encodes a text as a QR code with ZXing and copies the resulting bit matrix, pixel by pixel, into
 * an ARGB bitmap of the same size.
 */
package mx.renralia.mxstar;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws the QR code of a text: color1 for the modules and color2 for the background.
 */
public class Qr {

    public static Bitmap qr(String text, int color1, int color2) {
        try {
            // Asks for 400×400 pixels. The loops below use the matrix's own width and height as
            // returned.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row, so (x, y) sits at index y·width + x, matching
                    // setPixels with stride width.
                    pixels[y * width + x] = matrix.get(x, y) ? color1 : color2;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            // Returns null when the text cannot be encoded, so callers must handle a null bitmap.
            return null;
        }
    }
}
