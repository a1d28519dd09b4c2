/*
 * Decides whether an offered file is expected by the aanleverplanning service. validate first
 * probes the CMT URL and answers OFFLINE_PVM if it cannot be reached; otherwise it reads the
 * certificate serial from the PKCS12 key store, asks the web service client with user name, file
 * name, version number and serial, and maps the answer to a result with a translated message. User
 * name, key store path and password are replaced whenever new properties are announced, once
 * setContextConfigurer has registered this instance as listener.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class AanleverplanningValidator implements PropertiesChangedListener
{
    private static final Log LOGGER = LogFactory.getLog(AanleverplanningValidator.class);
    
    public static final String USER_NAME_PROPERTY = "dis.aanleverplanning.username";

    private static final String AANLEVERPLANNING_UNEXPECTED = "preprocess.validation.aanleverplanning.unexpected";
    /**
     * Package-visible because the record validator reuses it for failures of the background check.
     */
    static final String AANLEVERPLANNING_PROBLEM = "preprocess.validation.aanleverplanning.problem";
    private static final String AANLEVERPLANNING_UNKNOWN_USER = "preprocess.validation.aanleverplanning.unknown.user";
    private static final String INVALID_CERTIFICATE_MESSAGE = "Invalid certificate";

    /**
     * Used as both connect and socket timeout for the probe, so each of those waits lasts at most
     * four seconds.
     */
    private static final int CMT_CONNECTION_TIMEOUT_MILLIS = 4000;

    private AanleverplanningWebServiceClient webServiceClient;
    private String pvmVersionNumber;
    private String userName;
    private String keyStoreFilePath;
    private String keyStorePassword;
    private Translator translator;
    private HttpProxyClient httpProxyClient;
    private String cmtUrl;

    public AanleverplanningResult validate(File file)
    {
        // The probe runs for every file, before any certificate or web service work.
        if (offlinePvm()) {
            return new AanleverplanningResult(AanleverPlanningResultStatus.OFFLINE_PVM, null,null);
        }

        String fileName = file.getName();
        String certSerial = getCertificateSerial();

        AanleverplanningResponse response = webServiceClient.checkAanleverPlanning(userName, fileName,
            pvmVersionNumber, certSerial);
        // An expected answer wins even when the user name is blank.
        if (response.isExpected())
        {
            return new AanleverplanningResult(AanleverPlanningResultStatus.EXPECTED, null, null);
        }
        // With a blank user name any other answer is reported as a technical problem about an
        // unknown user, and the service's own description is only logged at debug level.
        if (StringUtils.isBlank(userName))
        {
            LOGGER.debug("Original dis aanleverplanning error message: " + response.getErrorDescription());
            String message = optionalTranslation(AANLEVERPLANNING_UNKNOWN_USER);
            return new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, message, null);
        }
        if (response.isTechnicalProblem())
        {
            String message = optionalTranslation(AANLEVERPLANNING_PROBLEM);
            return new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, message,
                response.getErrorDescription());
        }
        else
        {
            // A non-technical answer whose status is not VERWACHT becomes NOT_EXPECTED with the
            // service's description as detail.
            String message = optionalTranslation(AANLEVERPLANNING_UNEXPECTED);
            return new AanleverplanningResult(AanleverPlanningResultStatus.NOT_EXPECTED, message,
                    response.getErrorDescription());
        }
    }

    /**
     * Returns true only when the request throws; any HTTP answer, whatever its status code, counts
     * as online. A new client is created and closed on each call.
     */
    private boolean offlinePvm() {
        // initialize HttpClient
        CloseableHttpClient client = httpProxyClient.createHttpClient();
        // short timeout for a fast check for connectivity to CMT
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CMT_CONNECTION_TIMEOUT_MILLIS)
                .setSocketTimeout(CMT_CONNECTION_TIMEOUT_MILLIS).build();

        HttpGet method = new HttpGet(this.cmtUrl);
        method.setConfig(requestConfig);

        CloseableHttpResponse response = null;
        // try to reach CMT
        try {
            response = client.execute(method);
            // connectivity to CMT established
            LOGGER.info("Connectivity to CMT established, CMT answers with " + response.getStatusLine().getStatusCode());
            return false;
        } catch (Exception e) {
            // report any failure at log level error
            LOGGER.error(String.format("Failed to reach CMT at %s because of error: %s. Going to offline mode.",
                    this.cmtUrl,
                    e.getMessage()), e);
            return true;
        }
        finally {
            // Closed quietly so a close failure cannot change the returned verdict.
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(client);
        }
    }

    private String getCertificateSerial()
    {
        FileInputStream fis = null;
        try
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(keyStoreFilePath);
            keyStore.load(fis, keyStorePassword.toCharArray());
            // Only the first alias is read; its certificate serial is returned as a decimal
            // string.
            String alias = keyStore.aliases().nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            return certificate.getSerialNumber().toString();
        }
        catch (Exception e)
        {
            LOGGER.error(INVALID_CERTIFICATE_MESSAGE, e);
            // On any failure, such as a missing file or a null password, the marker text itself is
            // returned and sent to the service as the serial.
            return INVALID_CERTIFICATE_MESSAGE;
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public void notifyNewProperties(Properties properties)
    {
        // A missing property sets the field to null, since getProperty returns null for absent
        // keys.
        String newUserName = properties.getProperty(USER_NAME_PROPERTY);
        setUserName(newUserName);

        String keyStoreFilePath = properties.getProperty("pvg.p12file");
        setKeyStoreFilePath(keyStoreFilePath);

        String keyStorePassword = properties.getProperty("pvg.p12password");
        setKeyStorePassword(keyStorePassword);
    }

    String optionalTranslation(String key)
    {
        if (translator == null)
        {
            // Without a translator the key itself serves as the message.
            return key;
        }
        return this.translator.getText(key);
    }

    public void setWebServiceClient(AanleverplanningWebServiceClient client)
    {
        this.webServiceClient = client;
    }

    public void setPvmVersionNumber(String pvmVersionNumber)
    {
        this.pvmVersionNumber = pvmVersionNumber;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setTranslator(Translator translator)
    {
        this.translator = translator;
    }

    public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer)
    {
        // Registers this instance so later property changes reach notifyNewProperties.
        contextConfigurer.bindPropertyChangeListener(this);
    }

    public void setKeyStoreFilePath(String keyStoreFilePath)
    {
        this.keyStoreFilePath = keyStoreFilePath;
    }

    public void setKeyStorePassword(String keyStorePassword)
    {
        this.keyStorePassword = keyStorePassword;
    }

    public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
        this.httpProxyClient = httpProxyClient;
    }

    public void setCmtUrl(String cmtUrl) {
        this.cmtUrl = cmtUrl;
    }

}
