/*
 * Base for posts to a TRES service. A subclass fills request and labels, and postToTres sends that
 * request once and returns the XML reply text. parseResult then splits the reply's ResponseCode
 * and ResponseMessage texts on the separator and maps them, by position, onto the labels. The post
 * goes through a per-thread HttpClient when an HttpProxyClient is set, and otherwise through a
 * plain HttpURLConnection. Entries in result pile up across parse calls, while tresErrors is
 * replaced on each call; success starts true and is not changed in this class.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

abstract class TresPost {

    private static final Log log = LogFactory.getLog(TresPost.class);

    /** return infotag in TRES xml */
    protected final static String TRES_RESPONSE_MESSAGE_XML_TAG = "ResponseMessage";

    /** return result tag in TRES xml */
    protected final static String TRES_RESPONSE_CODE_XML_TAG = "ResponseCode";

    protected final static String USER_AGENT = "ZTTP_PVM_XML/0.1";

    /**
     * Shared by every instance and null when the factory cannot build one; parseResult
     * synchronizes on it because a DocumentBuilder must not parse on two threads at once.
     */
    protected final static DocumentBuilder dBuilder;

    static {
        DocumentBuilder b = null;
        try {
            b = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // dBuilder stays null when no builder can be created
        }
        dBuilder = b;
    }

    /**
     * Returns null for every value here; subclasses may override it.
     */
    Integer parseErrorCode(String value) {
        return null;
    }

    boolean success = true;
    Exception exception = null;
    /**
     * Codes of the non-zero entries from the last parseResult call, in label order; it stays empty
     * until a reply is parsed.
     */
    int[] tresErrors = new int[0];

    /**
     * Passed to String.split, so it is read as a regular expression; "#" has no special meaning
     * there.
     */
    String separator = "#";
    String request;
    /**
     * Keys for result, matched by position to the codes and messages of the reply.
     */
    List<String> labels = new ArrayList<String>();
    Map<String, String> result = new LinkedHashMap<String, String>();

    HttpProxyClient httpClientFactory;
    /**
     * Each thread builds its own HttpClient from httpClientFactory on its first get and reuses it
     * for later posts, so the factory must be set before openViaClient first runs on that thread.
     */
    private ThreadLocal<HttpClient> pooledClients = new ThreadLocal<HttpClient>() {
        protected HttpClient initialValue() {
            return httpClientFactory.createHttpClient();
        }
    };

    void parseResult(String response) throws SAXException, IOException {

        Document doc = null;

        synchronized (dBuilder) {
            try {
                doc = dBuilder.parse(new ByteArrayInputStream(response.getBytes()));
            } finally {
                // Resetting in finally returns the shared builder to its initial state even when
                // parse throws, so the next caller starts clean.
                dBuilder.reset();
            }
        }

        // the result per request (3::pseudoniem#5::rood) is returned in a separator-separated entry
        if (doc.getElementsByTagName(TRES_RESPONSE_CODE_XML_TAG).getLength() == 0)
            throw new SAXException("Cannot find " + TRES_RESPONSE_CODE_XML_TAG + " tag");

        // ResponseCode and ResponseMessage
        String[] codes = doc.getElementsByTagName(TRES_RESPONSE_CODE_XML_TAG).item(0).getTextContent()
                .split(separator);
        String[] message = doc.getElementsByTagName(TRES_RESPONSE_MESSAGE_XML_TAG).item(0).getTextContent()
                .split(separator);

        List<Integer> nonZeroResults = new LinkedList<Integer>();
        int idx = 0;

        // Worked case: labels a, b, c with codes "0#7" and messages "x#y" give a=x,
        // b=[TRES-ERROR:7]_y and, since c has no own entry, c=[TRES-ERROR:0]_x; tresErrors becomes
        // {7, 0}. A duplicate label overwrites its earlier entry.
        for (String label : labels) {
            if (idx < codes.length) {
                if (Integer.parseInt(codes[idx]) == 0) {
                    result.put(label, message[idx]);
                } else {
                    result.put(label, "[TRES-ERROR:" + codes[idx] + "]_" + message[idx]);
                    nonZeroResults.add(Integer.parseInt(codes[idx]));
                }
            } else {
                // A reply with fewer entries than labels is treated as one overall answer: its
                // first code and message go to every remaining label, tagged as an error even when
                // that code is 0.
                result.put(label, "[TRES-ERROR:" + codes[0] + "]_" + message[0]);
                nonZeroResults.add(Integer.parseInt(codes[0]));
            }
            idx++;
        }
        int[] t = new int[nonZeroResults.size()];
        idx = 0;
        for (int c : nonZeroResults)
            t[idx++] = c;
        this.tresErrors = t;
    }

    /**
     * Returns the live map in label insertion order; entries from earlier parseResult calls remain
     * unless a later call overwrites them.
     */
    public Map<String, String> getResult() {
        return result;
    }

    public int[] getTresErrors() {
        return tresErrors;
    }

    public boolean isSuccess() {
        return success;
    }

    String postToTres(String tresAddress) throws URISyntaxException, IOException, HttpException {
        // The request is handed on and cleared, so each request text is posted once and must be
        // set again before the next post.
        String postdata = request;
        this.request = null;
        if (httpClientFactory != null)
            return openViaClient(tresAddress, postdata);
        else
            return postToTresWithURLConnection(tresAddress, postdata);
    }

    String postToTresWithURLConnection(String tresAddress, String postdata) throws URISyntaxException, IOException {
        HttpURLConnection con = openHttpConnection(tresAddress);

        // add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("user-Agent", USER_AGENT);
        con.setRequestProperty("accept", "text/xml");

        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        if (log.isTraceEnabled())
            log.trace("tres-post size:" + postdata.getBytes().length);
        // writeBytes writes only the low byte of each char, so postdata must be plain ASCII, which
        // text built with toUTF8UrlEncoded is.
        wr.writeBytes(postdata);
        wr.flush();
        wr.close();

        int responseCode = con.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line terminators, so the returned XML has its lines joined without
            // newlines.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            con.disconnect();
            return response.toString();
        } else {
            // Any status other than 200, including other 2xx codes, is reported as an IOException.
            con.disconnect();
            throw new IOException("Unexpected HTTP response: " + responseCode);
        }
    }

    private String openViaClient(String address, String postdata) throws HttpException, IOException {
        HttpClient c = pooledClients.get();

        HttpPost post = new HttpPost(address);
        // The body is sent as form-urlencoded; the reply is decoded with its declared charset, or
        // with UTF-8 when it declares none.
        post.setEntity(new StringEntity(postdata, ContentType.APPLICATION_FORM_URLENCODED));
        HttpResponse response = c.execute(post);

        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } else {
            throw new IOException("Unexpected HTTP response: " + responseCode);
        }
    }

    private HttpURLConnection openHttpConnection(String address) throws URISyntaxException, IOException {
        URL tresUrl = new URI(address).toURL();
        URLConnection urlCon = tresUrl.openConnection();
        // A non-HTTP scheme such as file: yields another URLConnection type and is refused here.
        if (urlCon == null || !(urlCon instanceof HttpURLConnection))
            throw new MalformedURLException("Cannot open a HTTP connection to '" + address + "', getting "
                    + urlCon.getClass().getSimpleName() + " instead.");
        return (HttpURLConnection) urlCon;
    }

    /**
     * Example: "a b#" becomes "a+b%23", so spaces turn into '+' rather than %20. Every JVM must
     * support UTF-8, so the IllegalStateException only wraps the checked exception.
     */
    static String toUTF8UrlEncoded(String in) {
        Throwable t = null;
        try {
            return URLEncoder.encode(in, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            t = uee;
        }
        throw new IllegalStateException("UTF-8 not supported", t);
    }

}
