/*
 * Collects per-class object encoders and value encoders, starting with value encoders for String,
 * Boolean and Date. Each renderer from createEncoder hands both maps to a new ObjectEncoderContext
 * on every write. The maps are read when writeTo runs, so classes registered after createEncoder
 * still affect renderers already created.
 */
package json.encoding;

import app.render.ObjectRenderer;
import app.render.ValueEncoder;
import app.render.RenderException;
import app.render.ObjectEncoder;
import app.render.ValueWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder {
	private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
	private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
	private static final ValueEncoder<Date> dateEncoder = new DateEncoder();
	
	private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
	private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
	
	public JsonEncoderBuilder() {
		objectEncoders = new HashMap<Class<?>, ObjectEncoder<?>> ();
		valueEncoders = new HashMap<Class<?>, ValueEncoder<?>> ();
		// Because these three are registered here, a later registerEncoder call for String,
		// Boolean or Date throws IllegalArgumentException.
		registerEncoder(String.class, stringEncoder);
		registerEncoder(Boolean.class, booleanEncoder);
		registerEncoder(Date.class, dateEncoder);
	}
	
	public ObjectRenderer createEncoder() {
		return new ObjectRenderer() {
			@Override
			public String toText(Object response) throws RenderException{
				StringWriter stringWriter = new StringWriter();
				try {
					writeTo(response, stringWriter);
				} catch (IOException ioe) {
					// This can never happen for a StringWriter.
				}
				return stringWriter.toString();
			}

			@Override
			public void writeTo(Object response, Writer writer) throws RenderException, IOException {
				// A new context is made for each call, so no encoding state carries from one write
				// to the next.
				ObjectEncoderContext context = new ObjectEncoderContext(writer, objectEncoders, valueEncoders);
				context.encode(response);
				// Flushing after encode pushes any output still held in the context to the
				// caller's writer.
				context.flush();
			}
		};
	}

	/**
	 * Object and value encoders are kept in separate maps, so one class can hold one of each, but
	 * a second encoder of the same kind throws.
	 */
	public <T> JsonEncoderBuilder registerObjectEncoder(Class<T> cls, ObjectEncoder<? super T> encoder) {
		if (objectEncoders.containsKey(cls)) {
			throw new IllegalArgumentException("Encoder already registered for " + cls.getName());
		}
		objectEncoders.put(cls, encoder);
		return this;
	}

	public <T> JsonEncoderBuilder registerEncoder(Class<T> cls, ValueEncoder<? super T> encoder) {
		if (valueEncoders.containsKey(cls)) {
			throw new IllegalArgumentException("Encoder already registered for " + cls.getName());
		}
		valueEncoders.put(cls, encoder);
		return this;
	}
	
	private static final class DateEncoder implements ValueEncoder<Date> {
		/**
		 * Dates are formatted in UTC with a literal Z, so the epoch start becomes
		 * "1970-01-01T00:00:00.000Z".
		 */
		private static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		static {
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		/**
		 * A SimpleDateFormat is not thread-safe, and this one is static and shared, so accept is
		 * synchronized.
		 */
		@Override
		public synchronized void accept(Date value, ValueWriter writer) throws IOException {
			writer.writeString(formatter.format(value));
		}
	}
}
