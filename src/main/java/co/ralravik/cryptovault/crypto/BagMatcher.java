/*
 * Base for per-bag callbacks: constructor arguments are kept in arguments, and match examines one
 * bag per call.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

	abstract class BagMatcher
	{
		protected Object[] arguments;


		BagMatcher(Object ... arguments)
		{
			this.arguments = arguments;
		}


		abstract Object match(Object ... parameters) throws CryptoVaultException;
	}
