package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

/**
 * Pull-through implementation of XMLEventReader that reads consecutive
 * records in blocks (limited by an event buffer size), lets a
 * {@link ShuffleControl} reorder those blocks and then passes them on.
 */
public class RecordShufflingEventReader extends EventReaderDelegate {

	/** 
	 * The implementation delegates most logic to a series of states, of which {@link InBetweenShufflesState}
	 * is the most exiting one in this context. Chain:
	 * 
	 * InBetweenShufflesState
	 * ShuffleState
	 * InBetweenShufflesState
	 * PVMInputState
	 * InBetweenState
	 * RecordState
	 * InBetweenState
	 * PVMInputState
	 * ...
	 * 
	 * instead of printing out single records, the shuffle state does the shuffling and
	 * then prints. Because all states have read-ahead behavior and can work on the same
	 * buffer, there are no serious problems with this sequencing.
	 */

	protected List<XMLEvent> buffer = new LinkedList<XMLEvent>();
	/**
	 * The current state. It becomes null when a state returns no successor.
	 */
	ReadingState state = null;
	
	public RecordShufflingEventReader(XMLEventReader reader, int eventBufferLimit, ShuffleControl shuffleControl) {
		super(reader);
		state = createInitialState(eventBufferLimit, shuffleControl);
 	}

	/**
	 * The chain starts with an in-between-shuffles state whose completion state is a
	 * PVMInputState.
	 */
	private InBetweenShufflesState createInitialState(int eventBufferLimit, ShuffleControl shuffleControl) {
		ReadingStateMachine machine = createReadingStateMachine();

		InBetweenShufflesState s = new InBetweenShufflesState(machine, eventBufferLimit, shuffleControl);
		// let's assume everything starts with a PVM tag and then switch to
		// normal flow of handling all the XML tags.
		s.setWhenComplete(new PVMInputState(machine));
		return s;
	}

	private ReadingStateMachine createReadingStateMachine() {
		// This machine only routes output into the buffer. Its record and header callbacks do
		// nothing and createRecordContext returns null. Any state that uses the record context,
		// such as RecordState, must therefore not run on it. ShuffleState takes RecordState's
		// place.
		return new ReadingStateMachine() {

			XMLEventFactory ef = XMLFactoryCache.getXMLEventFactory();

			public List<XMLEvent> getOutput() {
				return buffer;
			}

			public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {

			}

			public void handleHeaderText(Stack<String> tagStack, String text, ProcessingResult result) {

			}

			public XMLEventFactory getEventFactory() {
				return ef;
			}

			public PseudonimizationRecordContext createRecordContext() {
				return null;
			}

		};
	}

	protected void readAhead() throws XMLStreamException {
		// let the states consume events from the parent until they have produced
		// output in the buffer or no next state remains.

		do {
			// The ProcessingResult is null here, so states run by this reader must not use it.
			state.handle(getParent(), null);
			// The loop repeats because a state may consume input without producing output. It
			// stops once the buffer holds an event or the chain has ended.
			state = state.next();
		} while (buffer.size() == 0 && state != null);
	}

	/**
	 * In-between state that hands the records over to a {@link ShuffleState}.
	 */
	private static class InBetweenShufflesState extends InBetweenState {

		private int maxSize = 2000;
		private ShuffleControl shuffleControl;
		
		public InBetweenShufflesState(ReadingStateMachine m, int eventBufferLimit, ShuffleControl shuffleControl) {
			super(m);
			this.name = "InBetweenShufflesState";
			this.maxSize = eventBufferLimit;
			this.shuffleControl = shuffleControl;
		}

		/**
		 * Overriding this swaps per-record processing for block shuffling.
		 */
		@Override
		protected ReadingState createRecordState() {
			return new ShuffleState(machine, maxSize, shuffleControl);
		}
	}

	/**
	 * Handles reading blocks of records and reordering them.
	 */
	private static class ShuffleState extends ReadingState {

