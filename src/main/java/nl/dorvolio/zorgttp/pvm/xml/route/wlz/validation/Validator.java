/*
 * Collects diagnostics per input file and turns them into one ValidationDescription at the end of
 * a record run, and into a map for a report. found adds each diagnostic to its file's collection,
 * which by default keeps only the last 100, and may log it. afterLastRecord builds the description
 * from one file's collection and arms clearBeforeUse. The next found or beforeFirstRecord then
 * starts from an empty map, so results stay readable for addContribution until a new run begins.
 * Per-record validate always returns null.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A retrieval of collected diagnostics for the RecordContext file.
 */
public class Validator implements PseudonimizationRecordContextValidator, Reporter, ReportContributor {

    private static final Log LOGGER = LogFactory.getLog(Validator.class);
    private static final ValidationDescriptionFactory DEFAULT_FACTORY = ValidationDescription::new;

    public static final String REPORT_KEY = "iWlzValidator";
    /**
     * Keyed by the file name passed to found; replaced by a new map, not emptied, when a run
     * starts.
     */
    private Map<String, Collection<Diagnostic>> diagnostics = new ConcurrentHashMap<String, Collection<Diagnostic>>();

    private ValidationDescriptionFactory factory = DEFAULT_FACTORY;
    private int code;
    private String errorMsg;
    private boolean fatal;

    /**
     * Maximum diagnostics kept per file; with 100, the 101st found drops the oldest. Zero or less
     * means unbounded.
     */
    private int diagnosticBound = 100;
    private boolean diagnosticLoggingEnabled = true;
    private String diagnosticSeparator = "<br/>\n";
    private boolean compactValidationContent = false;
    private boolean clearBeforeUse = false;


    @Override
    public void found(String inputFile, Diagnostic d) {
        clearWhenNecessary();

        // A new file gets a fresh collection; for a known file put stores the same instance again.
        Collection<Diagnostic> l = diagnostics.getOrDefault(inputFile, createDefaultList());
        l.add(d);
        diagnostics.put(inputFile, l);
        if (diagnosticLoggingEnabled) {
            LOGGER.warn(d.toString());
        }
    }

    protected boolean clearWhenNecessary() {
        if (clearBeforeUse == true) {
            // The flag is dropped at once, so later calls in the same run keep appending.
            diagnostics = new ConcurrentHashMap<String, Collection<Diagnostic>>();
            clearBeforeUse = false;
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected Collection<Diagnostic> createDefaultList() {
        if (diagnosticBound > 0) {
            // Raw CircularFifoBuffer, hence the unchecked warning; it evicts the oldest entry when
            // full.
            return new CircularFifoBuffer(diagnosticBound);
        }
        return new LinkedList<Diagnostic>();
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        return null;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        this.factory = factory;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        clearWhenNecessary();
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        // Only the flag is set here; the data stays until the next found or beforeFirstRecord, so
        // a report built afterwards still sees it.
        clearBeforeUse = true;

        Collection<Diagnostic> l = getDiagnosticsForFile();

        if (l == null || l.isEmpty()) {
            return null;
        }
        return asValidationDescription(l);
    }

    /**
     * Returns the first collection in map iteration order. With one file that is its collection;
     * with several, which one is returned is not fixed. Returns null when nothing was found.
     */
    protected Collection<Diagnostic> getDiagnosticsForFile() {
        for (Collection<Diagnostic> l : diagnostics.values()) {
            return l;
        }
        return null;
    }

    protected ValidationDescription asValidationDescription(Collection<Diagnostic> l) {
        // Only code, error message, content and fatal flag are passed; the other arguments are
        // null.
        return factory.create(code, null, errorMsg, asErrorContent(l), null, fatal, null);
    }

    private String asErrorContent(Collection<Diagnostic> l) {
        if (compactValidationContent) {
            return asErrorContentCompact(l);
        } else {
            return asErrorContentAll(l);
        }
    }

    /**
     * Expects a non-empty collection, which afterLastRecord ensures. Example: three diagnostics
     * whose first has code X1, location /a and details bad give "X1 /a: bad + 2...".
     */
    private String asErrorContentCompact(Collection<Diagnostic> l) {
        Diagnostic first = l.iterator().next();
        // Only the first location is shown; with none, the code is followed by a trailing space.
        String nice = first.getCode() + " " + (first.getLocations().isEmpty() ? "" : first.getLocations().get(0));
        if (StringUtils.isNotBlank(first.getDetails())) {
            nice += ": " + formatDetails(first.getDetails());
        }
        return nice + (l.size() == 1 ? "" : " + " + (l.size() - 1) + "...");
    }

    /**
     * Formats each diagnostic like the compact form and joins them with the separator, by default
     * an HTML line break.
     */
    private String asErrorContentAll(Collection<Diagnostic> l) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Diagnostic d : l) {
            String nice = d.getCode() + " " + (d.getLocations().isEmpty() ? "" : d.getLocations().get(0));
            if (StringUtils.isNotBlank(d.getDetails())) {
                nice += ": " + formatDetails(d.getDetails());
            }
            if (first == false) {
                buf.append(diagnosticSeparator);
            }
            buf.append(nice);
            first = false;
        }

        return buf.toString();
    }

    /**
     * Details are HTML-escaped because the content is joined with an HTML separator; codes and
     * locations are not escaped.
     */
    protected String formatDetails(String nonBlankText) {
        return StringEscapeUtils.escapeHtml4(nonBlankText);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public void setErrorMessage(String message) {
        this.errorMsg = message;
    }

    /**
     * Set a flag to enable or disable logging of each built Diagnostic.
     *
     * @param diagnosticLoggingEnabled
     */
    public void setDiagnosticLoggingEnabled(boolean diagnosticLoggingEnabled) {
        this.diagnosticLoggingEnabled = diagnosticLoggingEnabled;
    }

    public void setDiagnosticBound(int diagnosticBound) {
        this.diagnosticBound = diagnosticBound;
    }

    protected Map<String, Object> asReportContribution() {
        Map<String, Object> ctx = new HashMap<String, Object>();
        List<Diagnostic> listD = new LinkedList<Diagnostic>();
        // only the diagnostics of the first (single) file are reported
        Iterator<Collection<Diagnostic>> iterator = diagnostics.values().iterator();
        if (iterator.hasNext()) {
            listD.addAll(iterator.next());
        }

        Diagnostic first = null;
        // A set removes duplicate codes; sorting then gives a fixed order in the report.
        Collection<String> codes = new HashSet<String>();
        for (Diagnostic d : listD) {
            codes.add(d.getCode());
            if (first == null) {
                first = d;
            }
        }

        List<String> uniqCodes = new ArrayList<String>(codes);
        Collections.sort(uniqCodes);

        // isChecked is always true; with no diagnostics count is 0 and first is absent.
        ctx.put("isChecked", Boolean.TRUE);
        ctx.put("count", listD.size());
        ctx.put("list", listD);
        ctx.put("codes", uniqCodes);
        if (first != null) {
            ctx.put("first", first);
        }

        return ctx;
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {

        // Built afresh on each call, so it reflects the diagnostics held at that moment.
        reportContext.put(REPORT_KEY, asReportContribution());

        return REPORT_KEY;
    }

    public void setDiagnosticSeparator(String diagnosticSeparator) {
        this.diagnosticSeparator = diagnosticSeparator;
    }

    public void setCompactValidationContent(boolean compactValidationContent) {
        this.compactValidationContent = compactValidationContent;
    }
}
