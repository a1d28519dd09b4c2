/*
 * Merges the TRES decryptions of many callers into single requests. submit puts a job on a
 * 250-slot queue and blocks on the job's monitor. One daemon thread started by the constructor
 * takes jobs, gathers them up to about maxSize pairs, prefixes each key with its job index, and
 * makes one TRES call. It then splits the answer back per job and wakes each waiting caller. When
 * a batch fails with a runtime exception, every job in it gets the failure, and submit throws
 * IllegalStateException.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;

import nl.zorgttp.core.util.http.HttpProxyClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An executor task that collects the label/value pairs of many records and sends them to TRES in a single decryption
 * request, for the sake of performance. Jobs are taken from the queue until the number of pairs reaches maxSize; the
 * credentials of the first job are used for the whole request.
 */
class TresBulkDecryptor
		implements Runnable {

	/**
	 * Field initializers run before this body, so inputs already exists when the thread starts.
	 * httpClientFactory is only read when a batch is sent, so it can be set after construction.
	 */
	TresBulkDecryptor() {
		Thread t = Executors.defaultThreadFactory().newThread(this);
		t.setDaemon(true);
		t.setName(t.getName().replaceFirst("pool", "bulk-decryptor"));
		executor = t;
		t.start();
		log.debug("Executor '" + t.getName() + "' started.");

	}

	private final static Log log = LogFactory.getLog(TresBulkDecryptor.class);

	private BlockingQueue<BulkedDecryptionJob> inputs = new ArrayBlockingQueue<TresBulkDecryptor.BulkedDecryptionJob>(250);
	private Thread executor;
	/**
	 * This is a soft limit. A batch stops once the total reaches or exceeds it. With maxSize 40
	 * and jobs of 30 and 15 pairs, both are sent together (45). A single job of 60 pairs is sent
	 * alone and whole.
	 */
	private int maxSize = 40;
	private HttpProxyClient httpClientFactory;

	TresDecryption submit(Map<String, String> input, TresCredentialsBean credentials) {

		BulkedDecryptionJob job = new BulkedDecryptionJob();
		job.credentials = credentials;
		job.input = input;
		try {
			// Blocks while 250 jobs are pending.
			inputs.put(job);
			log.trace("Waiting for results...");
			synchronized (job) {
				// The check and the wait happen under the job's monitor, so a result set before
				// the wait starts is not missed. The loop also absorbs spurious wakeups.
				while (job.decyption == null && job.failure == null)
					job.wait(); // work() sets the result (run() the failure) and calls job.notifyAll() after we put the job on the queue
			}
			if (job.decyption == null)
				throw new IllegalStateException("TRES decryption failed", job.failure);
			log.trace("Results are in.");
			return job.decyption;
		} catch (InterruptedException e) {
			log.warn("Waiting interrupted", e);
			// Restores the interrupt flag for the caller. The method then falls through to return
			// null.
			Thread.currentThread().interrupt();
		}
		log.info("Returning null after submit instead of a real decryption result");
		return null;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	@Override
	protected void finalize() throws Throwable {
		// Interrupting the worker makes its take throw, which ends run.
		Thread t = executor;
		executor = null;
		t.interrupt();
		super.finalize();
	}

	private void work(List<BulkedDecryptionJob> in) {
		// Keys are prefixed per job so equal labels from different records do not collide. For
		// example, job 0 {tres:a=x} and job 1 {tres:a=y} become {"job-0;tres:a"=x,
		// "job-1;tres:a"=y}.
		Map<String, String> collated = new HashMap<String, String>();
		TresCredentialsBean credentials = null;

		int index = 0;
		for (BulkedDecryptionJob job : in) {
			// Only the first job's credentials are used for the whole request.
			if (credentials == null)
				credentials = job.credentials;
			for (Map.Entry<String, String> e : job.input.entrySet())
				collated.put(collatedKey(index, e.getKey()), e.getValue());
			index++;
		}

		TresDecryption decryption = callTRES(collated, credentials);

		// The index must be rebuilt in the same iteration order as the collation above, so each
		// job reads back its own prefixed keys.
		index = 0;
		for (BulkedDecryptionJob job : in) {
			Map<String, String> result = new HashMap<String, String>();
			for (Map.Entry<String, String> e : job.input.entrySet())
				result.put(e.getKey(), decryption.getResult().getOrDefault(collatedKey(index, e.getKey()), e.getValue()));
			job.setResult(result);
			synchronized (job) {
				job.notifyAll();
				index++;
			}
		}

	}

	protected TresDecryption callTRES(Map<String, String> input, TresCredentialsBean credentials) {
		return new TresDecryption(input, credentials, httpClientFactory);
	}

	private String collatedKey(int index, String key) {
		return "job-" + index + ";" + key;
	}

	/**
	 * decyption and failure are read and written under the job's own monitor for the wait/notify
	 * handshake in submit.
	 */
	private static class BulkedDecryptionJob {

		TresDecryption decyption;
		RuntimeException failure;
		Map<String, String> input;
		TresCredentialsBean credentials;

		int size() {
			return input.size();
		}

		public void setResult(Map<String, String> result) {
			decyption = new TresDecryption(input, result);
		}
	}

	@Override
	public void run() {
		try {
			while (true) {

				List<BulkedDecryptionJob> in = new LinkedList<TresBulkDecryptor.BulkedDecryptionJob>();
				int size = 0;
				// Blocks until at least one job is available.
				BulkedDecryptionJob job = inputs.take();
				in.add(job);
				size += job.size();
				while (size < maxSize && !inputs.isEmpty()) {
					// There is a single consumer, so the job measured by peek is the one drainTo
					// moves next.
					size += inputs.peek().size();
					inputs.drainTo(in, 1);
				}

				log.debug("Going to TRES with " + size + "/" + maxSize);

				try {
					work(in);
				} catch (RuntimeException e) {
					for (BulkedDecryptionJob failed : in)
						synchronized (failed) {
							failed.failure = e;
							failed.notifyAll();
						}
				}
			}
		} catch (InterruptedException e) {
			log.warn("Waiting interrupted", e);
		}
	}

}
