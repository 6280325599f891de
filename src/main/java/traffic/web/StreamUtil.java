/*
 * Reads an InputStream to its end in 1024-byte chunks, closing it even when a read fails, and
 * decodes the collected bytes with the platform's default charset.
 */
package traffic.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static String readStreamAsString(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int length = 0;

        byte[] buf = new byte[1024];
        try
        {
            while ((length = in.read(buf)) != -1)
            {
                buffer.write(buf, 0, length);
            }
        }
        finally
        {
            in.close();
        }
        String result = buffer.toString();
        buffer.close();

        return result;
    }
}
