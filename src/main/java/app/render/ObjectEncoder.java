/*
 * Declares a one-method callback that writes a value of type T through a FieldWriter and may
 * report a RenderException besides I/O failures.
 */
package app.render;

import java.io.IOException;

/**
 * Receives one value for a target. It may fail with a rendering error or an I/O error.
 */
public interface ObjectEncoder<T> {

	void accept(T value, FieldWriter writer) throws RenderException, IOException;
}
