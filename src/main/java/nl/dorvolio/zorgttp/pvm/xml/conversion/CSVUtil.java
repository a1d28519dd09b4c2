/*
 * Static helpers for column lookups over name-to-index maps, for index complements, and for
 * turning an array of values into one CSV line.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CSVUtil {
    private static final Logger LOGGER = Logger.getLogger(CSVUtil.class);
	protected static int columnNameToIndex(String columnNameForIndex, Map<String, Integer> columnNames) {
		Integer index = columnNames.get(columnNameForIndex);
		return (index != null) ? index.intValue() : -1;
	}

	/**
	 * Unknown names are skipped rather than kept as -1, so the result can be shorter than the
	 * input and its positions no longer line up with it.
	 */
	protected static int[] columnNamesToIndices(String[] columnNamesForIndices, Map<String, Integer> columnNames) {
		int[] out = new int[columnNamesForIndices.length];
		int i=0;
		for (String label : columnNamesForIndices) {
			Integer columnIndex = columnNameToIndex(label, columnNames);
			if (columnIndex != -1) {
				out[i] = columnIndex;
				i++;
			}
		}
		return Arrays.copyOfRange(out, 0, i);
	}
  
	protected static String getColumnName(int index, Map<String, Integer> columnNames) {
	  for (Map.Entry<String, Integer> e : columnNames.entrySet()) {
		  if (e.getValue() == index) {
			  return e.getKey();
		  }
	  }
    return null;
	}


	/**
	 * Returns 0 to rowLength-1 minus the excluded indices, sorted ascending; exclusions that are
	 * out of range or repeated have no effect. For rowLength 4 and exclusions {1, 3, 7} the result
	 * is [0, 2].
	 */
	public static int[] getIndicesComplement(int rowLength, int[] indicesForExclusion) {
    Set<Integer> indices = new HashSet<Integer>();
    for (int i=0; i<rowLength; i++) {indices.add(i);}
    for(int i=0; i<indicesForExclusion.length; i++) { 
  	  indices.remove(indicesForExclusion[i]);
    }
    int[] selectedIndices = new int[indices.size()];
    int i = 0;
    for (int v : indices) {
    	selectedIndices[i] = v;
    	i++;
    }
    Arrays.sort(selectedIndices);
    return selectedIndices;    
	}

	/**
	 * Collects names the pattern matches in full, in the map's key iteration order.
	 */
	public static List<String> findColumnNameByRegEx(String regex, Map<String, Integer> columnNames) {
		List<String> hits = new ArrayList<String>();
		Pattern pattern = Pattern.compile(regex);
		for (String name : columnNames.keySet()) {
			if (pattern.matcher(name).matches()) {
				hits.add(name);
			}
		}
		return hits;
	}

    /**
     * Writes a single record through opencsv with the given characters and strips the one trailing
     * newline, returning the bare line. A failure while closing the writer is only logged.
     */
    public static String toCSVQuotedValues(String[] values, char separator, char quote) {
        StringWriter sw = new StringWriter();
        CSVWriter csvw = new CSVWriter(
          sw, separator, quote);
        csvw.writeNext(values);
        try {
			csvw.close();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
        return eraseEndOfLine(sw.toString(), "\n");
    }

	private static String eraseEndOfLine(String line, String endOfLine) {
        if (line != null && endOfLine != null && line.endsWith(endOfLine)) {
            return line.substring(0, line.length() - endOfLine.length());
        }
        return line;
    }
}
