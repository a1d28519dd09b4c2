/*
 * Drives the streaming rewrite of a pseudonymization XML file through a chain of reading states
 * and acts as the state machine they share. process runs each state's handle and moves to its next
 * state. After every step it flushes buffered events to the XML writer and buffered pseudonym
 * lines to the pseudonym writer. Record states call handleSingleRecord, which validates the
 * context, assigns line IDs and builds one semicolon-separated pseudonym line. Errors from
 * beforeFirstRecord, per-record validation and afterLastRecord all go into the ProcessingResult.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymLineIDGenerator;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultGeneralXMLProcessor implements GeneralXMLProcessor, ReadingStateMachine, ValidationDescriptionFactory {

	private static Log log = LogFactory.getLog(DefaultGeneralXMLProcessor.class);

	/**
	 * Must be set through setValidators, and generators through setPseudonymGenerators, before
	 * process, because both lists are iterated without null checks.
	 */
	protected List<PseudonimizationRecordContextValidator> validators;
	protected List<PseudonymGenerator> generators;
	protected PseudonymLineIDGenerator lineIdGenerator = new RecordCounter();
	/**
	 * Defaults to this processor, whose create builds plain ValidationDescription objects.
	 */
	protected ValidationDescriptionFactory validationDescriptionFactory = this;

	/**
	 * Events that states want written, appended via getOutput and drained in order by process
	 * after each state step.
	 */
	protected List<XMLEvent> output = new ArrayList<XMLEvent>();
	/**
	 * Lines queued by handleSingleRecord, printed one per line after each state step.
	 */
	protected List<String> pseudoLines = new ArrayList<String>();
	protected XMLEventFactory eventFactory = null;
	protected PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;

	private XMLEventReader reader;
	private ProgressTracker tracker;

	private HeaderPropertyHandler handler;

	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result, ProgressTracker tracker) throws XMLStreamException, IOException {
		// Validators get their description factory before beforeFirstRecord, so descriptions they
		// create there already use it.
		initialiseValidators();
		initialiseBeforeFirstRecord(result);

		this.reader = reader;
		this.tracker = tracker;

		ReadingState state = createInitialState();

		while (reader.hasNext()) {
			updateProgressTracker();

			log.debug("State: '" + state.name + "'");

			state.handle(reader, result);
			// The successor is read only after handle, so a state can decide its next state while
			// handling.
			state = state.next();

			// clear out output buffers if anything found
			while (!output.isEmpty()) {
				XMLEvent event = output.remove(0);
				writer.add(event);
			}
			while (!pseudoLines.isEmpty()) {
				pseudos.println(pseudoLines.remove(0));
			}
		}

		// Runs only after the loop ends normally; an exception thrown from a state skips it.
		afterLastRecord(result);
	}

	public ReadingState createInitialState() {
		return new ChoosePVMInputOrDRMInput(this);
	}

	protected void initialiseValidators() {
		for (PseudonimizationRecordContextValidator v : validators) {
			v.setValidationDescriptionFactory(validationDescriptionFactory);
		}
	}

	protected void initialiseBeforeFirstRecord(ProcessingResult result) {
		for (PseudonimizationRecordContextValidator v : validators) {
			final ValidationDescription desc = v.beforeFirstRecord();
			// Descriptions are dropped when result is null, so a null result is accepted.
			if (desc != null && result != null) {
				result.addErrorDesc(desc);
			}
		}
	}

	protected void afterLastRecord(ProcessingResult result) {
		for (PseudonimizationRecordContextValidator v : validators) {
			final ValidationDescription desc = v.afterLastRecord();
			if (desc != null && result != null) {
				result.addErrorDesc(desc);
			}
		}
	}

	@Override
	public void handleHeaderText(Stack<String> tagStack, String text, ProcessingResult result) {
		// Whitespace-only text is ignored. Otherwise the open tags are joined bottom to top with
		// dots, so a stack Header, Sender, Name gives the property name "Header.Sender.Name".
		if (text != null && !text.matches("\\s+")) {
			StringBuilder buf = new StringBuilder();
			if (tagStack != null) {
				for (String tag: tagStack) {
					if (buf.length() > 0) {
						buf.append('.');
					}
					buf.append(tag);
				}
			}
			log.debug(buf.toString());

			handleHeaderProperty(buf.toString(), text, result);
		}
	}

	public void handleHeaderProperty(String headerPropertyName, String text, ProcessingResult result) {
		// Without a handler, header properties are ignored.
		if (getHandler() != null) {
			getHandler().handleHeaderProperty(headerPropertyName, text, result);
		}
	}

	private HeaderPropertyHandler getHandler() {
		return handler;
	}

	public void setHandler(HeaderPropertyHandler handler) {
		this.handler = handler;
	}

	@Override
	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
		// Validation runs before line IDs and pseudonyms are produced, so validators see the
		// context without the line ID assigned in this call.
		validateRecord(pc, validators, result);
		StringBuilder builder = new StringBuilder();
		processLineIds(pc, builder);
		processSingleRecord(pc, result, builder);
		pseudoLines.add(builder.toString());
	}

	protected final void processLineIds(PseudonimizationRecordContext pc, StringBuilder builder) {
		// The generator returns two ids. The first starts the pseudonym line, and the second is
		// stored on the context as its pseudonym line ID.
		String ids[] = lineIdGenerator.next(pc);
		pc.setPseudonymLineID(ids[1]);
		builder.append(ids[0]);
	}

	protected final void processSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result, StringBuilder builder) {
		Map<PseudonymGenerator, String> pseudonyms = generatePseudonyms(pc, generators, result);
		processPseudonyms(pseudonyms.values(), builder);
	}

	/**
	 * Puts ";" before each non-null pseudonym and one at the end. Line id "7" with pseudonyms "a",
	 * null, "b" gives "7;a;b;", and with no generators just "7;".
	 */
	protected final void processPseudonyms(Collection<String> pseudonyms, StringBuilder builder) {
		for (String pseudonym : pseudonyms) {
			if (pseudonym != null) {
				builder.append(";");
				builder.append(pseudonym);
			}
		}
		builder.append(";");
	}

	@Override
	public XMLEventFactory getEventFactory() {
		// Taken once from XMLFactoryCache on first use, then reused.
		if (eventFactory == null) {
			eventFactory = XMLFactoryCache.getXMLEventFactory();
		}
		return eventFactory;
	}

	protected void validateRecord(PseudonimizationRecordContext pc, List<PseudonimizationRecordContextValidator> validators, ProcessingResult result) {
		for (PseudonimizationRecordContextValidator v : validators) {
			final ValidationDescription desc = v.validate(pc);
			if (desc != null && result != null) {
				result.addErrorDesc(desc);
			}
		}
	}

	protected Map<PseudonymGenerator, String> generatePseudonyms(PseudonimizationRecordContext pc, List<PseudonymGenerator> generators, ProcessingResult result) {
		// The LinkedHashMap keeps the line in generator list order. A generator listed twice
		// appears once, at its first position with its last value.
		Map<PseudonymGenerator, String> output = new LinkedHashMap<PseudonymGenerator, String>();

		for (PseudonymGenerator g : generators) {
			output.put(g, g.generate(pc));
		}
		return output;
	}

	@Override
	public List<XMLEvent> getOutput() {
		return output;
	}

	@Override
	public void setPseudonymGenerators(Collection<PseudonymGenerator> generators) {
		// Copies the given collection into a new list, so later changes to that collection do not
		// affect this processor.
		this.generators = new ArrayList<PseudonymGenerator>();
		this.generators.addAll(generators);
	}

	@Override
	public void setValidators(Collection<PseudonimizationRecordContextValidator> validators) {
		this.validators = new ArrayList<>();
		this.validators.addAll(validators);
	}

	public void setLineIdGenerator(PseudonymLineIDGenerator lineIdGenerator) {
		this.lineIdGenerator = lineIdGenerator;
	}

	public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
		this.validationDescriptionFactory = validationDescriptionFactory;
	}

	public ValidationDescriptionFactory getValidationDescriptionFactory() {
		return this.validationDescriptionFactory;
	}

	private void updateProgressTracker() {
		// The reader reports progress as a fraction under this custom property. With max progress
		// 1000 and a fraction of 0.25, the tracker is set to 250. Nothing happens without a
		// tracker or when the property is null.
		Float progressAsFloat = (Float)reader.getProperty("nl.dorvolio.zorgttp.pvm.xml.reader.progress");
		if (tracker != null && progressAsFloat != null) {
			int progress = (int) Math.round(tracker.getMaxProgress() * progressAsFloat.doubleValue());
			tracker.setProgress(progress);
		}
	}

	@Override
	public ValidationDescription create(int code, String field, String errorMsg, String content, String sourceRef, boolean fatal, String additionalSourceRef) {
		return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
	}

	@Override
	public PseudonimizationRecordContext createRecordContext() {
		// Delegates to the configured factory, which by default creates a new
		// DefaultPseudonimizationRecordContext.
		return recordContextFactory.createRecordContext();
	}

	public void setRecordContextFactory(PseudonimizationRecordContextFactory recordContextFactory) {
		this.recordContextFactory = recordContextFactory;
	}
}
