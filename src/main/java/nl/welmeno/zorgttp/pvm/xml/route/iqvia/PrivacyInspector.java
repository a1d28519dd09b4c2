package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.BasicShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.zorgttp.core.util.DaemonThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inspects records in IQVIA sanitize routes for data leaks.
 *<p>
 *Is configured with a list of labels. A <i>Record</i> is inspected for any
 *substrings from the <i>Data</i> element on that match any of the sensitiveStrings, extracted from the labels in the
 *<i>sourceValue</i> elements. Those substrings then are replaced.
 *</p>
 */
public class PrivacyInspector implements ShuffleControl {

	/**
	 * Shared by all record jobs, which may run on several threads at once.
	 */
	private static Log LOGGER = LogFactory.getLog(PrivacyInspector.class);

	private ShuffleControl shuffleControl = new BasicShuffleControl();
	private List<String> sensitiveLabels = new ArrayList<>();
	private ExecutorService executor = null;

	private String indicatorLabel = "privacyViolation";

	//to create XML events
	private XMLEventFactory factory = XMLEventFactory.newFactory();
	private String blankingSymbol = "#";

	{
		// Default labels. setSensitiveLabels replaces this list entirely rather than adding to it.
		sensitiveLabels.addAll(Arrays.asList("mrn", "geoUniqPatId"));
		// Each instance starts its own pool of 12 threads. setExecutor replaces the pool but does
		// not shut the old one down.
		executor = Executors.newFixedThreadPool(12, new DaemonThreadFactory());
	}

	public void setSensitiveLabels(List<String> sensitiveLabels) {
		this.sensitiveLabels = sensitiveLabels;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setIndicatorLabel(String indicatorLabel) {
		this.indicatorLabel = indicatorLabel;
	}

	public String getIndicatorLabel() {
		return this.indicatorLabel;
	}

	public void setBlankingSymbol(String blankingSymbol) {
		this.blankingSymbol = blankingSymbol;
	}

	public String getBlankingSymbol() {
		return this.blankingSymbol;
	}

	/**
	 * Data values for any of these labels will be treated as sensitive.
	 */
	protected Collection<String> getSensitiveLabels() {
		// A read-only view over the live list.
		return Collections.unmodifiableCollection(sensitiveLabels);
	}

	@Override
	public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
		try {
			// Blocks are inspected, and possibly altered, before they reach the reorder step.
			return shuffleControl.reorderBlocks(inspect(blocks));
		}
		catch (InterruptedException e) {
			// reorderBlocks cannot throw checked exceptions, so an interrupt while waiting for the
			// jobs is wrapped.
			throw new RuntimeException(e);
		}
	}

	private List<List<XMLEvent>> inspect(List<List<XMLEvent>> blocks) throws InterruptedException {
		// Jobs are kept in submission order, so the result order matches the input whatever order
		// the jobs finish in.
		List<RecordJob> work = new LinkedList<>();
		// One count per block. An empty input lets await return at once and gives an empty result.
		CountDownLatch done = new CountDownLatch(blocks.size());

		for (List<XMLEvent> eventlist: blocks) {

			final RecordJob job = createRecordJob(eventlist);

			final Callable<RecordJob> task = new Callable<RecordJob>() {
				@Override
				public RecordJob call() throws Exception {
					try {
						job.doWork();
						return job;
					}
					finally {
						// This counts down even when doWork throws, so await cannot hang on a
						// failed job.
						done.countDown();
					}
				}
			};
			work.add(job);
			try {
				// The Future is not kept. The latch is the only completion signal, and exceptions
				// from a pooled job are not seen here.
				executor.submit(task);
			} catch (RejectedExecutionException rje) {
				try {
					// If the pool refuses the task, it runs on the calling thread and still counts
					// down the latch.
					task.call();
				} catch (Exception e) {
					//unlikely
					LOGGER.error("Unexpected ", e);
				}
			}
		}
		done.await();
		List<List<XMLEvent>> result = new LinkedList<>();
		for (RecordJob job: work) {
			// job.events is the same list that was passed in, edited in place.
			result.add(job.events);
		}
		return result;
	}

	/**
	 * Override and return an object derived from <i>RecordJob</i>.
	 */
	protected RecordJob createRecordJob(List<XMLEvent> eventlist) {
		return new RecordJob(eventlist);
	}

	/**
	 * Labels with no source value, or with a trimmed value of 4 characters or fewer, add nothing.
	 */
	protected Set<String> sensitiveStrings(Map<String, String> sourceValues) {
		Set<String> values = new HashSet<>();

		for (String label: sensitiveLabels) {
			addNonTrivial(values, sourceValues.get(label));
		}
		return values;
	}

