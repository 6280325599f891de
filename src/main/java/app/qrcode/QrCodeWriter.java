/*
 * Turns text into a QR code bitmap. encode checks its arguments, takes the error-correction level
 * and margin from the hints (defaulting to L and 4), has the Encoder build the module grid, and
 * hands it to renderMatrix. renderMatrix scales that grid by a whole-number factor and centres it
 * on a canvas at least as large as the grid plus margins.
 */
package app.qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

public final class QrCodeWriter implements Writer {

	private static BitMatrix renderMatrix(QRCode code, int width, int height, int margin) {
		ByteMatrix bits = code.getMatrix();
		if (bits == null) {
			throw new IllegalStateException();
		}
		int srcWidth = bits.getWidth();
		int srcHeight = bits.getHeight();
		int paddedWidth = srcWidth + (margin << 1);
		int paddedHeight = srcHeight + (margin << 1);
		// A requested size below grid plus margins is raised to that minimum, so a 0 by 0 request
		// gives a scale of 1.
		int resultWidth = Math.max(width, paddedWidth);
		int resultHeight = Math.max(height, paddedHeight);
		int multiple = Math.min(resultWidth / paddedWidth, resultHeight / paddedHeight);
		// The margin is never drawn; it is the blank space left by centring. E.g. a 21-module grid
		// with margin 4 on a 100 by 100 request: padded 29, scale 3, left (100-63)/2 = 18.
		int left = (resultWidth - (srcWidth * multiple)) / 2;
		int top = (resultHeight - (srcHeight * multiple)) / 2;
		BitMatrix output = new BitMatrix(resultWidth, resultHeight);
		for (int y = 0, outputY = top; y < srcHeight; y++, outputY += multiple) {
			for (int x = 0, outputX = left; x < srcWidth; x++, outputX += multiple) {
				if (bits.get(x, y) == 1) {
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}
		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		return encode(contents, format, width, height, null);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		}
		if (format != BarcodeFormat.QR_CODE) {
			throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
		}
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
		}
		ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
		int quietZone = 4;
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				// The hint is matched by its text, so the enum constant or a name like M both
				// work; an unknown name throws from valueOf.
				errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.MARGIN)) {
				quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			}
		}
		return renderMatrix(Encoder.encode(contents, errorCorrectionLevel, hints), width, height, quietZone);
	}
}
