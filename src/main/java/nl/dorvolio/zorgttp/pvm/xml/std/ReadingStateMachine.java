/*
 * Callback surface for reading states. They share one output event list and one event factory,
 * pass each parsed record and header text to the owner, and get record contexts through the
 * inherited factory method.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;

/**
 * Helper interface for the {@link ReadingState} state machine
 * that reads DRM input XML files.
 */
interface ReadingStateMachine extends PseudonimizationRecordContextFactory {
	void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result);
	void handleHeaderText(Stack<String> tagStack, String text, ProcessingResult result);
	List<XMLEvent> getOutput();
	XMLEventFactory getEventFactory();
}
