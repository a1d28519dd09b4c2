package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.apache.commons.collections.IteratorUtils;

/**
 * Wrapper to make use of two passs processing over the data, while still using the streaming
 * framework. Several attribute replacers are allowed. These are applied in sequence on
 * each selected element.
 */
class TwoPassAttributeReplaceRunner implements ThreadFactory, ShuffleControl {

	// we need to pass through the full data twice: once to 
	// prepare the replacers, once to apply them.
	// The preparation is done in the background by a task execution service.
	static private AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

	/**
	 * One thread runs the prepare tasks one at a time in submission order, so replacers are
	 * prepared block by block in document order and never concurrently.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1, this);
	List<AttributeReplacer> mods = new ArrayList<AttributeReplacer>();
	XMLEventFactory eventfactory = XMLFactoryCache.getXMLEventFactory();

	// Sequence of actions:
	// 1) launch background scan-ahead
	// 2) process main list
	@Override
	public List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {

		// first pass: prepare modifiers
		launchScanAhead(blocks);
		// second pass
		visitAllNodes(blocks); 

		return blocks;
	}

	/**
	 * 
	 * <p>Replace every start element in the blocks by its modified version, tracking
	 * the ancestors of each element.</p>
	 * 
	 * @param blocks current list of blocks, each holding a list of events
	 */
	private void visitAllNodes(List<List<XMLEvent>> blocks) {
		// The stack spans blocks, because an element opened in one block can close in a later one.
		Stack<StartElement> parents = new Stack<StartElement>();

		for (List<XMLEvent> block : blocks) {

			// copy so we can clear in order to keep blocks instance
			List<XMLEvent> src = new LinkedList<XMLEvent>();
			src.addAll( block );
			block.clear();

			for (XMLEvent e : src) {
				// The element is handled before it is pushed, so its ancestors exclude itself. An
				// end element is handled before its start is popped.
				block.add(handleNode( e, Collections.unmodifiableList(parents))); 
				if ( e.isStartElement() ) parents.push( e.asStartElement());
				if ( e.isEndElement() ) parents.pop();
			}
		} 
	}

	/** 
	 * <p>Prepare all AttributeReplacers on all events in all supplied blocks. The outermost
	 * List holds blocks containing nodes. The tasks are submitted in the order of the blocks,
	 * and all are done (or their first failure thrown) before this returns.</p>
	 * 
	 * @param blocks list of blocks: each one holding a list of nodes.
	 */
	private void launchScanAhead(List<List<XMLEvent>> blocks) {
		List<Future<Void>> tasks = new ArrayList<Future<Void>>();
		for ( List<XMLEvent> block : blocks ) { 

			// prepare the block in the background
			tasks.add(executor.submit(new PrepTask(block)));
		}
		try {
			// Waiting on each future in turn rethrows the first failure and stops before the
			// second pass.
			for (Future<Void> task : tasks) task.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException("Preparing the attribute replacers failed", e);
		}
	}

	private void prepare(StartElement startElement, List<StartElement> ancestors) {

		Collection<Attribute> attrs = new LinkedList<Attribute>(IteratorUtils.toList(startElement.getAttributes()));

		for (AttributeReplacer ar : mods) {
			if ( select(ar.getElementSelector(), startElement, ancestors)) {
				ar.prepare( attrs );
			}
		}
	}

	private XMLEvent handleNode (XMLEvent xmlEvent, List<StartElement> ancestors) {

		XMLEvent result=null;

		if (xmlEvent.isStartElement()) {
			result=modify(xmlEvent.asStartElement(), ancestors);
		} else {
			result=xmlEvent;
		}

		return result;
	}
	
