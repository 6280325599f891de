/*
 * Serializes values recursively through one JsonWriter. encode writes nulls, numbers, arrays,
 * collections and maps itself and hands other classes to the registered encoders. Those encoders
 * call back into putObject, putInt, putLong, writeString or writeBoolean on this same context, so
 * nested objects go to the same stream in order. Callers call flush after the top-level encode so
 * that the output reaches the Writer.
 */
package json.encoding;

import android.util.JsonWriter;

import app.render.FieldWriter;
import app.render.ValueEncoder;
import app.render.RenderException;
import app.render.ObjectEncoder;
import app.render.ValueWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one object graph as JSON. A class with an ObjectEncoder becomes a JSON object whose fields
 * the encoder puts; a class with a ValueEncoder becomes the single value it writes.
 */
final class ObjectEncoderContext implements FieldWriter, ValueWriter {
	private final JsonWriter jsonWriter;
	private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
	private final Map<Class<?>, ValueEncoder<?>> valueEncoders;

	ObjectEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders, Map<Class<?>, ValueEncoder<?>> valueEncoders) {
		this.jsonWriter = new JsonWriter(writer);
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
	}

	@SuppressWarnings("unchecked")
	void encode(Object o) throws RenderException, IOException {
		// Strings and Booleans have no branch of their own, so they too need a registered
		// ValueEncoder or they reach the exception.
		if (o == null) {
			jsonWriter.nullValue();
		} else if (o instanceof Number) {
			jsonWriter.value((Number) o);
		} else if (o.getClass().isArray()) {
			jsonWriter.beginArray();
			// Array.get boxes primitive elements, so an int[] yields Integers, and each one takes
			// the Number branch.
			for (int i = 0, n = Array.getLength(o); i < n; i++) {
				encode(Array.get(o, i));
			}
			jsonWriter.endArray();
		} else if (o instanceof Collection) {
			jsonWriter.beginArray();
			for (Object item : (Collection<?>) o) {
				encode(item);
			}
			jsonWriter.endArray();
		} else if (o instanceof Map) {
			jsonWriter.beginObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
				// Keys become text through String.valueOf, so a key of 1 is written as "1" and a
				// null key as "null".
				putObject(String.valueOf(entry.getKey()), entry.getValue());
			}
			jsonWriter.endObject();
		} else if (objectEncoders.containsKey(o.getClass())) {
			// Object encoders are checked before value encoders, so a class registered in both
			// maps is written as a JSON object.
			jsonWriter.beginObject();
			((ObjectEncoder<Object>) objectEncoders.get(o.getClass())).accept(o, this);
			jsonWriter.endObject();
		} else if (valueEncoders.containsKey(o.getClass())) {
			((ValueEncoder<Object>) valueEncoders.get(o.getClass())).accept(o, this);
		} else {
			throw new RenderException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
		}
	}

	void flush() throws IOException {
		jsonWriter.flush();
	}

	@Override
	public FieldWriter putObject(String fieldName, Object value) throws RenderException, IOException {
		// The field name is written first, so the value encoded next becomes that field's value
		// inside the enclosing object.
		jsonWriter.name(fieldName);
		encode(value);
		return this;
	}

	@Override
	public FieldWriter putLong(String fieldName, long value) throws IOException {
		jsonWriter.name(fieldName).value(value);
		return this;
	}

	@Override
	public FieldWriter putInt(String fieldName, int value) throws IOException {
		jsonWriter.name(fieldName).value(value);
		return this;
	}

	@Override
	public ValueWriter writeString(String value) throws IOException {
		jsonWriter.value(value);
		return this;
	}

	@Override
	public ValueWriter writeBoolean(boolean value) throws IOException {
		jsonWriter.value(value);
		return this;
	}
}
