/*
 * Checks the JSON encoder that JsonEncoderBuilder builds, using the ObjectRenderer it returns.
 * renderer() registers a field-by-field encoder for Road and a value encoder for Level, and each
 * test renders a list with toText. The tests fix the exact text for nested values. They expect a
 * RenderException for a class with no encoder and an IllegalArgumentException when an encoder is
 * registered for String. They also expect correct dates when four threads share one renderer.
 */
package json.encoding;

import android.app.Application;
import static org.junit.Assert.assertEquals;

import app.render.ObjectRenderer;
import app.render.RenderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonEncoderBuilderTest {

    /**
     * Carries one field for each kind of value the Road encoder writes: text, int, Date and enum.
     */
    static final class Road {
        final String name;
        final int km;
        final Date updated;
        final Level level;
        Road(String name, int km, Date updated, Level level) {
            this.name = name;
            this.km = km;
            this.updated = updated;
            this.level = level;
        }
    }

    enum Level { SLOW, FAST }

    /**
     * Builds a new renderer on every call. One Road render covers a primitive int and long, the
     * Date itself, a Level, a List holding null, an int array and a Map. The expected text in
     * objectEncodesToJson puts the keys in the order they are put here. Level gets a value encoder
     * that writes its lower-cased name, so SLOW becomes "slow".
     */
    private static ObjectRenderer renderer() {
        return new JsonEncoderBuilder()
                .registerObjectEncoder(Road.class, (road, fields) -> fields
                        .putObject("name", road.name)
                        .putInt("km", road.km)
                        .putLong("ms", road.updated.getTime())
                        .putObject("updated", road.updated)
                        .putObject("level", road.level)
                        .putObject("tags", Arrays.asList(true, null, 2.5))
                        .putObject("ids", new int[] {1, 2})
                        .putObject("extra", Collections.singletonMap("open", false)))
                .registerEncoder(Level.class, (level, value) -> value.writeString(level.name().toLowerCase()))
                .createEncoder();
    }

    @Test
    public void objectEncodesToJson() throws Exception {
        // The Date of 1000 ms appears twice: as the number 1000 under ms, from getTime, and under
        // updated as UTC text with milliseconds, 1970-01-01T00:00:01.000Z. The null element of the
        // outer list renders as JSON null, not as an error.
        assertEquals("[{\"name\":\"N1\",\"km\":42,\"ms\":1000,\"updated\":\"1970-01-01T00:00:01.000Z\","
                        + "\"level\":\"slow\",\"tags\":[true,null,2.5],\"ids\":[1,2],\"extra\":{\"open\":false}},null]",
                renderer().toText(Arrays.asList(new Road("N1", 42, new Date(1000), Level.SLOW), null)));
    }

    @Test(expected = RenderException.class)
    public void unregisteredClassFails() throws Exception {
        // A bare Object has no registered encoder, so toText must throw RenderException.
        renderer().toText(Collections.singletonList(new Object()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void builtInEncoderCannotBeReplaced() {
        // String already has a built-in encoder, so the builder must reject this registration at
        // once, before createEncoder is ever called.
        new JsonEncoderBuilder().registerEncoder(String.class, (s, value) -> value.writeString(s));
    }

    @Test
    public void datesRenderRightFromSeveralThreadsAtOnce() throws Exception {
        // All four jobs share this one renderer, so dates from different threads pass through it
        // at the same time.
        ObjectRenderer renderer = renderer();
        List<Callable<Integer>> jobs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each thread starts from its own base, so the four threads render different dates and
            // any state crossing between them shows up as a mismatch.
            long base = t * 977_000_000_000L;
            jobs.add(() -> {
                // Each job makes its own SimpleDateFormat, because one instance must not be used
                // by several threads at once. It gives the expected UTC text without going through
                // the renderer.
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                int wrong = 0;
                for (int i = 0; i < 2000; i++) {
                    // Steps of 86,400,123 ms move each date on by one day and 123 ms, so the day,
                    // time and millisecond fields all vary across the 2000 dates.
                    Date d = new Date(base + i * 86_400_123L);
                    // A one-element list renders as a JSON array holding the quoted date.
                    // Mismatches are counted instead of asserted, so each job runs to its end.
                    if (!renderer.toText(Collections.singletonList(d)).equals("[\"" + utc.format(d) + "\"]")) wrong++;
                }
                return wrong;
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // invokeAll waits for every job. get() rethrows any exception a job threw, and each
            // job must report zero wrong renders.
            for (Future<Integer> wrong : pool.invokeAll(jobs)) assertEquals(0, (int) wrong.get());
        } finally {
            // Shutting down in finally releases the pool's threads even when an assertion fails.
            pool.shutdown();
        }
    }
}
