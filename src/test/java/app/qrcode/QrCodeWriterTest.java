/*
 * Checks QrCodeWriter in three ways: a round trip through rendering and the ZXing reader, exact
 * module positions under whole-factor scaling, centring and the margin hint, and rejection of
 * formats other than QR.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.util.Collections;

public class QrCodeWriterTest {

    @Test
    public void encodedTextDecodesBack() throws Exception {
        BitMatrix m = new QrCodeWriter().encode("Traffic 101", BarcodeFormat.QR_CODE, 200, 200);
        // Pixels are laid out row by row, index y × width + x, with set modules black and all
        // others white.
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), pixels)));
        // PURE_BARCODE tells the reader that the image holds only the unrotated symbol, so it can
        // decode the bitmap directly.
        assertEquals("Traffic 101", new QRCodeReader().decode(bitmap,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @Test
    public void scalesByWholeFactorAndCentres() throws Exception {
        // version 1 (21 modules) + 2*4 quiet zone = 29: factor 3 at 100, left/top (100-63)/2 = 18
        BitMatrix m = new QrCodeWriter().encode("A", BarcodeFormat.QR_CODE, 100, 100, null);
        assertEquals(100, m.getWidth());
        // Pixel 18 is the first dark module of the finder pattern, and with a factor of 3 that
        // module covers pixels 18 to 20.
        assertTrue(m.get(18, 18));
        assertTrue(m.get(20, 20));
        // Pixel 17 is the last pixel of the left centring offset, so it is white.
        assertFalse(m.get(17, 18));
        assertFalse(m.get(21, 21)); // the finder pattern's white ring
        // a margin given as text, and a size below the symbol, give one pixel per module
        BitMatrix bare = new QrCodeWriter().encode("A", BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, "0"));
        assertEquals(21, bare.getWidth());
        // With no quiet zone, pixel (0,0) is the finder pattern's dark corner.
        assertTrue(bare.get(0, 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherFormats() throws Exception {
        // A DATA_MATRIX request must throw IllegalArgumentException, or the test fails.
        new QrCodeWriter().encode("A", BarcodeFormat.DATA_MATRIX, 100, 100);
    }
}
