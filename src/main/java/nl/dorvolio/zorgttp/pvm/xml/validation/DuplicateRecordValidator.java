package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers every distinct record string since the last reset, so memory grows with the number of
 * records.
 */
public class DuplicateRecordValidator {
    private final Set<String> records = new HashSet<>();

    /**
     * @param record the record
     * @return true if the record already exists.
     */
    public boolean checkIfExists(String record) {
        // The first occurrence is stored and reports false; every later identical string reports
        // true.
        boolean alreadyExists = records.contains(record);
        if (alreadyExists)
            return true;
        records.add(record);
        return false;
    }

    /**
     * Clear the list of records and allow completely {@code new} files to be processed.
     */
    public void reset() {
        records.clear();
    }
}
