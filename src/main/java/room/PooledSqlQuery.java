package room;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records arguments by position and replays them onto a real program in bindTo; idle instances
 * wait in a pool keyed by capacity.
 */
public class PooledSqlQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
   /**
    * One idle query per capacity: releasing a second with the same capacity replaces the first.
    * Accessed only while synchronized on the map.
    */
   static final TreeMap<Integer, PooledSqlQuery> pool = new TreeMap<>();
   final int capacity;
   final long[] longs;
   final double[] doubles;
   final String[] strings;
   final byte[][] blobs;
   int argCount;
   private final int[] types;
   private volatile String sql;

   /**
    * A generic purpose query interface is cached internally and might be acquired from the pool by
    * calling {@link #acquire(String, int)}.
    *
    * @param maximumArgumentCount The maximum number of arguments this generic query might have.
    */
   private PooledSqlQuery(int maximumArgumentCount)
   {
      capacity = maximumArgumentCount;
      // +1 is necessary because SQLite query arguments are 1 based.
      int limit = maximumArgumentCount + 1;
      types = new int[limit];
      longs = new long[limit];
      doubles = new double[limit];
      strings = new String[limit];
      blobs = new byte[limit][];
   }

   /**
    * Returns a query from the internal pool with at least the given argument capacity, or a new one,
    * and initializes it with the given SQL and argument count.
    *
    * @return A query instance initialized with the given SQL and argument count.
    */
   public static PooledSqlQuery acquire(String query, int argumentCount)
   {
      synchronized (pool)
      {
         // Smallest capacity not below argumentCount; with idle capacities 2, 5 and 9, a request
         // for 3 takes the 5.
         Map.Entry<Integer, PooledSqlQuery> entry = pool.ceilingEntry(argumentCount);

         if (entry != null)
         {
            pool.remove(entry.getKey());
            PooledSqlQuery sqlQuery = entry.getValue();
            sqlQuery.init(query, argumentCount);

            return sqlQuery;
         }
      }
      // Built outside the lock, with a capacity of exactly argumentCount.
      PooledSqlQuery sqlQuery = new PooledSqlQuery(argumentCount);
      sqlQuery.init(query, argumentCount);

      return sqlQuery;
   }

   private static void trimPool()
   {
      // Above 15 idle queries, the largest capacities are dropped until 10 remain; 16 entries lose
      // 6.
      if (pool.size() > 15)
      {
         int toBeRemoved = pool.size() - 10;
         Iterator<Integer> iterator = pool.descendingKeySet().iterator();
         while (toBeRemoved-- > 0)
         {
            iterator.next();
            iterator.remove();
         }
      }
   }

   // Argument types: 1 = null, 2 = long, 3 = double, 4 = string, 5 = blob.
   @Override
   public void bindNull(int position)
   {
      types[position] = 1;
   }

   @Override
   public void bindDouble(int position, double value)
   {
      types[position] = 3;
      doubles[position] = value;
   }

   @Override
   public String getSql()
   {
      return sql;
   }

   @Override
   public int getArgCount()
   {
      return argCount;
   }

   @Override
   public void clearBindings()
   {
      Arrays.fill(types, 1);
      Arrays.fill(strings, null);
      Arrays.fill(blobs, null);
   }

   @Override
   public void close()
   {
      // no-op
   }

   @Override
   public void bindTo(SupportSQLiteProgram statement)
   {
      // Position 0 is never bound. A type still 0 matches no case, so that argument is left
      // unbound.
      for (int i = 1; i <= argCount; i++)
      {
         int argType = types[i];
         switch (argType)
         {
            case 5:
               statement.bindBlob(i, blobs[i]);
               break;
            case 3:
               statement.bindDouble(i, doubles[i]);
               break;
            case 2:
               statement.bindLong(i, longs[i]);
               break;
            case 4:
               statement.bindString(i, strings[i]);
               break;
            case 1:
               statement.bindNull(i);
               break;
         }
      }
   }

   @Override
   public void bindString(int position, String value)
   {
      types[position] = 4;
      strings[position] = value;
   }

   @Override
   public void bindLong(int position, long value)
   {
      types[position] = 2;
      longs[position] = value;
   }

   /**
    * Only the SQL and count are reset; values and types from an earlier use stay until rebound.
    */
   void init(String query, int argumentCount)
   {
      sql = query;
      argCount = argumentCount;
   }

   /**
    * The caller must not touch this query afterwards, since the next acquire may hand it out.
    */
   public void release()
   {
      synchronized (pool)
      {
         pool.put(capacity, this);
         trimPool();
      }
   }

   @Override
   public void bindBlob(int position, byte[] value)
   {
      types[position] = 5;
      blobs[position] = value;
   }
}
