/*
 * Checks, once per file, that each configured destination's certificate and the CMT certificate
 * pass the certificate checker, and reports the result around record processing. beforeFirstRecord
 * checks the configuration and then calls checkDestinationCertificates, which runs the check on a
 * single background thread. The per-record validate does nothing, so the check overlaps record
 * processing. afterLastRecord and addContribution both wait on the resulting Future: the first
 * joins the problem messages into one validation description, and the second publishes a
 * per-destination status map under REPORT_KEY. validationErrorCode holds the most important error
 * code seen so far and is shared by the background task and afterLastRecord.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.certificatechecker.CertificateChecker;
import nl.zorgttp.core.certificaterepository.CertificateRepository;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DestinationCertificateValidator implements PseudonimizationRecordContextValidator, ReportContributor {
    private static final Log LOG = LogFactory.getLog(DestinationCertificateValidator.class);
    public static final String REPORT_KEY = "destinationcertificates";
    private ValidationDescriptionFactory factory;
    /**
     * Null until checkDestinationCertificates runs; afterLastRecord turns a null here into a
     * configuration-error description.
     */
    private Future<List<String>> certificateProblems;
    /**
     * The background task replaces this whole map when it finishes rather than filling it entry by
     * entry, and addContribution waits on the Future before reading it, so it sees the complete
     * map.
     */
    private Map<String, Object> reportContribution = new HashMap<>();
    private CertificateChecker certificateChecker;
    /**
     * Any of these seven codes left null is filled with a default by allCodesSet, which then fails
     * the configuration check.
     */
    private Integer codeInvalidSignature;
    private Integer codeNotYetValidCertificate;
    private Integer codeExpiredCertificate;
    private Integer codeRevokedOCSP;
    private Integer codeRevokedCRL;
    private Integer codeConfigurationError;
    private Integer codeUnknown;
    /**
     * Written only through setValidationErrorCode, which keeps whichever code ranks highest;
     * beforeFirstRecord does not clear it.
     */
    private Integer validationErrorCode;
    private PVGService pvgService;
    private CertificateRepository certificateRepository;
    /**
     * Used for the descriptions from afterLastRecord; the configuration failures in
     * beforeFirstRecord are always fatal.
     */
    private boolean fatal = true;

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // NOOP
        return null;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // Cleared first so that an early return below leaves an empty map for addContribution
        // instead of the previous file's statuses.
        reportContribution = new HashMap<>();
        // Runs before the other checks because allCodesSet fills codeConfigurationError with a
        // default, so every description returned below has a code.
        if (!allCodesSet()) {
            String message = "One or more error codes not set";
            LOG.fatal(message);
            return createValidationDescription(codeConfigurationError, message, "", true);
        }
        if (certificateChecker == null) {
            String message = "Configuration problem: certificate checker not set.";
            LOG.error(message);
            return createValidationDescription(codeConfigurationError, message, "", true);
        }
        if (certificateRepository == null) {
            String message = "Configuration problem: certificate repository not set.";
            LOG.error(message);
            return createValidationDescription(codeConfigurationError, message, "", true);
        }
        if (pvgService == null) {
            String message = "Configuration problem: pvg service not set.";
            String solution = "\nYou can set the PvgService and DestinationCertificateValidator to the file processor:" +
                    "\n<bean id=\"pvmTxtFileProcessor\" class=\"nl.dorvolio.zorgttp.gpvm.GPVMFileProcessor\">" +
                    "\n\t<property name=\"pvgService\" ref=\"pvgService\" />" +
                    "\n\t<property name=\"destinationCertificateValidator\" ref=\"vDestinationCertificateValidator\"/>" +
                    "\n\t...\n\t</property>" +
                    "\n</bean>" +
                    "\nThis enables the FileProcessor to provide the DestinationCertificateValidator with the correct pvgService.";
            LOG.fatal(message + solution);
            return createValidationDescription(codeConfigurationError, message, "", true);
        }
        // A null destination list and an empty one are both rejected before any background work
        // starts.
        if ((pvgService.listDestinations() == null) ||
                (pvgService.listDestinations().getDestinations().size() < 1)) {
            String message = "No destinations set.";
            LOG.fatal(message);
            return createValidationDescription(codeConfigurationError, message, "", true);
        }
        // Returns immediately after submitting the check; its outcome is only reported after the
        // last record.
        checkDestinationCertificates(pvgService.listDestinations());
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        try {
            // Happens when beforeFirstRecord returned early or was never called.
            if (certificateProblems == null) {
                return createValidationDescription(codeConfigurationError, "Problem fetching Certificate status.", "", fatal);
            }
            // Blocks until the background check has finished.
            List<String> messages = certificateProblems.get();
            // An empty list means every checked certificate was valid.
            if (messages.size() <= 0) {
                return null;
            }
            // Joins the messages with ", ", so ["a", "b", "c"] becomes "a, b, c".
            StringBuilder problems = new StringBuilder();
            for (int i = 0; i < messages.size(); i++) {
                problems.append(messages.get(i));
                if (i < messages.size() - 1) {
                    problems.append(", ");
                }
            }
            // The code is the highest-ranked one recorded by the background task.
            return createValidationDescription(validationErrorCode, "Destination Certificate expired",
                    problems.toString(), fatal);

        } catch (InterruptedException | ExecutionException | NullPointerException e) {
            // Goes through the ranking, so a more important code that was already recorded is
            // kept.
            setValidationErrorCode(codeUnknown);
            return createValidationDescription(validationErrorCode, "Problem fetching Certificate status.",
                    "", fatal);
        }
    }

    /**
     * Each call creates a new executor and replaces certificateProblems with a new Future.
     */
    public void checkDestinationCertificates(RouteCertificates destinations) {
        ExecutorService es = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        // The lambda's local list and map shadow the fields; only the map is copied to the field,
        // and only at the end.
        certificateProblems = es.submit(() -> {
            ArrayList<String> certificateProblems = new ArrayList<>();
            Map<String, Object> reportContribution = new LinkedHashMap<>();
            for (Destination destination : destinations.getDestinations()) {
                X509Certificate x509Certificate;
                // Any exception here, including one from a missing repository entry, is recorded
                // as a problem and an INVALID entry with a null certificate. The loop then
                // continues, so one unloadable certificate does not stop the others from being
                // checked.
                try {
                    x509Certificate = certificateRepository.getDestinationCertificate(destination.getName()).getCertificate();
                } catch (Exception e) {
                    LOG.warn("Could not load x509Certificate for destination " + destination.getName(), e);
                    setValidationErrorCode(codeUnknown);
                    certificateProblems.add("RouteCertificate with name: " + destination.getName()
                            + " could not be loaded");
                    CertificateStatusHolder certHolder = new CertificateStatusHolder(destination, null, CertificateChecker.Status.INVALID);
                    reportContribution.put(destination.getName(), certHolder);
                    continue;
                }
                // A non-VALID status adds both an error code and a message.
                CertificateChecker.Status certificateStatus = certificateChecker.validate(x509Certificate);
                if (CertificateChecker.Status.VALID != certificateStatus) {
                    setValidationErrorCode(mapToErrorCode(certificateStatus));
                    certificateProblems.add("Route certificaat met route naam: " + destination.getName()
                            + " is " + certificateStatus.getDescription());
                }
                // Every destination gets a report entry keyed by name, whether or not it is valid;
                // a repeated name overwrites the earlier entry.
                reportContribution.put(destination.getName(), new CertificateStatusHolder(destination, x509Certificate, certificateStatus));
            }

            //Also check the CMTCertificate
            try {
                // The CMT certificate is checked but gets no entry in the report map.
                X509Certificate cmtCertificate = certificateRepository.getCMTCertificate().getCertificate();
                CertificateChecker.Status cmtCertStatus = certificateChecker.validate(cmtCertificate);
                if (CertificateChecker.Status.VALID != cmtCertStatus) {
                    setValidationErrorCode(mapToErrorCode(cmtCertStatus));
                    // The message carries the certificate's subject CN and its expiry date, taken
                    // from CertificateInfo.
                    CertificateInfo certificateInfo = new CertificateInfo(cmtCertificate);
                    String subjectCN = certificateInfo.getSubjectCN();
                    String notValidAfter = certificateInfo.getNotValidAfter();
                    String certStatus = cmtCertStatus.getDescription();
                    String message = "Het certificaat voor " + subjectCN + " dat verloopt op " + notValidAfter + " is "
                            + certStatus;
                    certificateProblems.add(message);
                }
            } catch (Exception e) {
                // Unlike a failed destination load, this adds only a message and records no error
                // code.
                String message = "Could not load x509Certificate for CMT";
                LOG.warn(message, e);
                certificateProblems.add(message);
            }
            // Publishes the map for addContribution; the Future's completion makes it visible to
            // callers that waited on get().
            this.reportContribution = reportContribution;
            return certificateProblems;
        });
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    /**
     * factory must be set before any description is built; the remaining description fields are
     * passed as empty strings.
     */
    private ValidationDescription createValidationDescription(Integer code, String message, String content, boolean fatal) {
        return factory.create(code, "", message, content, "", fatal, "");
    }

    /**
     * Waits for the running check first, so the map it stores is complete. If the wait is
     * interrupted or the task failed, it logs the error, stores nothing and still returns the key.
     */
    public String addContribution(Map<String, Object> reportContext) {
        try {
            if (certificateProblems != null)
                certificateProblems.get();
            reportContext.put(REPORT_KEY, reportContribution);
        } catch (InterruptedException | ExecutionException e) {
            LOG.error("Fetching expired certificates failed.", e);
        }
        return REPORT_KEY;
    }

    public void setCertificateChecker(CertificateChecker certificateChecker) {
        this.certificateChecker = certificateChecker;
    }

    public void setPvgService(PVGService pvgService) {
        this.pvgService = pvgService;
    }

    /**
     * Report entry that pairs a certificate's info with its checker status and destination; the
     * certificate is null when loading failed.
     */
    public static class CertificateStatusHolder extends CertificateInfo {
        private final CertificateChecker.Status status;
        private final Destination destination;

        public CertificateStatusHolder(Destination destination, X509Certificate certificate, CertificateChecker.Status status) {
            super(certificate);
            this.status = status;
            this.destination = destination;
        }

        public Destination getDestination() {
            return destination;
        }

        public CertificateChecker.Status getStatus() {
            return status;
        }

        @Override
        public String toString() {
            // For a failed load this prints "[null, INVALID]".
            return "[" + (this.certificate == null? "null" : this.certificate.getSubjectDN()) + ", "+ status + "]";
        }
    }

    /**
     * Checks all seven codes without stopping at the first missing one, so each missing code is
     * logged and filled with the default; returns false if any was missing.
     */
    private boolean allCodesSet() {
        boolean valid = true;
        int defaultCode = 1099;
        if (codeInvalidSignature == null) {
            codeInvalidSignature = defaultCode;
            LOG.warn("Invalid Signature code not set");
            valid = false;
        }
        if (codeNotYetValidCertificate == null) {
            codeNotYetValidCertificate = defaultCode;
            LOG.warn("Not yet valid code not set");
            valid = false;
        }
        if (codeExpiredCertificate == null) {
            codeExpiredCertificate = defaultCode;
            LOG.warn("Expired certificate code not set");
            valid = false;
        }
        if (codeRevokedOCSP == null) {
            codeRevokedOCSP = defaultCode;
            LOG.warn("Revoked by OCSP code not set");
            valid = false;
        }
        if (codeRevokedCRL == null) {
            codeRevokedCRL = defaultCode;
            LOG.warn("Revoked by CRL code not set");
            valid = false;
        }
        if (codeUnknown == null) {
            codeUnknown = defaultCode;
            LOG.warn("Error code 'unknown' not set");
            valid = false;
        }
        if (codeConfigurationError == null) {
            codeConfigurationError = defaultCode;
            LOG.warn("Error code for configuration errors not set");
            valid = false;
        }
        return valid;
    }

    /**
     * VALID maps to null, but callers only pass non-VALID statuses; any status not listed falls
     * back to codeUnknown.
     */
    private Integer mapToErrorCode(CertificateChecker.Status certStatus) {
        switch (certStatus) {
            case VALID:
                return null;
            case INVALID:
                return codeInvalidSignature;
            case NOTYETVALID:
                return codeNotYetValidCertificate;
            case EXPIRED:
                return codeExpiredCertificate;
            case REVOKED_OCSP:
                return codeRevokedOCSP;
            case REVOKED_CRL:
                return codeRevokedCRL;
            default:
                return codeUnknown;
        }
    }

    /**
     * The first code is taken as is; a later one replaces it only if it comes earlier in the list
     * below. For example, with codeExpiredCertificate recorded (position 2), codeInvalidSignature
     * (position 0) replaces it, but codeRevokedCRL (position 4) does not. indexOf compares with
     * equals, so codes that share a number, as defaulted codes do, all rank at the first position
     * holding that number.
     */
    private void setValidationErrorCode(Integer errorCode) {
        if (validationErrorCode == null) {
            validationErrorCode = errorCode;
        } else {
            //order from most important to least important:
            List<Integer> inOrderOfImportance = Arrays.asList(codeInvalidSignature, codeNotYetValidCertificate, codeExpiredCertificate,
                    codeRevokedOCSP, codeRevokedCRL, codeConfigurationError, codeUnknown);
            if (inOrderOfImportance.indexOf(errorCode) < inOrderOfImportance.indexOf(validationErrorCode)) {
                validationErrorCode = errorCode;
            }
        }
    }

    public void setCodeInvalidSignature(Integer codeInvalidSignature) {
        this.codeInvalidSignature = codeInvalidSignature;
    }

    public void setCodeNotYetValidCertificate(Integer codeNotYetValidCertificate) {
        this.codeNotYetValidCertificate = codeNotYetValidCertificate;
    }

    public void setCodeExpiredCertificate(Integer codeExpiredCertificate) {
        this.codeExpiredCertificate = codeExpiredCertificate;
    }

    public void setCodeRevokedOCSP(Integer codeRevokedOCSP) {
        this.codeRevokedOCSP = codeRevokedOCSP;
    }

    public void setCodeRevokedCRL(Integer codeRevokedCRL) {
        this.codeRevokedCRL = codeRevokedCRL;
    }

    public void setCodeConfigurationError(Integer codeConfigurationError) {
        this.codeConfigurationError = codeConfigurationError;
    }


    public void setCodeUnknown(Integer codeUnknown) {
        this.codeUnknown = codeUnknown;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public void setCertificateRepository(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
    }
}
