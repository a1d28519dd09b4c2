/*
 * Builds a form-encoded TRES encryption request from labelled values and posts it during
 * construction, leaving the outcome in the inherited TresPost state for TresEncryptionService to
 * read. The body holds the joined values, the se flag and, for unsalted requests, the si flag,
 * followed by the credential fields. A second constructor fills result from a ready map of TRES
 * output without posting, and records the same labels.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.http.HttpException;
import org.xml.sax.SAXException;

class TresEncryption extends TresPost {


	public TresEncryption(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials){
		// Delegates with a null HTTP client.
		this(input, salted, withSI, credentials, null);
	}
	public TresEncryption(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials, HttpProxyClient httpProxyBuilder) {
		
		this.httpClientFactory = httpProxyBuilder;
		convertToEncryptionRequest(input, salted, withSI, credentials);
		
		doPost(credentials.getTresEncryptionURL());
	}

	/**
	 * Checked exceptions are recorded in success and exception; a RuntimeException is not caught
	 * here and propagates out of the constructor.
	 */
	void doPost(String url) {

		try {
			String response = postToTres(url);
			
			parseResult(response);
		} catch (SAXException | URISyntaxException | IOException | HttpException e) {
			success = false;
			exception = e;
		}
	}
	
	
	TresEncryption(Map<String, String> input, Map<String, String> tresOutput){
		
			List<Integer> errors = new ArrayList<>();
			for(String label: input.keySet()){
				labels.add(label);
				
				String value = tresOutput.get(label);
				Integer error = parseErrorCode(value);
				if(error != null)
					errors.add(error);
				
				result.put(label, value);
			}
	}



	private void convertToEncryptionRequest(Map<String, String> input, boolean salted, boolean withSI, TresCredentialsBean credentials) {
		
		StringBuilder buf = new StringBuilder();
		
		for(Map.Entry<String, String> e: input.entrySet()){
			
			labels.add(e.getKey());
			
			// The separator goes before every value after the first, because labels already
			// includes the current entry.
			if(labels.size()>1)buf.append(separator);
			buf.append(TresPost.toUTF8UrlEncoded(e.getValue()));
		}
		
		buf.insert(0, "text=");

		// Inserted in front of "text=", so two values give "separator=S&text=aSb".
		if(labels.size()>1) buf.insert(0, "separator="+separator+"&");
		
		
		// Salted requests send only "&se=true"; unsalted ones also send si, e.g. salted false with
		// withSI true gives "&se=false&si=true".
		if(!salted){
			
			buf.append("&se=false&si=");
			if(withSI){
			
				buf.append("true");
			} else {
			
				buf.append("false");
			}
			
		} else {
		
			buf.append("&se=true");
		}
		
		buf.append("&");
		buf.append(credentials.asRequestPostData());
		
		this.request = buf.toString();
		
	}


}
