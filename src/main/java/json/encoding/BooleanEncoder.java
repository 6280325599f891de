package json.encoding;

import app.render.PairWriter;
import app.render.ValueWriter;

import java.io.IOException;

/**
 * A stateless singleton that writes a Boolean as a JSON literal. A null value throws
 * NullPointerException when unboxed.
 */
final class BooleanEncoder implements PairWriter {
	private static final BooleanEncoder INSTANCE = new BooleanEncoder();
	
	private BooleanEncoder() {
	}
	
	public static PairWriter getInstance() { return INSTANCE; }
	
	@Override
	public void accept(Object value, ValueWriter writer) throws IOException {
		writer.writeBoolean((Boolean) value);
	}
}
