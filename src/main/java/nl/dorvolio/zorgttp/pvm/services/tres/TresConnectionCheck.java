/*
 * Probes the TRES encryption service and reports the outcome as a message key, where null means
 * the connection is fine. Three entry points run checkTres: file validation, the
 * before-first-record hook and the pre-execution process. checkTres hands verifyTresConnection to
 * a cached pool whose daemon threads come from this object's newThread, then waits until it gets a
 * result, an exception or the network timeout. verifyTresConnection encrypts a sample value
 * through the configured TresEncryptionService, and attemptEncryption sorts the answer into a key.
 * The caller returns the key as it is, wraps it in a ValidationDescription with the key prefix
 * removed, or translates it into a ProcessResult.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.i18n.ITranslator;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.FileValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TresConnectionCheck implements PreExecutionProcess, PseudonimizationRecordContextValidator,
                                            FileValidator, ThreadFactory {

	
	private static final Log LOG = LogFactory.getLog(TresConnectionCheck.class);

	/**
	 * Gives each instance its own number, which appears in the names of its pool threads.
	 */
	private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

	/**
	 * Passes every argument straight to the ValidationDescription constructor;
	 * setValidationDescriptionFactory can replace it.
	 */
	private static final ValidationDescriptionFactory DEFAULT_VLD_FACTORY = new ValidationDescriptionFactory() {

		@Override
		public ValidationDescription create(
				int code, String field, String errorMsg, String content, String sourceRef, boolean fatal, String additionalSourceRef) {
			return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
		}
	};

	
	
	/**
	 * All keys start with "tres.connectionCheck.", which beforeFirstRecord strips off; the error
	 * prefix gets the TRES error code appended, e.g. "tres.connectionCheck.error.42".
	 */
	public static final String FAILED_WITH_EXCEPTION_KEY		= "tres.connectionCheck.failed.exception";
	public static final String MISSING_OUTPUT_VALUE_KEY			= "tres.connectionCheck.failed.missingOutput";
	public static final String TRES_ERROR_KEY_PREFIX			= "tres.connectionCheck.error.";
	public static final String TRES_INVALID_VALUE_KEY			= "tres.connectionCheck.failed.invalidValue";
	public static final String PROBE_TIMED_OUT_KEY				= "tres.connectionCheck.failed.timeout";
	
	public static final String TITLE_KEY						= "tres.connectionCheck.title";
	
	/**
	 * When false, verifyTresConnection returns null, so every entry point reports success without
	 * contacting the service.
	 */
	private boolean enabled = true;

	private TresEncryptionService tres = null;

	private boolean requiresEncryption = true;
	private boolean requiresDecryption = false;
	private String  sample = "Arme juffrouw Scholten";
	private String	expect;
	/**
	 * A returned cipher must match this expression as a whole (String.matches) or
	 * TRES_INVALID_VALUE_KEY is reported; the default requires it to start with "3::".
	 */
	private String  tresValidationExpression = "^3::.*";
	
	private int instanceCount = INSTANCE_COUNTER.getAndIncrement();
	private AtomicInteger threadCount = new AtomicInteger();
	private ThreadFactory delegateThreadFactory = Executors.defaultThreadFactory();
	/**
	 * The pool creates threads lazily through newThread, so a delegate factory set before the
	 * first check is the one used.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool(this);
	/**
	 * A negative value disables the timeout, and checkTres then waits until the probe finishes.
	 */
	private long networkTimeoutMillis = 25000;
	private ValidationDescriptionFactory validationDescriptionFactory = DEFAULT_VLD_FACTORY;
	
	/**
	 * code, errorMsg and fatal are used only for the ValidationDescription built in
	 * beforeFirstRecord.
	 */
	private int code = 1003;
	private String errorMsg = "TRES connection failure";
	private boolean fatal = true;
	
	private ITranslator translator;
	

	/**
	 * The file is not read; the result is the key from checkTres, or null on success.
	 */
	public String validate(File file) throws IOException, TechErrorException {

		return checkTres();
	}

	
	/**
	 * Waits in slices of 500 ms until the probe returns or networkTimeoutMillis has passed. On a
	 * timeout or an interrupt the initial PROBE_TIMED_OUT_KEY is returned. An interrupt also
	 * restores the thread's interrupt flag.
	 */
	private String checkTres(){

		Future<String> tresResult = executor.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return verifyTresConnection();
			}
		});


		long start = System.currentTimeMillis();
		String message = PROBE_TIMED_OUT_KEY;
		for (boolean done = false; !done;) {
			try {
				message = tresResult.get(500, TimeUnit.MILLISECONDS);
				done = true;
			} catch (InterruptedException e) {
				LOG.info("TRES probe interrupted: " + e.getMessage());
				Thread.currentThread().interrupt();
				done = true;
			} catch (ExecutionException e) {
				// An exception escaping the probe task is reported as the generic failure key.
				message = FAILED_WITH_EXCEPTION_KEY;
				done = true;
			} catch (TimeoutException e) {
				// With the default of 25000 ms there are about 50 slices of 500 ms; the loop ends
				// once elapsed time exceeds the limit, and only the last wait is logged at info
				// level.
				done = networkTimeoutMillis >= 0 && System.currentTimeMillis() - start > networkTimeoutMillis;
				String log = "Waiting for TRES " + (System.currentTimeMillis()-start) + "ms, timeout at " + networkTimeoutMillis + " ms";
				if (done)
					LOG.info(log);
				else
					LOG.debug(log);
			}
		}
		return message;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;


	}
	public void setTresValidationExpression(String tresValidationExpression) {
		this.tresValidationExpression = tresValidationExpression;
	}


	public void setTres(TresEncryptionService tres) {
		this.tres = tres;
	}

	public void setRequiresEncryption(boolean requiresEncryption) {
		this.requiresEncryption = requiresEncryption;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	public void setRequiresDecryption(boolean requiresDecryption) {
		this.requiresDecryption = requiresDecryption;
	}


	/**
	 * Runs the encryption check and then the decryption check, each only if configured; when both
	 * fail, the decryption key overwrites the encryption key. Any exception, including the
	 * NullPointerExceptions thrown by attemptEncryption, becomes FAILED_WITH_EXCEPTION_KEY.
	 */
	String verifyTresConnection(){

		if(!enabled){
			LOG.warn("verification disabled, returning null to signal status: ok");
			return null;
		}

		String errorMessageKey = null;


		try {
			if(requiresEncryption) {

				String r = attemptEncryption(tres, sample, tresValidationExpression);
				if(r != null){
					errorMessageKey = r;
				} else{
					LOG.info("Encryption checked: Ok.");
				}

			} else {
				LOG.debug("Encryption not checked.");
			}


			if(requiresDecryption){
				String r = attemptDecryption(expect, sample);
				if(r != null){
					errorMessageKey = r;
				} else{
					LOG.info("Decryption checked: Ok.");
				}
			} else {
				LOG.debug("Decryption not checked.");
			}

		} catch (Exception e) {
		
			if(LOG.isDebugEnabled())
				LOG.debug("Exception: " + e.getMessage(), e);
			else
				LOG.info("Exception: " + e.getMessage());

			errorMessageKey = FAILED_WITH_EXCEPTION_KEY;
		}

		return errorMessageKey;
	}

	/**
	 * Hook that returns an error key or null; this base version throws, which verifyTresConnection
	 * reports as FAILED_WITH_EXCEPTION_KEY.
	 */
	protected String attemptDecryption(String expect, String plain) {

		throw new IllegalStateException("Decryption check not implemented");
	}


	/*
	 * if null, the validation is considered OK.
	 */
	private String attemptEncryption(TresEncryptionService service, String value, String validationExpr) throws Exception {
		String error = null;

		// The only caller passes this same tres field as service, so this guards the object used
		// below.
		if(tres == null)
			throw new NullPointerException("TRES service is null");
		
		Map<String, String> input = new HashMap<>(1);
		// The sample is sent under the label "check", and the reply is looked up under the same
		// label.
		input.put("check", value);


		LOG.info("Contacting TRES...");

		// encrypt throws IllegalStateException when the post fails, and this surfaces as
		// FAILED_WITH_EXCEPTION_KEY in verifyTresConnection.
		Map<String, String> output = service.encrypt(input);

		if(output == null)
			throw new NullPointerException("TRES response is null");

		if(output.isEmpty() || !output.containsKey("check")){

			error = MISSING_OUTPUT_VALUE_KEY;
		} else {

			String cipher = output.get("check");

			if(cipher == null)
				throw new NullPointerException("TRES output value is null");


			// For "[TRES-ERROR:42]_bad input", group 1 is "42" and group 2 is "bad input", giving
			// the key "tres.connectionCheck.error.42"; a non-numeric group 1 gets a fixed suffix
			// instead.
			String regex = "\\[TRES-ERROR:(.*)\\]_?(.*)";

			if(cipher.matches(regex)){
				
				String code = cipher.replaceAll(regex, "$1");
				if(code.matches("\\d+")){
					LOG.info("TRES-ERROR[" + code + "]: " + cipher.replaceAll(regex, "$2"));
					error = TRES_ERROR_KEY_PREFIX + code;
				} else {
					LOG.info("Unusual error: " + cipher);
					error = TRES_ERROR_KEY_PREFIX + "unkown";
				}
				
			} else if(!cipher.matches(validationExpr)){
				LOG.info("Unusual result: " + cipher);
				error = TRES_INVALID_VALUE_KEY;
			}
		}
		return error;
	}

	public void setThreadFactory(ThreadFactory delegateThreadFactory) {
		this.delegateThreadFactory = delegateThreadFactory;
	}

	public void setNetworkTimeoutMillis(long networkTimeoutMillis) {
		this.networkTimeoutMillis = networkTimeoutMillis;
	}


	public void setCode(int code) {
		this.code = code;
	}


	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}


	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}


	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}


	@Override
	public Thread newThread(Runnable r) {

		// The threads are daemon threads so the pool does not keep the JVM alive; the first thread
		// of the first instance is named "TresConnectionCheck-0-0".
		Thread t = delegateThreadFactory.newThread(r);
		t.setDaemon(true);
		t.setName(TresConnectionCheck.class.getSimpleName() + "-" + instanceCount + "-" + threadCount.getAndIncrement());
		return t;
	}


	/**
	 * Per-record validation always passes; the connection is checked once, before the first
	 * record.
	 */
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext context) {
		return null;
	}


	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		this.validationDescriptionFactory = factory;
	}


	@Override
	public ValidationDescription beforeFirstRecord() {

		String msg = checkTres();
	
		
		if(msg == null){
			return null;
		} else{
			
			// The key prefix is stripped before use as content, so "tres.connectionCheck.error.42"
			// becomes "error.42".
			return validationDescriptionFactory.create(code, "", errorMsg, msg.replaceFirst("tres\\.connectionCheck\\.", ""), "", fatal, null);
		}
	}


	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}


	@Override
	public ProcessResult execute() {
		ProcessResult result = null;

		String msg = checkTres();
	
		
		if(msg != null){
			result = new ProcessResult();
			if(translator == null){
				LOG.error("Translator has not been set or is null.");
				result.setTitle(TITLE_KEY);
				result.setMessage(msg);
			} else {
				result.setTitle(translator.getText(TITLE_KEY));
				result.setMessage(translator.getText(msg));
			}
		}
		
		return result;
	}
	
}
