package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import javax.xml.bind.DatatypeConverter;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.zorgttp.core.domain.Pseudonym;
import nl.zorgttp.core.domain.PseudonymImpl;
import nl.zorgttp.core.util.PseudonymPrefixUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Decorates another pseudonym generator with logging. <br>
 * <br>
 * 
 * <b> WARNING! - DO NOT USE THIS LOGGING DECORATOR IN PRODUCTION. </b> <br>
 * This decorator logs the generated pseudonyms for debug purposes only, 
 * and sleeps before each logged pseudonym. <br>
 * It is limited to 100 logged pseudonyms in total; after that an error is logged once. <br>
 * <br>
 * USAGE: wrap it directly around the generator implementation. <br>
 */
public class LoggingDecorator implements PseudonymGenerator {
    private static final Logger LOG = Logger.getLogger(LoggingDecorator.class);
    private PseudonymGenerator generator;

    /** The selfDestruct value limits the amount of logs eventually produced.*/
    private long selfDestruct = 100;

    @Override
    public String generate(PseudonimizationRecordContext pc) {
        // The wrapped generator always runs first, and its result is returned unchanged.
        String pseudonym = generator.generate(pc);

        // The first 100 calls sleep and log; call 101 logs an error once; after that the counter
        // is negative and neither branch runs.
        if ( selfDestruct > 0 ) {
            sleep();
            if (pseudonym != null) {
                Pseudonym pseudonymObject = new PseudonymImpl( pseudonym );
                // Empty pseudonyms, and those whose prefix is not a VWS prefix, are logged without
                // decoding.
                if (pseudonymObject.isEmpty()
                        || !PseudonymPrefixUtil.isVwsPseudonymPrefix( pseudonymObject.getPrefix().toString() )) {
                    LOG.debug(pseudonym);
                } else {
                    LOG.debug( pseudonym + " " + decodePseudonym(pseudonym));
                }
            }
            selfDestruct--;
        } else if (selfDestruct == 0) {
            LOG.error("LoggingDecorator can not be used in production.", new Exception("log limit reached."));
            selfDestruct--;
        }
        return pseudonym;
    }

    private String decodePseudonym(final String pseudonym) {
        // The last 32 Base64 characters decode to at most 24 bytes, or 48 hex digits, split here
        // as 2, 4, 32 and the rest; fewer than 38 digits would throw.
        String authenticatedPayload = pseudonym.substring(pseudonym.length() - 32, pseudonym.length());
        final String decodedAuthenticatedPayload = decodeBase64String(authenticatedPayload);
        return "(Decoded: ["
                + decodedAuthenticatedPayload.substring(0, 2) + "]["
                + decodedAuthenticatedPayload.substring(2, 6) + "]["
                + decodedAuthenticatedPayload.substring(6, 38) + "]["
                + decodedAuthenticatedPayload.substring(38) + "])";
    }

    private void sleep() {
        try {
            LOG.trace("Sleeping...");
            // This adds 5000 ms to each of the first 100 calls.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void setGenerator( PseudonymGenerator generator )
    {
        // Logged every time the decorator is wired, before any pseudonym is generated.
        LOG.error("DO NOT USE THIS LOGGING DECORATOR IN PRODUCTION.");
        this.generator = generator;
    }

    private String decodeBase64String(String base64String) {
        final byte[] decodedBytes = Base64.decodeBase64(base64String);
        return DatatypeConverter.printHexBinary(decodedBytes);
    }
}
