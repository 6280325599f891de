package json.encoding;

import android.util.JsonWriter;

import app.render.FieldWriter;
import app.render.PairWriter;
import app.render.RenderException;
import app.render.ValueSink;
import app.render.ValueWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one object graph as JSON. A class with a ValueSink becomes a JSON object whose fields the
 * sink puts; a class with a PairWriter becomes the single value it writes.
 */
final class ObjectEncoderContext implements FieldWriter, ValueWriter {
	private final JsonWriter jsonWriter;
	private final Map<Class<?>, ValueSink<?>> objectEncoders;
	private final Map<Class<?>, PairWriter<?>> valueEncoders;

	ObjectEncoderContext(Writer writer, Map<Class<?>, ValueSink<?>> objectEncoders, Map<Class<?>, PairWriter<?>> valueEncoders) {
		this.jsonWriter = new JsonWriter(writer);
		this.objectEncoders = objectEncoders;
		this.valueEncoders = valueEncoders;
	}

	@SuppressWarnings("unchecked")
	void encode(Object o) throws RenderException, IOException {
		if (o == null) {
			jsonWriter.nullValue();
		} else if (o instanceof Number) {
			jsonWriter.value((Number) o);
		} else if (o.getClass().isArray()) {
			jsonWriter.beginArray();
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
				putObject(String.valueOf(entry.getKey()), entry.getValue());
			}
			jsonWriter.endObject();
		} else if (objectEncoders.containsKey(o.getClass())) {
			jsonWriter.beginObject();
			((ValueSink<Object>) objectEncoders.get(o.getClass())).accept(o, this);
			jsonWriter.endObject();
		} else if (valueEncoders.containsKey(o.getClass())) {
			((PairWriter<Object>) valueEncoders.get(o.getClass())).accept(o, this);
		} else {
			throw new RenderException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
		}
	}

	void flush() throws IOException {
		jsonWriter.flush();
	}

	@Override
	public FieldWriter putObject(String fieldName, Object value) throws RenderException, IOException {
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
