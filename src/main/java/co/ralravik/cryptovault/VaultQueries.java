package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.model.CertificateRevocationList;
import co.ralravik.cryptovault.model.ConfigurationProperty;
import co.ralravik.cryptovault.model.KeyStorage;
import co.ralravik.cryptovault.model.api.ConnectionProvider;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.DatabaseErrorMessages;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Canned ORMLite lookups.
 *
 * <p>{@link #listEntries} pulls the full set of domain records;
 * {@link #findOrCreate} is the "get the row, create if absent" helper.
 */
public final class VaultQueries
{
	private static final String columnName = "property".intern();

	/**
	 * Returns every {@link KeyStorage} in the vault.
	 *
	 * @param connectionProvider the open connection.
	 * @return all entries.
	 * @throws CryptoVaultException when reading fails.
	 */
	public static List<KeyStorage> listEntries(final ConnectionProvider connectionProvider) throws CryptoVaultException
	{
		final byte[] secret = connectionProvider.getSecret();
		try
		{
			final DaoRepository<KeyStorage> repo = new DaoRepository<>(KeyStorage.class, connectionProvider);
			final QueryBuilder<KeyStorage, ?> builder = repo.getDao().queryBuilder();
			final PreparedQuery<KeyStorage> query = builder.prepare();

			return repo.getDao().query(query);
		}
		catch (SQLException e)
		{
			throw new CryptoVaultException(e, DatabaseErrorMessages.queryFailed());
		}
		finally
		{
			CodecUtils.wipe(secret);
		}
	}

	/**
	 * Returns every {@link CertificateRevocationList} in the vault.
	 *
	 * @param connectionProvider the open connection.
	 * @return all certificate revocation lists.
	 * @throws CryptoVaultException when reading fails.
	 */
	public static List<CertificateRevocationList> listAll(final ConnectionProvider connectionProvider) throws CryptoVaultException
	{
		final byte[] secret = connectionProvider.getSecret();
		try
		{
			final DaoRepository<CertificateRevocationList> repo = new DaoRepository<>(CertificateRevocationList.class, connectionProvider);
			return repo.getDao().queryForAll();
		}
		catch (SQLException e)
		{
			throw new CryptoVaultException(e, DatabaseErrorMessages.queryFailed());
		}
		finally
		{
			CodecUtils.wipe(secret);
		}
	}

	/**
	 * Finds the {@link ConfigurationProperty}
	 * row whose lookup column equals {@code name}, creating
	 * (persisting) it with a null value when it is absent.
	 *
	 * @param name               the value to look up.
	 * @param connectionProvider the open connection.
	 * @return the existing or freshly created property row.
	 * @throws CryptoVaultException when reading or creating fails.
	 */
	public static ConfigurationProperty findOrCreate(final String name, final ConnectionProvider connectionProvider) throws CryptoVaultException
	{
		final DaoRepository<ConfigurationProperty> repo = new DaoRepository<>(ConfigurationProperty.class, connectionProvider);
		final QueryBuilder<ConfigurationProperty, ?> builder = repo.getDao().queryBuilder();
		final byte[] secret = connectionProvider.getSecret();
		try
		{
			builder.where().eq(columnName, name);
			final PreparedQuery<ConfigurationProperty> query = builder.prepare();

			ConfigurationProperty property = repo.getDao().queryForFirst(query);
			if (property == null)
			{
				property = new ConfigurationProperty(name, null);
				property.updateHmac(secret);
				repo.insert(property);
				property = repo.getDao().queryForFirst(query);
			}

			return property;
		}
		catch (SQLException e)
		{
			throw new CryptoVaultException(e, DatabaseErrorMessages.queryFailed());
		}
		finally
		{
			CodecUtils.wipe(secret);
		}
	}
}