	/**
	 * <p>filter all attribute mods: only those that match the currennt element start tag with be modified</p> 
	 * 
	 * @param startElement current node
	 * @param ancestors start elements enclosing the current node
	 * @return new node if some modificationn has taken place. Else, the original node.
	 */
	private StartElement modify(StartElement startElement, List<StartElement> ancestors) {

		List<AttributeReplacer> hot = new ArrayList<AttributeReplacer>();

		for (AttributeReplacer ar : mods) {
			if ( select(ar.getElementSelector(), startElement, ancestors)) {
				hot.add(ar);
			}			
		}
		
		if (hot.isEmpty()) return startElement;

		Collection<Attribute> attrs = new LinkedList<Attribute>(IteratorUtils.toList(startElement.getAttributes()));
		
		// apply all replacements / additions
		for (AttributeReplacer ar : hot) {
			// Replacers run in list order, and each gets the previous one's output.
			attrs = ar.computeNewAttributes( attrs );
		}
		
		// remove fragile stuff
		for (AttributeReplacer ar : hot) {
			// Drops run after every replacement, so a later replacement cannot bring back a
			// dropped attribute.
			attrs = ar.dropAttributes( attrs );
		}
		
		// The name and namespaces stay the original's, and only the attributes change.
		return eventfactory.createStartElement(startElement.getName(),attrs.iterator(),startElement.getNamespaces());
	}

	/**
	 * <p>Check if a given element is subject to this set of AttributeReplacer instance.</p>
	 * 
	 * @param elementSelector attributetaghandler element selector. Specialize if required.
	 * @param current current node
	 * @param ancestors start elements enclosing the current node
	 * @return true of this set of AttributeReplacer instance is eligible for the element.
	 */
	protected boolean select(String elementSelector, StartElement current, List<StartElement> ancestors) {
		return new ElementSelector(elementSelector).accept( current, ancestors );
	}

	/**
	 * <p>specify list of AttributeReplacer instances to apply in sequence. The afrtifacts
	 * may not rely on another, because they are executed in sequence <em>only</em>.</p>
	 *  
	 * @param mods list of attribute replacers
	 */
	public void setMods(List<AttributeReplacer> mods) {
		this.mods = mods;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Threads are daemons so the pool does not keep the JVM alive. The static counter keeps
		// names unique across instances.
		Thread thread = Executors.defaultThreadFactory().newThread(r);
		thread.setDaemon(true);
		thread.setName(TwoPassAttributeReplaceRunner.class.getSimpleName()+"-"+THREAD_COUNTER.getAndIncrement());
		return thread;
	}

	// first pass task: prepares the replacers on the start elements of one block
	private class PrepTask implements Callable<Void> {

		// start elements of the block, with the number of end elements preceding each one
		List<StartElement> startElements = new LinkedList<StartElement>();
		List<Integer> pops = new ArrayList<Integer>();

		// pass in one block of subsequent events
		public PrepTask(List<XMLEvent> events) {

			// For <a><b/></a><c>, the start elements a, b and c get pops 0, 0 and 2, so c is
			// prepared with no ancestors. End elements after the last start are not counted.
			int pop = 0;

			for ( XMLEvent e : events ) {
				// add if start
				if (e.isStartElement()) {
					startElements.add(e.asStartElement());
					pops.add( pop );
					pop = 0;
				}
				if ( e.isEndElement() ) {
					pop++;
				}
			}
		}

		@Override
		public Void call() throws Exception {

			// Each task starts with an empty stack, so ancestors here are only those opened
			// earlier in the same block.
			Stack<StartElement> parents = new Stack<StartElement>();
			int i = 0; 
			
			for (StartElement startElement: startElements) {

				// apply pops
				for ( int j=pops.get(i); j != 0; j--) {
					parents.pop();
				}

				prepare( startElement, Collections.unmodifiableList(parents) );

				// when start is found, assumed it will be pushed and popped when applying pops
				parents.push(startElement);
				i++;
			}

			// prevent accidental re-use
			startElements.clear();
			// A task runs once. A second call finds no element list.
			startElements=null;

			return null;
		}
	}
}
