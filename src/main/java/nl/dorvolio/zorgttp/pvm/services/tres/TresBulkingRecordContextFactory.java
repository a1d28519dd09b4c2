/*
 * Creates record contexts whose TRES calls go through a shared TresBulkDecryptor, so decryptions
 * from many records are merged into bulk requests. When either the decryptor or the executor is
 * missing, it falls back to the parent's context creation. The public constructor creates its own
 * decryptor thread and a 42-thread pool. destroy shuts that pool down.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.zorgttp.core.util.http.HttpProxyClient;

import org.springframework.beans.factory.DisposableBean;

public class TresBulkingRecordContextFactory
		extends TresRecordContextFactory implements DisposableBean {

	private ExecutorService executorService;
	private TresBulkDecryptor bulk;

	public TresBulkingRecordContextFactory() {
		bulk = new TresBulkDecryptor();
		executorService = Executors.newFixedThreadPool(42);
	}

	TresBulkingRecordContextFactory(TresBulkDecryptor bulk, ExecutorService executorService) {
		this.bulk = bulk;
		this.executorService = executorService;
	}

	@Override
	protected TresAwarePseudonimizationRecordContext createTresAwareContext() {
		// Either dependency being null makes the factory produce plain contexts from the parent.
		if (bulk == null || executorService == null)
			return super.createTresAwareContext();
		return new TresDecryptionCallable(bulk, executorService);
	}

	public void setTresBulkDecryptor(TresBulkDecryptor bulk) {
		this.bulk = bulk;
	}
	
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	/**
	 * Requires bulk to be non-null, since the client is passed straight to the decryptor.
	 */
	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		bulk.setHttpClientFactory(httpClientFactory);
	}

	@Override
	public void destroy() {
		// Only the pool is shut down. The decryptor's thread is a daemon and keeps running.
		if (executorService != null)
			executorService.shutdown();
	}

	/**
	 * A record context that is also its own Callable. callTres hands the request to the pool, and
	 * call forwards it to the bulk decryptor.
	 */
	static class TresDecryptionCallable
			extends TresAwarePseudonimizationRecordContext
			implements Callable<TresDecryption> {

		TresBulkDecryptor bulk;
		Map<String, String> input;
		TresCredentialsBean credentials;
		ExecutorService executorService;

		public TresDecryptionCallable(TresBulkDecryptor bulk, ExecutorService executorService) {
			this.bulk = bulk;
			this.executorService = executorService;
		}

		@Override
		protected TresDecryption callTres(Map<String, String> tresInput, TresCredentialsBean credentials) {
			// The input and credentials are kept in fields for call to read on the pool thread.
			// The caller waits on the Future, so each context has at most one call in progress.
			this.input = tresInput;
			this.credentials = credentials;
			Future<TresDecryption> future = executorService.submit(this);
			try {
				return future.get();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				// Rethrows the decryptor's runtime failure, such as the IllegalStateException from
				// submit, to the code reading the value.
				throw (RuntimeException) e.getCause();
			}
		}

		@Override
		public TresDecryption call() throws Exception {
			// Runs on a pool thread and blocks until the batch containing this input is answered.
			return bulk.submit(input, credentials);
		}
	}
}
