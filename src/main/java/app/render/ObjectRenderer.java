/*
 * Renders an object either to a string or into a given Writer.
 */
package app.render;

import java.io.IOException;
import java.io.Writer;

public interface ObjectRenderer {

	String toText(Object direct) throws RenderException;

	void writeTo(Object direct, Writer writer) throws RenderException, IOException;
}
