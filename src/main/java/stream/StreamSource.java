/*
 * open builds the connection, gives HTTPS a trust store holding only the bundled certificate,
 * requires status 200 and wraps the body in a buffered DataInputStream. readFrame is then called
 * repeatedly; each call consumes one JPEG frame from the stream, and close ends it. Each frame is
 * found by scanning for the JPEG start marker, so the multipart boundary line is never parsed,
 * only skipped along with the headers.
 */
package stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvato.android.traffic.plus.FreewayTrafficApi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An MJPEG camera stream (multipart JPEG frames) read frame by frame. HTTPS addresses trust only
 * the bundled CA (assets PublicCA_64.crt), read through FreewayTrafficApi.appContext, as the
 * app's other HTTPS calls do.
 */
public class StreamSource {
	/**
	 * Matches the header name in any case and captures only the digits of the length.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	private final DataInputStream in;

	private StreamSource(InputStream in) {
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	/** Connects to the stream; throws when it cannot be opened or the server answers no 200. */
	public static StreamSource open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			// FreewayTrafficApi.appContext must be set before an HTTPS address is opened.
			InputStream caInput = FreewayTrafficApi.appContext.getAssets().open("PublicCA_64.crt");
			Certificate ca;
			try {
				ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
			} finally {
				caInput.close();
			}
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty key store that holds only the one entry added
			// next.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, tmf.getTrustManagers(), null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
		}
		// 22 s to connect and 25 s for each read; a stalled stream makes readFrame throw a
		// SocketTimeoutException.
		connection.setConnectTimeout(22000);
		connection.setReadTimeout(25000);
		// getResponseCode performs the actual connect and request.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("stream answered " + connection.getResponseCode());
		}
		return new StreamSource(connection.getInputStream());
	}

	/**
	 * The next JPEG frame: the part headers are skipped up to the JPEG start marker, and the image
	 * is read by its Content-Length or, without one, up to the end marker. Null when it does not
	 * decode.
	 */
	public Bitmap readFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int previous = -1, b;
		// The marker's 0xFF has already been written into header when the loop stops on 0xD8,
		// which is harmless for the length search.
		while ((b = in.read()) != -1 && !(previous == 0xFF && b == 0xD8)) {
			header.write(b);
			previous = b;
		}
		// The stream ended before a start marker, so there is no frame to return.
		if (b == -1)
			throw new EOFException("stream ended");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Both marker bytes were consumed by the scan, so they are written back to give a complete
		// JPEG.
		frame.write(0xFF);
		frame.write(0xD8);
		// ISO-8859-1 maps each byte to exactly one character, so binary bytes in the header cannot
		// break the text search.
		Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
		if (m.find()) {
			// Content-Length counts the whole image, including the two marker bytes already read;
			// a length of 5000 reads 4998 more bytes, and readFully throws EOFException if the
			// stream ends first.
			byte[] rest = new byte[Integer.parseInt(m.group(1)) - 2];
			in.readFully(rest);
			frame.write(rest);
		} else {
			previous = -1;
			// Without a length, bytes are copied up to and including the FF D9 end marker, or up
			// to the end of the stream.
			while ((b = in.read()) != -1) {
				frame.write(b);
				if (previous == 0xFF && b == 0xD9)
					break;
				previous = b;
			}
		}
		byte[] data = frame.toByteArray();
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			// A failure on close is printed, not thrown, so callers can close without handling
			// IOException.
			e.printStackTrace();
		}
	}
}
