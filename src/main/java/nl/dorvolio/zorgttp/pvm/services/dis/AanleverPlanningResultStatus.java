/*
 * Outcomes of an aanleverplanning check; every one but EXPECTED selects an error code.
 */
package nl.dorvolio.zorgttp.pvm.services.dis;

public enum AanleverPlanningResultStatus {
    EXPECTED,
    NOT_EXPECTED,
    TECHNICAL_PROBLEM,
    OFFLINE_PVM
}
