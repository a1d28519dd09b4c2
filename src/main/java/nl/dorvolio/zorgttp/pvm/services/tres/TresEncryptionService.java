/*
 * Encrypts label-to-value maps through TRES. Each call builds a TresEncryption from the stored
 * credentials and HTTP client, and that object posts at once. The call returns the parsed result,
 * or throws IllegalStateException carrying the recorded cause when the post did not succeed.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.Map;

import nl.zorgttp.core.util.http.HttpProxyClient;

public class TresEncryptionService {



	private TresCredentialsBean credentials;
	private boolean useSalt=true;
	private boolean withSearchImage=false;
	
	private HttpProxyClient httpClientFactory;


	/**
	 * Uses the configured defaults: salted, without search image unless changed by the setters.
	 */
	public Map<String, String> encrypt(Map<String, String> input){

		return encrypt(input, useSalt, withSearchImage);
	}

	public Map<String, String> encrypt(Map<String, String> input, boolean salted, boolean withSI){

		TresEncryption tres = new TresEncryption(input, salted, withSI, credentials, httpClientFactory);
		if (!tres.isSuccess())
			throw new IllegalStateException("TRES encryption failed", tres.exception);
	
		return tres.getResult();
	}


	public void setUseSalt(boolean useSalt) {
		this.useSalt = useSalt;
	}





	public void setWithSearchImage(boolean withSearchImage) {
		this.withSearchImage = withSearchImage;
	}

	public void setCredentials(TresCredentialsBean credentials) {
		this.credentials = credentials;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}
	
	
}
