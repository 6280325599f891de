/*
 * Inserts one entity through a shared statement: subclasses bind its fields in bind, and insert
 * acquires, binds, executes, and releases the statement even when a step throws.
 */
package room;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {
   public EntityInsertionAdapter(RoomDatabase database)
   {
      super(database);
   }

   protected abstract void bind(SupportSQLiteStatement statement, T entity);

   public final void insert(T entity)
   {
      final SupportSQLiteStatement stmt = acquire();
      try
      {
         bind(stmt, entity);
         stmt.executeInsert();
      }
      finally
      {
         release(stmt);
      }
   }
}
