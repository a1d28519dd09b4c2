package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.dorvolio.zorgttp.pvm.services.tres.TresEncryptionService;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * abstract attributereplacer to cater for tres encryption in a more optimized way.
 * Values are encrypted in batches to reduce the number of roundtrips.
 * @see nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer
 *
 */
public abstract class AbstractAttributeTRESEncryptor extends AbstractAttributeReplacer {
	/** logger for the class. */
	private static final Log LOG = LogFactory.getLog(AbstractAttributeTRESEncryptor.class);
	/** maximum number of attributes to handle with a TRES request. */
	private static final int MAX_PER_REQUEST = 500;
	/** constant nullstring. */
	private static String NULL_STRING = null;
	/** tres service to handle tres encryption. */
	private TresEncryptionService tres = null;
	/**
	 * cache key with encryption payload.
	 */
	private List<Pair<String, String>> cache = new CopyOnWriteArrayList<Pair<String, String>>();
	/** maximum number of attributes to handle with a TRES request. */
	private int maxPerRequest = MAX_PER_REQUEST;
	/**
	 *  get encrypted value for plaintext, encrypting pending cache entries along with it.
	 * @param plaintext value to encrypt
	 * @return the encrypted value
	 */
	protected String encryptUsingCache(final String plaintext) {
		// Pending entries have a null right side. The first entry with equal plaintext is the
		// answer, and up to maxPerRequest other pending entries go along in the same TRES call.
		// With max 500 and 700 pending, asking for the 600th sends 501 values.
		Pair<String, String> found = null;
		final List<Pair<String, String>> todo = new ArrayList<Pair<String, String>>();
		for (final Pair<String, String> e : cache) {
			if (found == null && e.getLeft().equals(plaintext)) {
				found = e;
				if (found.getValue() == null) {
					// continue adding to todo list too !
					continue;
				}
			} else if (todo.size() < maxPerRequest && e.getRight() == null) {
				todo.add(e);
				if (todo.size() != maxPerRequest || found == null) {
					continue;
				}
			} else {
				// batch full or already encrypted: keep looking for the requested value
				continue;
			}
			break;
		}
		if (found == null) {
			// A value that was never loaded is encrypted in this batch without entering the cache.
			found =  new MutablePair<String, String>(plaintext, NULL_STRING);
		}
		if (found.getRight() == null) {
			todo.add(found);
			encryptCacheEntries(todo);
		}
		// Each consumed entry leaves the cache, so a value loaded twice has two entries and needs
		// two calls. Entries encrypted along with it stay until they are requested.
		cache.remove(found);
		return found.getRight();
	}
	/**
	 * call tres to get encrypted value, load cache and return.
	 * @param todo pairs with plaintext/encryption to encrypt
	 */
	private void encryptCacheEntries(final List<Pair<String, String>> todo) {
		int i = 0;
		final Map<String, String> input = new HashMap<String, String>(todo.size());
		for (final Pair<String, String> e : todo) {
			// Keys pc0, pc1, ... tie each result back to its pair by position.
			input.put("pc" + i, e.getKey());
			i++;
		}
		final Map<String, String> output = takeToTRES(input);
		i = 0;
		for (final Pair<String, String> e : todo) {
			String r = output.get("pc" + i);
			if (r == null) {
				// A missing result is filled in so the entry is no longer pending and is not sent
				// again. Without a TRES service every value becomes TRES-EMPTY.
				r = "TRES-EMPTY";
			}
			e.setValue(r);
			i++;
		}
	}
	/**
	 * takes request where value for this particular attribute is at the inputMap and puts encrypted into the outputMap.
	 * @param inputMap map with attributes to encrypt
	 * @return map with encrypted attributes
	 */
	private Map<String, String> takeToTRES(final Map<String, String> inputMap) {
		LOG.debug((tres == null ? "NOT " : "") + "Going to TRES with " +inputMap.size());
		if (tres == null)  {
			return new HashMap<String, String>();
		} else {
			return tres.encrypt(inputMap);
		}
	}
	/**
	 * load value into cache.
	 * @param value the value to load for encryption
	 */
	protected void loadInCache(final String value) {
		this.cache.add(new MutablePair<String, String>(value, NULL_STRING));
	}
	/**
	 * set max encryption request number within a batch to TRES.
	 * @param maxPerRequest the number of attributes within one batch to TRES
	 */
	public void setMaxPerRequest(final int maxPerRequest) {
		this.maxPerRequest = maxPerRequest;
	}
	/**
	 * set the TRES service to use optimized queries when getting encryption.
	 * @param tres the TRES service for encrypting
	 */
	public void setTres(final TresEncryptionService tres) {
		this.tres = tres;
	}
}
