package nl.dorvolio.zorgttp.pvm.xml.conversion;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * An output field whose value is looked up by tag in the record context.
 */
public interface PayloadField {

    /**
     * Returns the value to be presented into the output record in a suitable way.
     * @param pc the record context
     * @return the value to be written to the output record
     */
    String formattedValue(PseudonimizationRecordContext pc);

    String getTag();

    boolean canProcess(PseudonimizationRecordContext pc);
    
}
