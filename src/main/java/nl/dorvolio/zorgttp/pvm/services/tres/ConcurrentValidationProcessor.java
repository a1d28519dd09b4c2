/*
 * Splits record handling into a concurrent preparation step and an ordered finishing step. Each
 * record given to handleSingleRecord is submitted as a RecordTask to a 41-thread pool, which reads
 * one of its values, and the task's Future is appended to a bounded deque. One writer thread,
 * started with the first record, takes the Futures from the front in submission order, waits for
 * each, and passes the record to the base handleSingleRecord. This keeps the base processing in
 * arrival order. process marks the reader as drained once super.process returns, joins the writer,
 * rethrows the first runtime failure kept in concurrentRTE, and flushes the remaining pseudo
 * lines.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * A decorator of the general XML processor. Incoming records are first prepared concurrently (reading their values,
 * which triggers any pending retrieval) and then handed to the base implementation in the order they arrived.
 */
public class ConcurrentValidationProcessor extends DefaultGeneralXMLProcessor implements DisposableBean {

	private static final Log log = LogFactory.getLog(ConcurrentValidationProcessor.class);
	/**
	 * Delegates to the overridable newThread, so the pool threads and the writer thread get the
	 * same daemon flag and naming.
	 */
	ThreadFactory threadFactory = new ThreadFactory() {
		
		@Override
		public Thread newThread(Runnable r) {
			return ConcurrentValidationProcessor.this.newThread(r);
		}
	};
	ExecutorService concurrent = Executors.newFixedThreadPool(41, threadFactory);
	/**
	 * The capacity of 125 caps how many records are in flight. Once it is full, handleSingleRecord
	 * blocks in put until the writer takes a Future, which throttles the reader.
	 */
	BlockingDeque<Future<RecordTask>> inOrderQueue = new LinkedBlockingDeque<>(125);
	/**
	 * Created once with the instance and started lazily by startWriterThreadIfNotAlreadyRunning on
	 * the first record.
	 */
	Thread writerThread = threadFactory.newThread(new Runnable() {
		
		@Override
		public void run() {
			log.info("writerThread at your command...");
			handleInOrderQueue();
			log.info("writerThread signing off.");
		}
	});
	/**
	 * Holds only the first runtime failure. It is volatile because the writer thread sets it and
	 * the thread running process reads it.
	 */
	volatile RuntimeException concurrentRTE = null;
	/**
	 * The writer loop may end only after this is true, so it must be set after super.process has
	 * queued every record.
	 */
	volatile boolean readerDrained = false;
	{
		pseudoLines = Collections.synchronizedList(pseudoLines); // the writer thread adds, process() takes
	}

	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result,
			ProgressTracker tracker) throws XMLStreamException, IOException {
		super.process(reader, writer, pseudos, result, tracker);
		if (concurrentRTE != null) // fast fail; no cleanup
			throw concurrentRTE;

		// From here on no more Futures are added, so the writer stops once the deque is empty.
		readerDrained = true;
		log.info("Reader drained, #inOrderQueue=" + inOrderQueue.size() + ", writerThread is "
				+ (writerThread.isAlive() ? "alive" : "dead"));
		// If no record was ever handled, the writer was never started and join returns at once.
		waitForWriterThreadCompletion();
		if (concurrentRTE != null) // a record failed while the writer thread drained the queue
			throw concurrentRTE;
		writeRemainingPseudoLines(pseudos); // lines still pending after super.process
	}

	private void waitForWriterThreadCompletion() {
		try {
			log.info("Waiting for writerThread to complete...");
			writerThread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while draining the queue", e);
		}
	}

	/**
	 * Removes each line from the front while printing it. Lines come out in list order and are
	 * never printed twice.
	 */
	protected void writeRemainingPseudoLines(PrintWriter pseudos) {
		while (!pseudoLines.isEmpty()) {
			pseudos.println(pseudoLines.remove(0));
		}
	}

	@Override
	public void destroy() {
		// Only the record pool is shut down. Tasks already submitted still run, and the writer
		// thread is a daemon that is not stopped here.
		concurrent.shutdown();
	}

	/**
	 * The default factory names threads like "pool-3-thread-1", which becomes
	 * "pvmXMLprocessor-3-thread-1". As daemons they do not keep the JVM alive.
	 */
	protected Thread newThread(Runnable r) {
		Thread t = Executors.defaultThreadFactory().newThread(r);
		t.setDaemon(true);
		t.setName(t.getName().replaceFirst("pool", "pvmXMLprocessor"));
		return t;
	}

	@Override
	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
		try {
			// The task is submitted before put, so it can already run while put waits for room in
			// the deque.
			inOrderQueue.put(concurrent.submit(new RecordTask(pc, result))); // waits while the queue is full
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while queueing a record", e);
		}
		// Only the first call actually starts the writer. Later calls return at the isAlive check.
		startWriterThreadIfNotAlreadyRunning(writerThread);
	}

	/**
	 * Returns true only when this call started the thread. It does not start the thread once a
	 * failure is recorded. IllegalThreadStateException, thrown when start is called on an already
	 * started thread, is treated as "someone else started it".
	 */
	protected boolean startWriterThreadIfNotAlreadyRunning(Thread t) {
		if (t.isAlive())
			return false;
		try {
			if (t.isAlive() || concurrentRTE != null) {
				log.warn("Not starting writerThread ...");
				return false;
			}
			t.start();
			return true;
		} catch (IllegalThreadStateException itse) {
			log.debug("Not starting writerThread (assuming it has been started by another Thread in the meantime)...");
			return false;
		}
	}

	private void handleInOrderQueue() {
		try {
			while (!readerDrained || !inOrderQueue.isEmpty()) { // an empty queue may fill again until the reader is drained
				// The 10 ms timeout makes the loop re-check readerDrained instead of blocking
				// forever on an empty deque.
				Future<RecordTask> next = inOrderQueue.pollFirst(10, TimeUnit.MILLISECONDS);
				if (next == null)
					continue;
				try {
					// get blocks on this record even if later records finished first. This is what
					// keeps the base handling in arrival order.
					RecordTask record = next.get();
					record.inOrder();

				} catch (ExecutionException e) {
					// Only runtime causes are recorded, and only the first of them. Processing
					// continues with the following records after a failure.
					if (e.getCause() instanceof RuntimeException) {
						if (concurrentRTE == null)
							concurrentRTE = (RuntimeException) e.getCause();
					}
				} catch (RuntimeException e) {
					if (concurrentRTE == null)
						concurrentRTE = e;
				}
			}
		} catch (InterruptedException e) {
			// Fall through
		} finally {
			// Wakes any thread waiting on this processor's monitor when the writer ends, whether
			// normally or through interruption.
			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Pairs a record with its result. call runs on a pool thread, and inOrder runs later on the
	 * writer thread.
	 */
	private class RecordTask implements Callable<RecordTask> {

		PseudonimizationRecordContext pc;
		ProcessingResult result;

		public RecordTask(PseudonimizationRecordContext pc, ProcessingResult result) {
			this.pc = pc;
			this.result = result;
		}

		/**
		 * Reading a single value is enough to trigger retrieval for the whole record. For a
		 * TresAwarePseudonimizationRecordContext, getLabeledValues already starts the decryption
		 * of every marked label. An empty record reads nothing.
		 */
		public void concurrently() {
			String firstLabel = null;
			if (!pc.getLabeledValues().isEmpty()) {
				firstLabel = pc.getLabeledValues().keySet().iterator().next();
				pc.getValue(firstLabel);
			}
		}

		public RecordTask call() throws Exception {
			concurrently();
			return this;
		}

		public void inOrder() {
			// Calls the base implementation directly, so the record is not queued a second time
			// through this class's override.
			ConcurrentValidationProcessor.super.handleSingleRecord(pc, result);
		}

	}

}
