/*
 * Declares a one-method callback that writes a value of type T through a ValueWriter, where only
 * IOException can be thrown.
 */
package app.render;

import java.io.IOException;

/**
 * Same shape as ObjectEncoder, but only I/O failures are declared.
 */
public interface ValueEncoder<T> {

	void accept(T value, ValueWriter writer) throws IOException;
}
