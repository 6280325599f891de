package room;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class EntityInsertionAdapter<T> extends SharedStatement {
   public EntityInsertionAdapter(h_2 database)
   {
      super(database);
   }

   protected abstract void bind(SqlStatement statement, T entity);

   /**
    * release runs in finally, so the shared statement is returned even when bind or executeInsert
    * throws.
    */
   public final void insert(T entity)
   {
      final SqlStatement stmt = acquire();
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
