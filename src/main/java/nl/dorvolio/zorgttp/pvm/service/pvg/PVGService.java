/*
 * Posts a packed zip once for each route name in the route certificates, sharing one HTTP client.
 * The outcome is written into the wizard state as a sending result code and a message. If sending
 * is switched off in the properties, nothing goes over the network, the result is 5 and the exit
 * code is 0. If every post succeeds, the result is 1 and the exit code 0. Any failure gives result
 * 2 and exit code 30.
 */
package nl.dorvolio.zorgttp.pvm.service.pvg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Uploads the packed delivery to the PVG service at <code>pvg.url</code>, once for every destination
 * (query parameters <code>file</code> and <code>route</code>), over https with the user's PKCS12
 * certificate as client key. Keeps the package locally when sending is switched off.
 */
public class PVGService {
	private static final Logger logger = Logger.getLogger(PVGService.class);

	private RouteCertificates routeCertificates;
	private PropertiesUtil propertiesUtil;

	public RouteCertificates listDestinations() {
		return routeCertificates;
	}

	/**
	 * @return the exit code: 0 when sent or kept locally, 30 when sending failed.
	 */
	public int sendToDestinations(String filename, WizardState wizardState) throws TechErrorException {
		File zip = new File(filename);
		// This check comes before any client is built, so no certificate is loaded when sending is
		// off.
		if (!propertiesUtil.isPvgTryToSend()) {
			wizardState.setSendingResult(5);
			wizardState.setUploadingMsg("Sending is switched off, the package stays at " + zip.getAbsolutePath());
			logger.info(wizardState.getUploadingMsg());
			return 0;
		}
		// The names are gathered before the client opens, so the success message can list them
		// all. With no destinations, nothing is posted, yet the result is still 1.
		List<String> routes = new ArrayList<String>();
		for (Destination destination : routeCertificates.getDestinations()) {
			routes.add(destination.getName());
		}
		try (CloseableHttpClient client = createHttpClient()) {
			for (String route : routes) {
				// Both query values are URL-encoded as UTF-8. For example, route "a b" becomes
				// "a+b".
				HttpPost post = new HttpPost(propertiesUtil.getPvgUrl() + "?file=" + URLEncoder.encode(zip.getName(), "UTF-8")
						+ "&route=" + URLEncoder.encode(route, "UTF-8"));
				post.setEntity(new FileEntity(zip, ContentType.create("application/zip")));
				try (CloseableHttpResponse response = client.execute(post)) {
					// The body is read before the status check so it can go into the failure
					// message.
					String answer = EntityUtils.toString(response.getEntity());
					// Integer division keeps statuses 200 to 299. For example, 204/100 is 2 and
					// passes, while 302/100 is 3 and fails.
					if (response.getStatusLine().getStatusCode() / 100 != 2) {
						// Throwing leaves the loop, so later routes are not tried. Routes that
						// already accepted the file stay sent, even though the result becomes 2.
						throw new IllegalStateException("PVG answered " + response.getStatusLine() + ": " + answer);
					}
				}
			}
			wizardState.setSendingResult(1);
			wizardState.setUploadingMsg("Sent " + zip.getName() + " to " + propertiesUtil.getPvgUrl() + " " + routes);
			logger.info(wizardState.getUploadingMsg());
			return 0;
		} catch (Exception e) {
			logger.error("Sending " + zip + " failed", e);
			wizardState.setSendingResult(2);
			wizardState.setUploadingMsg("Sending failed: " + e);
			return 30;
		}
	}

	private CloseableHttpClient createHttpClient() throws Exception {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		String p12File = propertiesUtil.getP12File();
		// The prefix test ignores case. Without an https URL and a non-blank p12 file, the client
		// has no client key and relies on system properties alone.
		if (StringUtils.startsWithIgnoreCase(propertiesUtil.getPvgUrl(), "https:") && StringUtils.isNotBlank(p12File)) {
			// A null password becomes an empty one. The same password opens both the store and its
			// key.
			char[] password = StringUtils.defaultString(propertiesUtil.getP12Password()).toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(p12File)) {
				keyStore.load(in, password);
			}
			builder.setSSLContext(SSLContexts.custom().loadKeyMaterial(keyStore, password).build());
		}
		return builder.build();
	}

	public void setRouteCertificates(RouteCertificates routeCertificates) {
		this.routeCertificates = routeCertificates;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}
}
