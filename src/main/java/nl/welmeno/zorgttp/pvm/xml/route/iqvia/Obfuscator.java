/*
 * Replaces a value with one randomly picked entry from the collection mapped to it. Lookup tries
 * an exact key first, then a case-insensitive and trimmed match. Blank values, and unmatched
 * values when mapUnmappedToUnknown is on, use the unknown collection. Otherwise the value is
 * returned unchanged.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Obfuscator {
	Collection<String> unknown;
    Map<String, Collection<String>> mapping;
    boolean mapUnmappedToUnknown = true;

	public String obfuscate(String value) {
		Collection<String> m = selectMapping(value);
		if (m == null) {
			return value;
		}
		List<String> l = new ArrayList<>(m);
		// Shuffling a copy and taking the first entry gives a uniform random pick. An empty
		// collection throws here.
		Collections.shuffle(l);
		return l.get(0);
	}

	Collection<String> selectMapping(String value) {
		Collection<String> m = null;
		if (StringUtils.isBlank(value)) {
			m = unknown;
		}
		else {
			m = mapping.get(value);
			if (m == null) {
				for (Map.Entry<String,Collection<String>> e : mapping.entrySet()) {
					// For example "  MALE " matches the key "male" after trimming. If several keys
					// match, the first in the map's iteration order wins.
					if(e.getKey().equalsIgnoreCase(value) || e.getKey().trim().equalsIgnoreCase(value.trim())) {
						m = e.getValue();
						break;
					}
				}
			}
			if (m == null && mapUnmappedToUnknown) {
				m = unknown;
			}
		}
		return m;
	}

	public void setUnknown(List<String> unknown) {
		this.unknown = unknown;
	}

	public void setMapping(Map<String, Collection<String>> mapping) {
		this.mapping = mapping;
	}

	public void setMapUnmappedToUnknown(boolean mapUnmappedToUnknown) {
		this.mapUnmappedToUnknown = mapUnmappedToUnknown;
	}
}
