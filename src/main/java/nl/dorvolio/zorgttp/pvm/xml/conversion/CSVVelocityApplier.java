/*
 * Adds no members, so it behaves exactly like CSVMemoryVelocityApplier under another class name.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

public class CSVVelocityApplier extends CSVMemoryVelocityApplier {}
