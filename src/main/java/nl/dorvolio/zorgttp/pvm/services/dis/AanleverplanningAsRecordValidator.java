/*
 * Runs the aanleverplanning check for an offered file and reports its outcome through the
 * record-validator chain. validate(File, File) clears the held error, takes the user name from the
 * first line of the pakbon file and submits the check to a shared background pool; afterLastRecord
 * then waits for it and returns the validation error held by the parent class. The background task
 * writes that error and the caller reads it afterwards, so validate(File, File) must run before
 * afterLastRecord for a check to be awaited. Per-record validation and beforeFirstRecord
 * contribute nothing.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.dorvolio.zorgttp.pvm.PropertiesChangedListener;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactoryImpl;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.impl.dis.DisPakbonValidator;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Checks the aanleverplanning corresponding to an offered file.
 * Also acts as a record validator that reports nothing per record, so it can be easily added to the processing chain;
 * the outcome of the check is returned after the last record.
 * */
public class AanleverplanningAsRecordValidator extends DisPakbonValidator implements PropertiesChangedListener,
    PseudonimizationRecordContextValidator
{
    private static final Logger LOGGER = Logger.getLogger(AanleverplanningAsRecordValidator.class);
    /**
     * Static, so all instances share two worker threads; further checks queue until one finishes.
     */
    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Handle of the check started by the latest validate call, or null when none is pending.
     */
    private Future<String> currentWebServiceCall;

    private AanleverplanningValidator aanleverplanningValidator;
    private PropertiesUtil propertiesUtil;
    /**
     * Zero-based start of the user name in the pakbon first line; the length defaults to 14
     * characters.
     */
    private int usernameIndex;
    private int usernameLength = 14;
    private String defaultUsername;
    private boolean checkAanleverplanning = true;
    /**
     * Base error code: NOT_EXPECTED uses it as is, TECHNICAL_PROBLEM adds 1 and OFFLINE_PVM adds
     * 2, so with the default they are 2050, 2051 and 2052.
     */
    private int aanleverplanningErrorCode = 2050;
    private boolean aanleverplanningErrorFatal = true;
    private ValidationDescriptionFactory validationDescriptionFactory = new ValidationDescriptionFactoryImpl();

    @Override
    public String validate(final File packedFile, final File unpackedDir) throws IOException
    {
        // Clearing both first keeps an error or pending call from an earlier file from carrying
        // over to this one.
        setValidationError(null);
        currentWebServiceCall = null;
        if (checkAanleverplanning)
        {
            // The user name is set on the shared validator before the task is submitted, so the
            // task sees this file's user.
            configureUsernameFromPakbonFile(aanleverplanningValidator, unpackedDir);

            // the check runs in the background; its outcome is collected in afterLastRecord
            currentWebServiceCall = EXECUTOR.submit(new Callable<String>()
            {
                @Override
                public String call() throws Exception
                {
                    return aanleverPlanningResult(packedFile, unpackedDir);
                }
            });

        }
        // Always null here; the outcome only becomes visible in afterLastRecord.
        return null;
    }

    /* executes the check at DIS */
    private String aanleverPlanningResult(File packedFile, File unpackedDir)
    {
        AanleverplanningResult ar = aanleverplanningValidator.validate(packedFile);
        // afterLastRecord cancels with interruption on timeout; the late result is then dropped
        // without touching the held error.
        if (Thread.currentThread().isInterrupted())
        {
            // cancelled after its time ran out
            return null;
        }
        if (packedFile != null && ar != null)
        {
            LOGGER.info("Status for " + packedFile.getName() + " is " + ar.getStatus());
        }
        // An expected file clears the held error and yields no message.
        if (ar.getStatus() == AanleverPlanningResultStatus.EXPECTED)
        {
            setValidationError(null);
            return null;
        }

        int errorCode = aanleverplanningErrorCode;
        boolean fatalError = aanleverplanningErrorFatal;
        if( ar.getStatus() == AanleverPlanningResultStatus.OFFLINE_PVM ) {
            // as soon as the PVM is offline, we disable PVG send.
            if ( !disablePvgSend() ) {
                // if that did not work, the error is made fatal.
                fatalError = true;
            }

            errorCode = aanleverplanningErrorCode+2;
        }

        if( ar.getStatus() == AanleverPlanningResultStatus.TECHNICAL_PROBLEM ) {
            errorCode = aanleverplanningErrorCode+1;
        }
        // The description carries the chosen code and fatal flag; the returned message is only
        // logged by afterLastRecord.
        setValidationError(createValidationDescription(validationDescriptionFactory, ar, errorCode,fatalError));
        return ar.getErrorMessage();
    }

    /* Lets the first line of the pakbon file determine our username */
    protected void configureUsernameFromPakbonFile(AanleverplanningValidator validator, File unpackedDir)
        throws IOException
    {
        try {
            try (BufferedReader reader = super.createPakbonReader(unpackedDir)) {
                String firstline = StringUtils.defaultString(reader.readLine());

                // Example: index 4 and length 14 take characters 4 to 17; a line shorter than
                // index plus length throws into the catch below, and an absent first line becomes
                // an empty string, so it also ends with the default user name.
                String userName = firstline.substring(usernameIndex, usernameIndex + usernameLength).trim();
                if (!userName.isEmpty()) {
                    LOGGER.debug("Got username '" + userName + "' from pakbon.txt.");
                    validator.setUserName(userName);
                } else {
                    // no username in pakbon.txt: use the default username
                    LOGGER.warn("Got no username defaulting to '" + getDefaultUsername() + "'.");
                    validator.setUserName(getDefaultUsername());
                }
            }
        }
        catch (StringIndexOutOfBoundsException siobe) {
            // line too short to hold a username: use the default username and skip this error
            aanleverplanningValidator.setUserName(getDefaultUsername());
            // The full stack trace is logged only at debug level; otherwise a single info line is
            // written.
            String msg = "Hiding exception on too short a line in pakbon.txt for index " + usernameIndex;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(msg,siobe);
            } else {
                LOGGER.info(msg);
            }
        }
    }

    protected ValidationDescription createValidationDescription(
        ValidationDescriptionFactory factory,
        AanleverplanningResult ar, int code, boolean fatal)
    {
        // Passes the result's message and detail together with the chosen code and fatal flag to
        // the factory.
        return factory.create(code, null, ar.getErrorMessage(), ar.getErrorDetail(), "1", fatal, null);
    }

    @Override
    public void notifyNewProperties(Properties properties)
    {
        // The default user name comes from the same property the web-service validator uses for
        // its own user name.
        String newUserName = properties.getProperty(AanleverplanningValidator.USER_NAME_PROPERTY);
        setDefaultUsername(newUserName);
    }

    // helper function to disable Pvg send
    boolean disablePvgSend() {
        // Returns whether PVG sending was switched off; without a PropertiesUtil it only logs, and
        // the caller then makes the error fatal.
        if(propertiesUtil != null ) {
            propertiesUtil.setPvgTryToSend(false);
            return true;
        }

        LOGGER.warn("Could not disable PVG send functionality because no PropertiesUtil instance" +
                " is available in this AanleverplanningAsRecordValidator." );

        return false;
    }


    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc)
    {
        return null;
    }
    
	@Override
	public void setValidationDescriptionFactory(
			ValidationDescriptionFactory factory) {
		this.validationDescriptionFactory = factory;
	}

	@Override
    public ValidationDescription beforeFirstRecord()
    {
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord()
    {
        // Local copy so the field can be cleared below while the awaited task stays in hand.
        Future<String> task = currentWebServiceCall;
        if (task != null)
        {
            try
            {
                // may be threaded and may not take forever
                int serviceTimeout = 60;
                // Waits at most 59 seconds for the background check.
                String result = task.get(serviceTimeout-1, TimeUnit.SECONDS);
                LOGGER.debug("Result: " + result);
            }
            catch (InterruptedException | ExecutionException e)
            {
                // the check could not be done: reported as the aanleverplanning could not be asked
                LOGGER.warn("Aanleverplanning check failed: " + e.getMessage());
                // A failure inside the task or an interrupted wait becomes a TECHNICAL_PROBLEM
                // description with the base code plus 1 and the configured fatal flag, using the
                // translated problem message and the exception text as detail.
                setValidationError(createValidationDescription(validationDescriptionFactory,
                    new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, aanleverplanningValidator
                        .optionalTranslation(AanleverplanningValidator.AANLEVERPLANNING_PROBLEM), e.getMessage()),
                    aanleverplanningErrorCode+1, aanleverplanningErrorFatal));
            }
            catch (TimeoutException e)
            {
                // the late outcome of this check belongs to no later file
                task.cancel(true);
                // An error already set by the task is returned instead; only a timeout with no
                // error stops processing with a RuntimeException.
                if (this.getValidationError() == null)
                {
                    throw new RuntimeException("No Aanleverplanning response after 60 seconds.");
                }
            }
            // Cleared so a repeated call returns the held error without waiting again.
            this.currentWebServiceCall = null;
        }
        return this.getValidationError();
    }

    public void setUsernamePosition(int usernamePosition)
    {
        // Converts a one-based position to the index: position 5 becomes index 4.
        this.usernameIndex = usernamePosition-1 ;
    }

    public void setUsernameIndex(int usernameIndex)
    {
        this.usernameIndex = usernameIndex;
    }

    public void setUsernameLength(int usernameLength)
    {
        this.usernameLength = usernameLength;
    }

    public void setAanleverplanningValidator(AanleverplanningValidator aanleverplanningValidator)
    {
        this.aanleverplanningValidator = aanleverplanningValidator;
    }

    public void setDefaultUsername(String defaultUsername)
    {
        this.defaultUsername = defaultUsername;
    }

    public String getDefaultUsername()
    {
        return this.defaultUsername;
    }

    public boolean isCheckAanleverplanning()
    {
        return checkAanleverplanning;
    }

    public void setCheckAanleverplanning(boolean checkAanleverplanning)
    {
        // When false, validate(File, File) starts no check and afterLastRecord just returns the
        // error it cleared, which is null.
        this.checkAanleverplanning = checkAanleverplanning;
    }

    public void setAanleverplanningErrorCode(int aanleverplanningErrorCode)
    {
        this.aanleverplanningErrorCode = aanleverplanningErrorCode;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil)
    {
        this.propertiesUtil = propertiesUtil;
    }

    public void setAanleverplanningErrorFatal(boolean aanleverplanningErrorFatal)
    {
        this.aanleverplanningErrorFatal = aanleverplanningErrorFatal;
    }
}
