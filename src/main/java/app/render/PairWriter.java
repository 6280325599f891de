package app.render;

import java.io.IOException;

/**
 * Same shape as ValueSink, but only I/O failures are declared.
 */
public interface PairWriter<T> {

	void accept(T value, ValueWriter writer) throws IOException;
}
