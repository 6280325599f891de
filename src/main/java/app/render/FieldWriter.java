/*
 * Chained writer of named fields; each put returns a FieldWriter so calls can be strung together.
 */
package app.render;

import java.io.IOException;

public interface FieldWriter {

	FieldWriter putObject(String fieldName, Object value) throws RenderException, IOException;

	FieldWriter putLong(String fieldName, long value) throws IOException;

	FieldWriter putInt(String fieldName, int value) throws IOException;
}
