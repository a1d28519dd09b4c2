package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.service.validator.CertificateValidator;
import nl.dorvolio.zorgttp.pvm.util.CertificateUtil;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reads one field from the subject of the single certificate in a PKCS12 keystore, falling back to
 * a value preloaded by SHA-1 fingerprint. The value is checked against expectedValue in
 * afterLastRecord and kept as state between those calls.
 */
public class DynamicCertificateFieldValidator implements CertificateValidator, PseudonimizationRecordContextValidator {
    private static final Logger LOGGER = Logger.getLogger(DynamicCertificateFieldValidator.class);

    private CertificateUtil certificateUtil;
    private String field;
    private Map<String, String> preloads = new ConcurrentHashMap<>();
    private boolean fatal;
    private String fieldNotFoundMessage;
    private String errorMessage;
    private int code;
    private String expectedValue;

    private ValidationDescription description;
    private String fieldValue;

    /**
     * Note: this validate does <i>not</i> throw the validationError but stores it as state.
     * So, we don't need to do post processing to implement the interface.
     *
     * @param certificatePath
     * @param password
     * @return validation result as a description of the error found
     */
    @Override
    public ValidationDescription validate(String certificatePath, String password) {
        // Reset first, so a result from an earlier certificate is never reported for this one.
        description = null;
        fieldValue = null;
        try {
            KeyStore keyStore = certificateUtil.getKeyStore("PKCS12", certificatePath, password);
            X509Certificate certificate = (X509Certificate) certificateUtil
                    .getSingleCertificate(keyStore);
            fieldValue = extractFieldValue(certificate, field);
            if (fieldValue != null) {
                LOGGER.debug("Field " + field + " is '" + fieldValue + "'");
                return null;
            }
            // Preloads are consulted only when the subject lacks the field; a value from the
            // subject always wins.
            if (preloaded(certificate))
                return null;
            description = new ValidationDescription(code, "", fieldNotFoundMessage,
                    field, "", fatal, "");
        } catch (Exception e) {
            LOGGER.warn("Exception while getting field '" + field + "' from " + certificatePath + ".", e);
            // Any failure, including opening the keystore or a non-X509 certificate, becomes a
            // description carrying the exception text, and fieldValue stays null.
            description = new ValidationDescription(code, "", e.toString(), field, "", fatal, "");
        }
        return description;
    }

    /** we give the client option to configure their certificate's value's expectations per certificate using the fingerprint 
     * @param certificate the certificate found in the keystore
     * @return true if the fieldValue is set
     */
    private boolean preloaded(X509Certificate certificate) throws NoSuchAlgorithmException,
            CertificateEncodingException {
        // Fingerprints are normalized both when stored and when looked up, so "AB:CD:01" and
        // "abcd01" name the same certificate.
        String fingerprint = normalized(nl.zorgttp.core.util.securityutil.CertificateUtil.fingerprintSHA1(certificate));
        if (preloads.containsKey(fingerprint)) {
            fieldValue = preloads.get(fingerprint);
            LOGGER.debug("Field " + field + " is '" + fieldValue + "' preloaded for '" + fingerprint + "'.");
            return true;
        }
        LOGGER.info("Preload a value for '" + fingerprint + "' if known.");
        return false;
    }

    private String normalized(String fingerprintSHA1) {
        // Lowercases and keeps only hex digits, e.g. "AB:CD:01" becomes "abcd01". A null or blank
        // input gives "".
        return StringUtils.defaultIfBlank(fingerprintSHA1, "") 
                .toLowerCase()
                .replaceAll("[^0-9abcdef]", "");
    }

    protected String extractFieldValue(X509Certificate certificate, String field) {
        // field is inserted into the regular expressions as is. Example: field "O" on
        // "CN=Acme,O=Org" strips up to "O", leaving "=Org", then keeps the word and space
        // characters after the separator, giving "Org". The value ends at the first other
        // character, such as ",".
        String subjectName = certificate.getSubjectX500Principal().getName();
        // accept <field>:value or <field>=value, but not <field>.suffix:value
        if (subjectName.matches(".*"+field+"[:=].+")) {
            return subjectName.replaceFirst(".*?\\b" + field + "(?=[:=])", "")
                    .replaceAll(".([\\w\\s]+).*","$1")
                    .trim();
        } else
            return null;
    }

    /**
     * allow certificates to be registered by fingerprint as 'known'; this is necessary when the CN of some
     * certificate otherwise does not provide the data we require;
     * so this can be used to set the organisation, e.g., when the CN only has the organisation's name
     * @param fingerprint fingerprint of the certificate
     * @param value the certificate's certificated value for the field under consideration
     */
    public void addPreloadedValue(String fingerprint, String value) {
        // Blank fingerprints are ignored. A second value for the same fingerprint replaces the
        // first.
        if (StringUtils.isNoneBlank(fingerprint))
            preloads.put(normalized(fingerprint), value);
    }

    /** some times we want to reuse this, e.g., repeated attempt to convert certificates */
    public void clearPreloads() {
        preloads.clear();
    }

    @Override
    public ValidationDescription getValidationError() {
        return description;
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return null;
    }

    /**
     * {@link DynamicCertificateFieldValidator} does not need a factory
     */
    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        // NOOP
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        return null; // NOOP
    }

    /**
     * After all records have been processed, check if the field value found in the certificate is valid.
     */
    @Override
    public ValidationDescription afterLastRecord() {
        // fieldValue comes from the last validate call and is null if none ran or it failed.
        if (!isFieldValueValid(fieldValue))
            return new ValidationDescription(code, field, errorMessage, fieldValue+"/"+expectedValue,"", fatal, "");
        return null;
    }

    /**
     * The field value is valid iff it has the expectedValue or the expectedValue is not set.
     * If the required field was found on the certificate, its value is required to match the given value
     * tested against.
     * @param fieldValue the required field value found on the certificate
     * @return true iff the field value is valid
     */
    protected boolean isFieldValueValid(String fieldValue) {
        // Only the expected side is trimmed. With expected "Org", a found "Org" or no value
        // passes, while "Other" and " Org" fail. With expected blank, an unpadded found value
        // passes.
        return StringUtils.defaultIfBlank(
                StringUtils.defaultIfBlank(expectedValue, fieldValue)
                ,"").trim().equals(StringUtils.defaultIfBlank(fieldValue, expectedValue));
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setCertificateUtil(CertificateUtil certificateUtil) {
        this.certificateUtil = certificateUtil;
    }

    public void setFieldNotFoundMessage(String fieldNotFoundMessage) {
        this.fieldNotFoundMessage = fieldNotFoundMessage;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getFieldNotFoundMessage() {
        return fieldNotFoundMessage;
    }

    public void setExpectedValue(String expectedValue) {
        this.expectedValue = expectedValue;
    }
}
