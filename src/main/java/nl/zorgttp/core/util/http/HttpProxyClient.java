package nl.zorgttp.core.util.http;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

/**
 * Makes Apache HttpClients, through an HTTP proxy when a proxy host is set. Each call gives a new client; the
 * caller closes it.
 */
public class HttpProxyClient {
	private static final Logger logger = Logger.getLogger(HttpProxyClient.class);

	private String proxyHost;
	/**
	 * Used only when a proxy host is set.
	 */
	private int proxyPort = 8080;

	public CloseableHttpClient createHttpClient() {
		HttpClientBuilder builder = HttpClientBuilder.create();
		// A blank or null host means a direct connection. The host is trimmed for HttpHost but
		// logged as given.
		if (StringUtils.isNotBlank(proxyHost)) {
			logger.debug("HTTP through proxy " + proxyHost + ":" + proxyPort);
			builder.setProxy(new HttpHost(proxyHost.trim(), proxyPort));
		}
		return builder.build();
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
}
