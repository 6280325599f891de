/*
 * Writes a Boolean as a boolean value through one shared instance; any value that is not a Boolean
 * fails the cast.
 */
package json.encoding;

import app.render.ValueEncoder;
import app.render.ValueWriter;

import java.io.IOException;

final class BooleanEncoder implements ValueEncoder {
	private static final BooleanEncoder INSTANCE = new BooleanEncoder();
	
	private BooleanEncoder() {
	}
	
	public static ValueEncoder getInstance() { return INSTANCE; }
	
	@Override
	public void accept(Object value, ValueWriter writer) throws IOException {
		writer.writeBoolean((Boolean) value);
	}
}
