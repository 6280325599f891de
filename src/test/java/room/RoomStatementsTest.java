/*
 * Exercises EntityInsertionAdapter and PooledSqlQuery against a real SQLite database opened
 * through a hand-written RoomDatabase. Db creates the single road table in its open helper's
 * onCreate. open() initialises Db with a null database name, which gives an in-memory database.
 * The test inserts two rows with the adapter and reads them back through pooled queries. It also
 * checks that a released query is handed out again.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Executors;

/** The library needs no app: the plain Application runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomStatementsTest {

    static final class Road {
        final String name;
        final double speed;
        Road(String name, double speed) {
            this.name = name;
            this.speed = speed;
        }
    }

    /**
     * Implements by hand the three members that RoomDatabase leaves abstract: the open helper, the
     * invalidation tracker and clearAllTables.
     */
    static final class Db extends RoomDatabase {
        @Override
        protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
            // The callback declares version 1 and has an empty onUpgrade, so only onCreate runs,
            // when the in-memory database is first opened.
            return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                    .name(config.name)
                    .callback(new SupportSQLiteOpenHelper.Callback(1) {
                        @Override
                        public void onCreate(SupportSQLiteDatabase db) {
                            // The insert never fills map, so every row has a NULL map, which the
                            // last query in the test relies on.
                            db.execSQL("CREATE TABLE road (id INTEGER PRIMARY KEY, name TEXT, speed REAL, map BLOB)");
                        }

                        @Override
                        public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                        }
                    }).build());
        }

        @Override
        protected InvalidationTracker createInvalidationTracker() {
            // The tracker watches road, the only table.
            return new InvalidationTracker(this, "road");
        }

        @Override
        public void clearAllTables() {
        }
    }

    private static Db open() {
        Db db = new Db();
        // Passes the application context, a null name, the framework SQLite factory and an empty
        // migration container. It also passes no callbacks, allows queries on the calling thread,
        // uses TRUNCATE journaling, gives a single-thread query executor and requires no
        // migrations.
        db.init(new DatabaseConfiguration(RuntimeEnvironment.getApplication(), null, new FrameworkSQLiteOpenHelperFactory(),
                new RoomDatabase.MigrationContainer(), null, true, RoomDatabase.JournalMode.TRUNCATE,
                Executors.newSingleThreadExecutor(), false, Collections.<Integer>emptySet()));
        return db;
    }

    @Test
    public void insertAndPooledQueryRun() {
        Db db = open();
        // Binds each Road by position, starting at 1, to the two placeholders of the INSERT
        // returned by createQuery.
        EntityInsertionAdapter<Road> adapter = new EntityInsertionAdapter<Road>(db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, Road road) {
                statement.bindString(1, road.name);
                statement.bindDouble(2, road.speed);
            }

            @Override
            protected String createQuery() {
                return "INSERT INTO road (name, speed) VALUES (?, ?)";
            }
        };
        // Inserts two rows: N1 at 87.5 and N3 at 42. Because the table starts empty, the INTEGER
        // PRIMARY KEY gives them ids 1 and 2.
        adapter.insert(new Road("N1", 87.5));
        adapter.insert(new Road("N3", 42));

        // Asks the pool for a query with room for 2 arguments. The bound values filter on speed
        // over 50 and name not N2, and only N1 passes.
        PooledSqlQuery query = PooledSqlQuery.acquire("SELECT name, speed, map FROM road WHERE speed > ? AND name <> ?", 2);
        query.bindDouble(1, 50);
        query.bindString(2, "N2");
        Cursor cursor = db.query(query);
        assertTrue(cursor.moveToFirst());
        assertEquals("N1", cursor.getString(0));
        assertEquals(87.5, cursor.getDouble(1), 0);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // Hands the query back to the pool, so the next acquire may reuse it.
        query.release();

        // the pool hands out the smallest idle query that is large enough
        PooledSqlQuery again = PooledSqlQuery.acquire("SELECT count(*) FROM road WHERE id = ?", 1);
        // The released query holds 2 arguments, which is enough for this query's 1, so the same
        // object comes back.
        assertSame(query, again);
        // Clears the two values left over from the first query before the single new one is bound.
        again.clearBindings();
        // Id 2 is N3, so count(*) is 1.
        again.bindLong(1, 2);
        cursor = db.query(again);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        // a blob and a null bind too
        PooledSqlQuery blob = PooledSqlQuery.acquire("SELECT count(*) FROM road WHERE map IS ? OR map = ?", 2);
        // map IS NULL holds for both rows, because neither was given a map, and map = the one-byte
        // blob matches none, so the count is 2.
        blob.bindNull(1);
        blob.bindBlob(2, new byte[] {1});
        cursor = db.query(blob);
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(0));
        cursor.close();
        db.close();
    }
}
