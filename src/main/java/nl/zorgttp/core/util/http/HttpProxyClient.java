package nl.zorgttp.core.util.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Makes HTTP clients that go through the proxy the JVM is configured with (<code>http(s).proxyHost</code>,
 * <code>http(s).proxyPort</code>, <code>http.nonProxyHosts</code>).
 */
public class HttpProxyClient {

	/**
	 * @return a new client; the caller closes it.
	 */
	public CloseableHttpClient createHttpClient() {
		return HttpClients.createSystem();
	}
}
