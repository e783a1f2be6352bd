/*
 * Wraps ORMLite data access for one entity class with Integer ids, using the connection source
 * taken from a ConnectionProvider at construction. Each operation gets a DAO from DaoManager for
 * that source and class, makes one call, and turns any SQLException into a CryptoVaultException
 * with a generic database error message. Writes check how many rows changed and report a wrong
 * count as a CryptoVaultException too. Deletes also read the shared static pendingCount, which
 * changes how the row count is judged.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.model.api.ConnectionProvider;
import co.ralravik.cryptovault.util.messages.DatabaseErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DaoRepository<T>
{
   final Class<T> entityClass;
   private final ConnectionSource source;

   public DaoRepository(Class<T> entityClass, ConnectionProvider connectionProvider) throws CryptoVaultException
   {
      this.entityClass = entityClass;
      // Any CryptoVaultException from getConnectionSource leaves the constructor unwrapped.
      this.source = connectionProvider.getConnectionSource();
   }

   public final void insert(T entity) throws CryptoVaultException
   {
      try
      {
         Dao<T, Integer> dao = DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass);
         int resultCount = dao.create(entity);

         // Only exactly one inserted row counts as success; zero or several rows are reported as a
         // count mismatch.
         if (resultCount != 1)
            throw new CryptoVaultException(MessageCatalog.recordCountMismatch());
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   public final T findById(Integer id) throws CryptoVaultException
   {
      try
      {
         Dao<T, Integer> dao = DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass);
         return dao.queryForId(id);
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   public final List<T> findByField(String columnName, Object columnValue) throws CryptoVaultException
   {
      try
      {
         Dao<T, Integer> dao = DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass);
         QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
         // Builds a single column-equals-value condition; a query that matches nothing gives an
         // empty list.
         queryBuilder.where().eq(columnName, columnValue);
         PreparedQuery<T> preparedQuery = queryBuilder.prepare();
         return dao.query(preparedQuery);
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   public final void delete(T entity) throws CryptoVaultException
   {
      // Passes true, so a delete that removes no row is an error.
      deleteRecord(entity, true);
   }

   public final void deleteRecord(T entity, boolean errorIfMissing) throws CryptoVaultException
   {
      try
      {
         Dao<T, Integer> dao = DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass);
         int resultCount = dao.delete(entity);
         // While pendingCount is nonzero, a delete fails if it removed any row. When pendingCount
         // is 0, a count other than one fails only if errorIfMissing is true, so deleteRecord(e,
         // false) accepts zero rows without error.
         if (pendingCount != 0)
         {
            if (resultCount != 0)
               throw new CryptoVaultException(MessageCatalog.recordCountMismatch());
         }
         else if (resultCount != 1)
            if (errorIfMissing)
               throw new CryptoVaultException(MessageCatalog.recordCountMismatch());
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   public final void update(T entity) throws CryptoVaultException
   {
      try
      {
         // As in insert, exactly one updated row is required.
         int resultCount = DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass).update(entity);

         if (resultCount != 1)
            throw new CryptoVaultException(MessageCatalog.recordCountMismatch());
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   /**
    * Gives callers the raw DAO for queries the methods above do not cover.
    */
   public final Dao<T, Integer> getDao() throws CryptoVaultException
   {
      try
      {
         return DaoManager.<Dao<T, Integer>, T> createDao(source, entityClass);
      }
      catch (SQLException e)
      {
         throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
      }
   }

   /**
    * Shared by every repository instance of every entity type, and read by deleteRecord.
    */
   public static int pendingCount;
}
