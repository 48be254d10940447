/*
 * Encodes text with ZXing's MultiFormatWriter into a BitMatrix and converts that matrix into a
 * black-on-white ARGB_8888 Bitmap, either as a square QR code or as a Code 128 barcode. Encoding
 * failures reach the caller as WriterException.
 */
package cn.privatra.app.common.widget.qrcodereaderview;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * 生成二维码、条形码图片（黑码白底）
 */
public class QRCodeCreator {

    /**
     * 生成正方形二维码
     *
     * @param content 二维码内容（UTF-8 编码）
     * @param size    边长（px）
     */
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // One module of quiet zone, so the code fills almost all of the image.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        return toBitmap(matrix);
    }

    /**
     * 生成条形码（Code 128）
     *
     * @param content 条形码内容
     * @param width   宽（px）
     * @param height  高（px）
     */
    public static Bitmap createBarcode(String content, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // No extra quiet-zone modules are requested around the bars.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, hints);
        return toBitmap(matrix);
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        // The matrix can be larger than requested when the code needs more modules than pixels.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are filled row-major in one array so the bitmap is written with a single
        // setPixels call rather than pixel by pixel.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and unset ones opaque white; a 200x200 matrix,
                // for example, fills a 40000-entry array.
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
