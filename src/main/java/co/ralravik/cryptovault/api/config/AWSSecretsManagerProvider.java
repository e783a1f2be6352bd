/*
 * Fetches a secret from AWS Secrets Manager and turns its JSON text into plain Java maps and
 * lists. The constructor builds one client for the configured region. getAWSSecret asks that
 * client for the current version of a secret, parses the secret string and hands the parsed object
 * to toMap, which recurses with toList through nested objects and arrays. Lookup, request and
 * parse failures, and a secret with no string value, all surface as CryptoVaultException with the
 * same retrieval message.
 */
package co.ralravik.cryptovault.api.config;

import co.ralravik.cryptovault.api.AWSSecretsManagerConfiguration;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ConfigurationErrorMessages;

import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.amazonaws.services.secretsmanager.model.InvalidParameterException;
import com.amazonaws.services.secretsmanager.model.InvalidRequestException;
import com.amazonaws.services.secretsmanager.model.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

	public class AWSSecretsManagerProvider {

		AWSSecretsManager client;
		/**
		 * Version stage label sent with every request, so only the version currently marked as
		 * current is read.
		 */
		private static final String versionStage = "AWSCURRENT".intern();

		public AWSSecretsManagerProvider(AWSSecretsManagerConfiguration config) {

			// The region comes from the configuration, and credentials are resolved through the
			// SDK builder's standard defaults.
			AWSSecretsManagerClientBuilder amCli = AWSSecretsManagerClientBuilder.standard().withRegion(config.getRegion());
			client = amCli.build();
		}

		public Map<String, Object> getAWSSecret(String secretId) throws CryptoVaultException
		{

		GetSecretValueRequest getSecretValueRequest = new GetSecretValueRequest()
					.withSecretId(secretId).withVersionStage(versionStage);
		GetSecretValueResult getSecretValueResult = null;

		try
		{
			// Only the three exception types caught below are wrapped; other service errors are
			// not caught here and reach the caller as thrown.
			getSecretValueResult = client.getSecretValue(getSecretValueRequest);
		}
		catch(ResourceNotFoundException e)
		{
			throw new CryptoVaultException(e, ConfigurationErrorMessages.secretRetrievalError());
		}
		catch(InvalidRequestException e)
		{
			throw new CryptoVaultException(e, ConfigurationErrorMessages.secretRetrievalError());
		}
		catch(InvalidParameterException e)
		{
			throw new CryptoVaultException(e, ConfigurationErrorMessages.secretRetrievalError());
		}
		
		String secretString = getSecretValueResult.getSecretString();
		Map<String, Object> secretsMap = null;
	    
		// A secret stored as binary has no secret string, so it is rejected here instead of being
		// parsed.
		if (secretString == null) 
				throw new CryptoVaultException(ConfigurationErrorMessages.secretRetrievalError());
		
		JSONParser parser = new JSONParser();
		try {
			// The top-level JSON value is cast to an object, so the secret is expected to be a
			// JSON object of key/value pairs.
			JSONObject jsonObject = (JSONObject) parser.parse(secretString);

			secretsMap = toMap(jsonObject);
		} catch (ParseException e) {
			throw new CryptoVaultException(e, ConfigurationErrorMessages.secretRetrievalError());
		}
		
		return secretsMap;

	}
	
	
	/**
	 * Copies a JSON object into a new HashMap, replacing nested arrays with lists and nested
	 * objects with maps at every depth, while scalars keep the types the parser produced. For
	 * {"a":[1,{"b":2}]}, the result maps a to a list holding 1 and a map of b to 2.
	 */
	public static Map<String, Object> toMap(JSONObject object)  {
	    Map<String, Object> map = new HashMap<String, Object>();

	    Iterator<String> keysItr = object.keySet().iterator();
	    while(keysItr.hasNext()) {
	        String key = keysItr.next();
	        Object value = object.get(key);

	        if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
	        }

	        else if(value instanceof JSONObject) {
	        	value = toMap((JSONObject) value);
	        }

	        map.put(key, value);
	    }	    
	    
	    return map;
	}

	/**
	 * Does the same conversion for arrays and keeps element order; nested arrays become lists and
	 * nested objects become maps through mutual recursion with toMap.
	 */
	public static List<Object> toList(JSONArray array) {
	    List<Object> list = new ArrayList<Object>();
	    for(int i = 0; i < array.size(); i++) {
	        Object value = array.get(i);

	        if(value instanceof JSONArray) {
	            value = toList((JSONArray) value);
	        }
	        else if(value instanceof JSONObject) {
	            value = toMap((JSONObject) value);
	        }
	        list.add(value);
	    }
	    return list;
	}

}
