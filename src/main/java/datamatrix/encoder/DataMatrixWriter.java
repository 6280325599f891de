/*
 * Turns a string into a Data Matrix symbol as a BitMatrix. encode checks its arguments and reads
 * optional shape and size hints. It then runs the library's high-level encoder, picks a symbol
 * size from the encoded length, appends error-correction codewords and lets DefaultPlacement lay
 * the bits on a grid of data modules. buildMatrix copies that grid into a larger ByteMatrix,
 * adding edge rows and columns around each data region, and toBitMatrix converts the result.
 */
package datamatrix.encoder;

import java.util.Map;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/**
 * This object renders a Data Matrix code as a bit matrix.
 */
public final class DataMatrixWriter implements Writer {

  /**
   * Copies a ByteMatrix into a BitMatrix of the same size; only cells holding exactly 1 become set
   * bits, so 0 and any other value stay clear.
   */
  private static BitMatrix toBitMatrix(ByteMatrix byteMatrix) {
    int width = byteMatrix.getWidth();
    int height = byteMatrix.getHeight();
    BitMatrix output = new BitMatrix(width, height);
    output.clear();
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        if (byteMatrix.get(x, y) == 1) {
          output.set(x, y);
        }
      }
    }
    return output;
  }

  /**
   * The output is sized by getSymbolWidth and getSymbolHeight, while placement covers only the
   * data width and height. matrixX and matrixY are write cursors into the output and advance
   * separately from the data coordinates x and y.
   */
  private static BitMatrix buildMatrix(DefaultPlacement placement, SymbolInfo symbolInfo) {
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();
 
    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX;
      // A region starts on each multiple of matrixHeight. For example, with matrixHeight 10 and a
      // data height of 20, edge rows are written before y = 0 and y = 10 and after y = 9 and y =
      // 19, so the loop writes 24 output rows.
      if ((y % symbolInfo.matrixHeight) == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          // Even columns are set and odd columns are clear.
          matrix.set(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      // Each region adds one module before and one after its data, so with matrixWidth 10 and a
      // data width of 20 a row writes 24 modules.
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if ((x % symbolInfo.matrixWidth) == 0) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrix.set(matrixX, matrixY, placement.getBit(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if ((x % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          // Right-edge modules are set on even data rows and clear on odd ones, alternating per
          // row rather than per column as the top edge does.
          matrix.set(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      // Step past the data row just written before any bottom edge is added.
      matrixY++;
      // Fill the bottom edge with full 1
      if ((y % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return toBitMatrix(matrix);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    // Delegates with no hints, so the defaults below apply.
    return encode(contents, format, width, height, null);
  }

  @Override
public BitMatrix encode(String contents,
                   BarcodeFormat format,
                   int width,
                   int height,
                   Map<EncodeHintType,?> hints) {

    // Checks run in this order: empty contents, then wrong format, then negative dimensions, each
    // throwing IllegalArgumentException; zero width or height passes, and null contents fails here
    // with NullPointerException.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
          height);
    }

    // Without hints the shape is FORCE_NONE and both size bounds are null. A hint missing from the
    // map keeps its default, and a value of another type fails the cast with ClassCastException.
    SymbolShapeHint shapeHint = SymbolShapeHint.FORCE_NONE;
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shapeHint = requestedShape;
      }
      Dimension requestedMinSize = (Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requestedMinSize != null) {
        minSize = requestedMinSize;
      }
      Dimension requestedMaxSize = (Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requestedMaxSize != null) {
        maxSize = requestedMaxSize;
      }
    }

    String encoded = HighLevelEncoder.encodeHighLevel(contents, shapeHint, minSize, maxSize);
    // The symbol is chosen from the length of the encoded codeword string, under the same shape
    // and size limits used for encoding.
    SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shapeHint, minSize, maxSize, true);

    String codewords = ErrorCorrection.encodeECC200(encoded, symbolInfo);
    DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
    // place() must run before buildMatrix, which reads the placed bits through getBit.
    placement.place();
    return buildMatrix(placement, symbolInfo);
  }

}
