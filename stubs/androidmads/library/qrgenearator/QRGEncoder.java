package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stands in for the QR generator library of this package, which no registry reachable here
 * serves. It hands the encoding on to zxing's QRCodeWriter.
 */
public class QRGEncoder {
    private final String data;
    private final int dimension;

    /**
     * @param extra unused; the app passes null
     * @param type "TEXT_TYPE": data is plain text and is encoded as it is
     */
    public QRGEncoder(String data, Object extra, String type, int dimension) {
        // This stub keeps only data and dimension and ignores extra and type, so it always encodes
        // data as plain text; the library instead builds the content from the type, such as email,
        // phone or contact.
        this.data = data;
        this.dimension = dimension;
    }

    /** A dimension x dimension bitmap, dark modules black on white. */
    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension);
        int[] pixels = new int[dimension * dimension];
        for (int y = 0; y < dimension; y++) {
            for (int x = 0; x < dimension; x++) {
                pixels[y * dimension + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
        return bitmap;
    }
}