	/**
	 * Replaces every occurrence of toHide in data with the first character of the blanking symbol.
	 */
	protected String fixLeak(String data, final String toHide) {
		String result = data;

		// The hidden text keeps its length. For example, hiding "12345" in "id 12345" with "#"
		// gives "id #####".
		while (result.contains(toHide)) {
			// Only the first character of blankingSymbol is used, so it must not be empty.
			result = StringUtils.replace(result, toHide, StringUtils.repeat(blankingSymbol.substring(0, 1), toHide.length()));
		}
		LOGGER.debug("Hidden: " + result);
		return result;
	}

	/**
	 * Adds text to the collection if the length of the trimmed string is above some threshold.
	 *<p>
	 *Trivial strings perhaps should not be replaced.
	 *</p>
	 */
	protected void addNonTrivial(Collection<String> collection, String text) {
		if (text == null) {
			return;
		}
		final String trimmed = text.trim();
		// For example, "1234" is ignored, while " 12345 " is added as "12345".
		if (trimmed.length() > 4) {
			collection.add(trimmed);
		}
	}

	protected boolean dataLeaksSensitiveInformation(String data, String sensitive) {
		return data.contains(sensitive);
	}

	/**
	 * The text is total/fixed/unfixed, e.g. 3 leaks with 2 fixed gives "3/2/1". Returning null
	 * means no indicator is inserted.
	 */
	protected String [] indicatorSourceValues(int totlearks, int fixed, List<PrivacyLeak> leaks) {
		if (totlearks == 0  || indicatorLabel == null) {
			return null;
		}
		return new String[] { indicatorLabel, totlearks + "/"+ fixed + "/" + (totlearks - fixed) };
	}

	/**
	 * Records a detected privacy leak, and possibly a replacement.
	 */
	private class PrivacyLeak {
		XMLEvent event;
		String sensitiveValue;
		/**
		 * The position in the record's events. For an attribute leak, this is its start element's
		 * position.
		 */
		int index;
		boolean fixed = false;

		public PrivacyLeak(int index, XMLEvent event, String target) {
			this.index = index;
			this.event = event;
			this.sensitiveValue = target;
		}

		public boolean isFixed() {
			return fixed;
		}
	}

	/**
	 * Represents a single <i>Record</i> and the leaks found in it.
	 * Create, then call <i>doWork</i> to analyze.
	 *
	 * <p>
	 * During work the events will be altered appropriately.
	 *
	 */
	private class RecordJob {

		List<XMLEvent> events;
		Map<String, String> sourceValues;
		List<PrivacyLeak> leaks = new ArrayList<>();
		int fixed = 0;
		String sourceRef = "";


		public RecordJob(List<XMLEvent> events) {
			this.events = events;
		}

		public void doWork() {
			// This order matters. The leak indexes come from the unaltered list, and
			// insertIndicator adds events last so it cannot shift them.
			inspect();
			fixLeaks();
			insertIndicator();
		}

		/**
		 * The location in events list of the next start element that matches the name from init on.
		 * @return The index of the element start element.
		 * If it could not be found, the return value is events.size().
		 */
		private int indexForStartElement(String element, int init) {
			for (int i = init; i < events.size(); i++) {
				XMLEvent event = events.get(i);
				if (isStartOf(event, element)) {
					return i;
				}
			}
			return events.size();
		}

		boolean isStartOf(XMLEvent event, String element) {
			return event.isStartElement() && element.equals(event.asStartElement().getName().getLocalPart());
		}

		/** Returns null if the event at index is not a start element. */
		String allTextWithinElement(int index) {
			if (index == events.size()) {
				return null;
			}
			XMLEvent event = events.get(index);
			if (! event.isStartElement()) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			// Collects character data up to the first end element, even if that closes a nested
			// child.
			for (int i = index + 1; !event.isEndElement() && i < events.size() ; i++) {
				event = events.get(i);
				if (event.isCharacters()) {
					text.append(event.asCharacters().getData());
				}
			}
			return text.toString();
		}

		private String textForLabel(String label) {
			if (sourceValues == null) {
				// Built once, on first use. A later sourceValue with the same label overwrites an
				// earlier one.
				sourceValues = new HashMap<String, String>();
				for (int index = 0; index < events.size(); index++) {
					// Jumps to the next sourceValue, or to events.size(), which ends the loop.
					index = indexForStartElement("sourceValue", index);
					String current = labelFromSourceValue(index);
					if (current != null) {
						String value = allTextWithinElement(index);
						// The value is an empty string when the element has no text.
						sourceValues.put(current, value);
					}
				}
			}
			return sourceValues.get(label);
		}

		private String labelFromSourceValue(int index) {
			if (index == events.size()) {
				return null;
			}
			XMLEvent event = events.get(index);
			if (! isStartOf(event, "sourceValue")) {
				return null;
			}
			Attribute labelAttribute = event.asStartElement().getAttributeByName(new QName("label"));
			if (labelAttribute == null) {
				return null;
			}
			return (labelAttribute.getValue());
		}

