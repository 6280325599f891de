/*
 * Writes a String as a string value through one shared instance; any value that is not a String
 * fails the cast.
 */
package json.encoding;

import app.render.ValueEncoder;
import app.render.ValueWriter;

import java.io.IOException;

final class StringEncoder implements ValueEncoder {
	private static final StringEncoder INSTANCE = new StringEncoder();
	
	private StringEncoder() {
	}
	
	public static ValueEncoder getInstance() { return INSTANCE; }
	
	@Override
	public void accept(Object value, ValueWriter writer) throws IOException {
		writer.writeString((String) value);
	}
}
