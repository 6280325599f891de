/*
 * Checks the DataMatrix writer by decoding its output with the zxing decoder: text must decode
 * back unchanged, the shape hint must give a non-square symbol, and empty text must be refused.
 */
package datamatrix.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;

import java.util.Collections;

public class DataMatrixWriterTest {

    @Test
    public void encodedTextDecodesBack() throws Exception {
        // A width and height of 0 must still give a matrix that decodes.
        BitMatrix m = new DataMatrixWriter().encode("Freeway 1 km 42", BarcodeFormat.DATA_MATRIX, 0, 0);
        assertEquals("Freeway 1 km 42", new Decoder().decode(m).getText());
    }

    @Test
    public void shapeHintGivesRectangle() throws Exception {
        BitMatrix m = new DataMatrixWriter().encode("Freeway", BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE));
        // Unequal sides show that the rectangle hint was followed, and the text must still decode.
        assertNotEquals(m.getWidth(), m.getHeight());
        assertEquals("Freeway", new Decoder().decode(m).getText());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsEmptyText() throws Exception {
        new DataMatrixWriter().encode("", BarcodeFormat.DATA_MATRIX, 0, 0);
    }
}