		public void inspect() {
			// Called only to build sourceValues. The returned value is ignored.
			textForLabel("xkcd");
			final Collection<String> targets = sensitiveStrings(sourceValues);
			if (targets == null || targets.isEmpty()) {
				return;
			}
			// Events before the first Data start element are not checked. Without a Data element
			// nothing is checked.
			for (int index = indexForStartElement("Data", 0); index < events.size(); index++) {
				XMLEvent event = events.get(index);
				if (event.isCharacters()) {
					for (String target: targets) {
						// Each matching target adds its own leak, so one event can yield several
						// leaks at the same index.
						checkContains(target, event.asCharacters().getData(), event, index);
					}
				}
				if (event.isStartElement()) {
					final Iterator<Attribute> iter = event.asStartElement().getAttributes();
					while (iter.hasNext()) {
						Attribute attribute = iter.next();
						for (String target: targets) {
							checkContains(target, attribute.getValue(), attribute, index);
						}
					}
				}
			}
			if (! this.leaks.isEmpty()) {
				findSourceReference();
				// The "[ref]" prefix appears only when a sourceRef was found.
				LOGGER.info((this.sourceRef.isEmpty() ? sourceRef : "[" + sourceRef + "]") + "Found " + this.leaks.size() + " leaks.");
			}
		}

		String findSourceReference() {
			int index = indexForStartElement("Record", 0);
			if (index < events.size()) {
				// Only the first Record start element is consulted.
				Attribute ref = events.get(index).asStartElement().getAttributeByName(new QName("sourceRef"));
				if (ref != null) {
					this.sourceRef = ref.getValue();
				}
			}
			return sourceRef;
		}

		void fixLeaks() {
			if (leaks.isEmpty()) {
				return;
			}
			for (final PrivacyLeak leak: leaks) {
				if (leak.event.isCharacters()) {
					// The current event at the index is read, not leak.event, so several leaks on
					// the same text build on each other's replacement.
					events.set(leak.index, factory.createCharacters(fixLeak(events.get(leak.index).asCharacters().getData(), leak.sensitiveValue)));
					leak.fixed = true;
					fixed++;
				}
				if (leak.event.isAttribute()) {
					fixLeakingAttribute(leak);
					leak.fixed = true;
					fixed++;
				}
			}
		}

		void fixLeakingAttribute(PrivacyLeak leak) {
			// Rebuilds from the current start element, so several attribute leaks on one element
			// each keep the earlier replacements.
			StartElement element = events.get(leak.index).asStartElement();

			final Collection<Attribute> attributes = new ArrayList<>();

			final Iterator<Attribute> iter = element.getAttributes();
			QName myName = attributeName(leak.event);
			Attribute match = null;

			while (iter.hasNext()) {
				Attribute attribute = iter.next();
				if (attribute.getName().equals(myName)) {
					match = attribute;
				} else {
					attributes.add(attribute);
				}
			}
			if (match != null) {
				// The replaced attribute is added last, so attribute order may change.
				attributes.add(factory.createAttribute(match.getName(), fixLeak(match.getValue(), leak.sensitiveValue)));
			} else {
				LOGGER.debug("Strange... couldn't find attribute " + myName + " to fix");
			}
			events.set(leak.index, factory.createStartElement(element.getName(), attributes.iterator(), element.getNamespaces()));
		}

		private QName attributeName(XMLEvent attributeEvent) {
			if (attributeEvent.isAttribute()) {
				return ((Attribute) attributeEvent).getName();
			}
			return null;
		}

		/**
		 * Insert a new sourceValue element.
		 */
		private void insertIndicator() {
			// The total is the number of leaks found, fixed or not.
			String [] indicators = indicatorSourceValues(this.leaks.size(), this.fixed, this.leaks);
			if (indicators == null) {
				return;
			}
			// The indicator goes just before the first Data start element, or at the end of the
			// list when there is none.
			int index = indexForStartElement("Data", 0);

			Attribute label = factory.createAttribute(new QName("label"), indicators[0]);
			StartElement sourceValue = factory.createStartElement(new QName("sourceValue"), Collections.singletonList(label).iterator(), null);
			Characters message = factory.createCharacters(indicators[1]);

			//inserted at the same index in reverse order: end element, content, start element
			events.add(index, factory.createEndElement(new QName("sourceValue"), null));

			events.add(index, message);
			events.add(index, sourceValue);
		}

		/**
		 * Adds a leak iff the data contains the target.
		 * @return The leak, or <i>null</i> if data does not contain target.
		 */
		private PrivacyLeak checkContains(String target, String text, XMLEvent event, int index) {
			if (dataLeaksSensitiveInformation(text, target)) {
				return addLeak(target, index, event);
			}
			return null;
		}

		PrivacyLeak addLeak(String sensitive, int index, XMLEvent event) {
			final PrivacyLeak leak = new PrivacyLeak(index, event, sensitive);
			leaks.add(leak);
			return leak;
		}

	}
}
