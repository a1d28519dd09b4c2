/*
 * Runs one step of a pre-execution chain: asks the working-dir service to clean up abandoned
 * working directories, then calls the next process and returns its result. If cleanup throws
 * TechErrorException, it is rethrown unchecked, so the following processes in the chain never run.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.log4j.Logger;

public class WorkingDirCleanupImpl implements
		PreExecutionProcess {

	private static final Logger LOGGER = Logger
			.getLogger(WorkingDirCleanupImpl.class);

	private PreExecutionProcess next;
	private WorkingDirService workingDirService;

	@Override
	public ProcessResult execute() {
		LOGGER.info("Executing pre-execution process: clean up abandoned working dirs");

		try {
			// Needs setWorkingDirService to have been called before execute.
			workingDirService.cleanAbandonedWorkingDirs();
		} catch (TechErrorException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		// The last link in the chain, with no next set, returns null.
		return next == null ? null : next.execute();
	}

	public void setNext(PreExecutionProcess next) {
		this.next = next;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}
}
