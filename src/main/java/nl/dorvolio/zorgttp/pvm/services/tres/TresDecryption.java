/*
 * Builds a form-encoded TRES decryption request from labelled values and posts it during
 * construction. The outcome is kept in the inherited TresPost state: success, exception and
 * result. A second constructor fills result from a ready map of TRES output without posting.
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

class TresDecryption extends TresPost {
	
	public TresDecryption(Map<String, String> input, TresCredentialsBean credentials, HttpProxyClient httpProxyBuilder) {
		
		this.httpClientFactory = httpProxyBuilder;
		convertToDecryptionRequest(input, credentials);
		
		doPost(credentials.getTresDecryptionURL());
	}

	/**
	 * Every listed exception, runtime ones included, is recorded in success and exception instead
	 * of being thrown, so callers must check the object afterwards.
	 */
	void doPost(String url) {

		try {
			String response = postToTres(url);
			parseResult(response);
		} catch (SAXException | URISyntaxException | IOException | RuntimeException | HttpException e) {
			success = false;
			exception = e;
		}
	}
	
	
	/**
	 * Labels missing from tresOutput get a null value in result.
	 */
	TresDecryption(Map<String, String> input, Map<String, String> tresOutput){
		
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



	/**
	 * Values are joined in the map's iteration order, and the labels are recorded in that same
	 * order. A separator parameter is sent only for more than one value: two values a and b give
	 * "separator=S&text=aSb&" followed by the credentials.
	 */
	private void convertToDecryptionRequest(Map<String, String> input, TresCredentialsBean credentials) {
		
		StringBuilder buf = new StringBuilder();
		
		for(Map.Entry<String, String> e: input.entrySet()){
			
			labels.add(e.getKey());
			
			if(labels.size()>1)buf.append(separator);
			buf.append(TresPost.toUTF8UrlEncoded(e.getValue()));
		}
		
		buf.insert(0, "text=");

		if(labels.size()>1) buf.insert(0, "separator="+separator+"&");
		
		buf.append("&");
		buf.append(credentials.asRequestPostData());

		this.request = buf.toString();
		
	}


}
