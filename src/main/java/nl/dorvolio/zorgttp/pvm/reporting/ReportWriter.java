/*
 * Turns a DefaultProcessingResult into XML report files next to the input file. generate builds
 * one template context from the result and merges the same template twice: once with
 * withOffendingData true into the full report, once with it false into the header report.
 * generateDetailedReport later rebuilds the context, picking up the sending result, and rewrites
 * only the full report. The report file names are fixed by the first call that needs them and kept
 * for later calls. One Velocity engine is created on first use and then reused.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Writes the XML report of a run beside the input file: <code>&lt;name&gt;_report.xml</code> with the offending
 * data and <code>&lt;name&gt;_report_header.xml</code> without it, by merging Velocity templates from the classpath.
 * <p>
 * The template context holds <code>result</code>, <code>appName</code>, <code>pvmVersion</code>,
 * <code>inputFile</code>, <code>startProcessingDate</code>, <code>endProcessingDate</code>,
 * <code>validationResult</code> (1 no errors, 2 errors, 3 fatal errors), <code>sendingResult</code>,
 * <code>errors</code>, <code>errorsSummary</code>, <code>withOffendingData</code>, <code>esc</code> (commons-lang
 * StringEscapeUtils), <code>context</code> (this map, for keys such as <code>fieldHistogram.&lt;suffix&gt;</code>) and
 * whatever the contributors add.
 */
public class ReportWriter {
	private static final Logger logger = Logger.getLogger(ReportWriter.class);

	/**
	 * Run in list order, after the built-in keys are in place, so later contributors can see what
	 * earlier ones wrote.
	 */
	private List<ReportContributor> contributors = new ArrayList<ReportContributor>();
	private static final String REPORT_TEMPLATE = "report/report.vm";
	/**
	 * Null until createReportFileNames runs, whether called directly or by the first generate.
	 */
	private File reportFile;
	private File reportHeaderFile;
	private VelocityEngine engine;

	/**
	 * Sets the names of the reports beside <code>selectedFile</code>.
	 */
	public void createReportFileNames(File selectedFile) {
		// getAbsoluteFile gives a bare name such as "in.csv" the working directory as its parent
		// instead of null.
		File dir = selectedFile.getAbsoluteFile().getParentFile();
		// Only the last extension is removed: "/data/a.b.csv" gives "/data/a.b_report.xml" and
		// "/data/a.b_report_header.xml".
		String name = FilenameUtils.getBaseName(selectedFile.getName());
		reportFile = new File(dir, name + "_report.xml");
		reportHeaderFile = new File(dir, name + "_report_header.xml");
	}

	public ResultingReport generate(DefaultProcessingResult result, File inputFile) throws TechErrorException {
		// Names set by an earlier call are kept, even when a different input file is passed now.
		if (reportFile == null) {
			createReportFileNames(inputFile);
		}
		Map<String, Object> context = createContext(result, inputFile);
		// The full report is written first; if that fails, the exception ends the call before the
		// header report is written.
		merge(REPORT_TEMPLATE, context, true, reportFile);
		merge(REPORT_TEMPLATE, context, false, reportHeaderFile);
		return new ResultingReport(reportFile, reportHeaderFile);
	}

	/**
	 * Writes the report again, now with the sending result.
	 */
	public void generateDetailedReport(DefaultProcessingResult result, File selectedFile) throws TechErrorException {
		if (reportFile == null) {
			createReportFileNames(selectedFile);
		}
		// Only the full report is rewritten; the header report keeps what the first generate
		// wrote.
		merge(REPORT_TEMPLATE, createContext(result, selectedFile), true, reportFile);
	}

	private Map<String, Object> createContext(DefaultProcessingResult result, File inputFile) {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("errors", result.getErrors());
		context.put("errorsSummary", result.getErrorsSummary());
		context.put("result", result);
		context.put("appName", result.getAppName());
		context.put("pvmVersion", result.getPvmVersion());
		context.put("inputFile", inputFile.getName());
		context.put("startProcessingDate", format(result.getStartProcessingDate()));
		context.put("endProcessingDate", format(result.getEndProcessingDate()));
		// Fatal wins over non-fatal. A run with one fatal and many other errors gives 3; a run
		// whose only errors have ignored codes gives 1.
		context.put("validationResult", result.isThereAnyFatalError() ? 3 : result.isThereAnyError() ? 2 : 1);
		context.put("sendingResult", result.getSendingResult());
		// An instance, so templates can call its static escape methods through $esc.
		context.put("esc", new StringEscapeUtils());
		// The map refers to itself so templates can look up keys that hold dots, such as
		// fieldHistogram.<suffix>, through the context entry.
		context.put("context", context);
		for (ReportContributor contributor : contributors) {
			String key = contributor.addContribution(context);
			// The key returned by a contributor is only logged.
			logger.debug("Report contribution " + key + " by " + contributor.getClass().getSimpleName());
		}
		return context;
	}

	private static String format(Date date) {
		// A new formatter on each call, as SimpleDateFormat is not thread-safe; the local time
		// zone is used and no offset is written.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	private void merge(String template, Map<String, Object> context, boolean withOffendingData, File target)
			throws TechErrorException {
		// A copy per merge keeps withOffendingData, and anything the template sets, out of the
		// shared context used by the other merge.
		VelocityContext velocityContext = new VelocityContext(new HashMap<String, Object>(context));
		velocityContext.put("withOffendingData", withOffendingData);
		// Creates or overwrites the target. The writer is UTF-8 to match the encoding given to
		// mergeTemplate, and it is closed even on failure.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
			getEngine().mergeTemplate(template, "UTF-8", velocityContext, writer);
		} catch (Exception e) {
			// Any failure, including a template not found on the classpath, becomes a
			// TechErrorException.
			throw new TechErrorException("Could not write report " + target.getAbsolutePath(), e);
		}
		logger.debug("Report written to " + target.getAbsolutePath());
	}

	/**
	 * Synchronized so the engine is created and initialised once, even when reports are written
	 * from several threads.
	 */
	private synchronized VelocityEngine getEngine() {
		if (engine == null) {
			Properties properties = new Properties();
			// Templates are read from the classpath only, so REPORT_TEMPLATE is a classpath path.
			properties.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
			properties.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			// Velocity's own logging goes to the log4j logger org.apache.velocity.
			properties.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
			properties.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, "org.apache.velocity");
			engine = new VelocityEngine();
			engine.init(properties);
		}
		return engine;
	}

	public void setContributors(List<ReportContributor> contributors) {
		this.contributors = contributors;
	}
}