		public int maxSize = 2000;
		private ShuffleControl shuffleControl;

		public ShuffleState(ReadingStateMachine m, int eventBufferLimit, ShuffleControl shuffleControl) {
			this.machine = m;
			this.name = "ShuffleState";
			this.maxSize = eventBufferLimit;
			this.shuffleControl = shuffleControl;
		}

		@Override
		public ReadingState next() {
			// A fresh in-between-shuffles state follows every shuffle. Shuffling therefore repeats
			// block by block with the same limit and shuffle control.
			InBetweenShufflesState inBetweenShufflesState = new InBetweenShufflesState(machine,maxSize, shuffleControl);
			inBetweenShufflesState.setWhenComplete(new PVMInputState(machine));
			return inBetweenShufflesState;
		}

		public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {			
			List<List<XMLEvent>> input = readBlocks(reader);
			
			for(List<XMLEvent> block : reorderBlocks(input)) {
				machine.getOutput().addAll(block);
			}
		}

		protected List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
			return shuffleControl.reorderBlocks(blocks);
		}

		/**
		 * Records are read while the next event starts a record. The limit is checked before each
		 * record, so one record can overshoot it. With maxSize 100 and 30-event records, four
		 * records (120 events) are read. If the next event is not a record start, the list is
		 * empty.
		 */
		protected List<List<XMLEvent>> readBlocks(XMLEventReader reader) throws XMLStreamException {
			List<List<XMLEvent>> fromDelegate = new ArrayList<List<XMLEvent>>();

			int eventCount = 0;

			while (isStartOf(reader.peek(), GeneralXMLProcessor.RECORD_TAG.getLocalPart()) &&
				  eventCount < maxSize) {

				List<XMLEvent> block = readBlock(reader);
				fromDelegate.add(block);
				eventCount += block.size();
			}

			return fromDelegate;
		}

		/**
		 * A block is a record start tag plus everything up to the next record start or the PVM or
		 * DRM end tag. Whitespace between records therefore moves with the preceding record when
		 * blocks are reordered.
		 */
		protected List<XMLEvent> readBlock(XMLEventReader reader) throws XMLStreamException {
			List<XMLEvent> fromDelegate = new ArrayList<XMLEvent>(); 
			// put first event into list
			fromDelegate.add(reader.nextEvent());

			while(reader.hasNext()) {
				if (isStartOf(reader.peek(), GeneralXMLProcessor.RECORD_TAG.getLocalPart()))
					break;
				else if (isEndOf(reader.peek(), GeneralXMLProcessor.PVM_TAG.getLocalPart()))
					break;
				else if (isEndOf(reader.peek(), GeneralXMLProcessor.DRM_TAG.getLocalPart()))
					break;
				else {
					fromDelegate.add(reader.nextEvent());
				}
			}
			return fromDelegate; 
		}
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {

		// Events are always served from the head of the buffer. The states run only when the
		// buffer is empty.
		if (buffer.size() == 0)
			readAhead();

		XMLEvent event = buffer.get(0);
		buffer.remove(0);
		return event;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		StringBuilder buf = new StringBuilder();
		// Consecutive character events are joined. The first non-character event, such as the
		// closing end tag, is left unconsumed.
		while (peek().isCharacters()) {
			Characters chars = nextEvent().asCharacters();
			buf.append(chars.getData());
		}
		return buf.toString();
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent event;
		do {
			event = nextEvent();
		} while (hasNext() && !(event.isStartElement() || event
				.isEndElement()));
		return event;
	}

	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			// The checked exception is wrapped because Iterator.next cannot declare it.
			throw new RuntimeException(e);
		}
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		// When the buffer is empty, this reads the parent directly without running any state.
		if (buffer.size() == 0)
			return getParent().peek();
		return buffer.get(0);
	}

	@Override
	public boolean hasNext() {
		if (buffer.size() == 0) {
			return getParent().hasNext();
		}
		return true;
	}
}
