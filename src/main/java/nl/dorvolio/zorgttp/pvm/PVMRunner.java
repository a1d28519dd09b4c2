/*
 * Entry point of the PVM. It parses the command line and loads the route configuration, with the
 * user's settings, into a Spring context. It then hands the input file to that context's processor
 * through a console or a Swing display. The static run(String[]) picks the display and owns the
 * context, closing it when the run ends. The package-level run does the work both displays share:
 * hook the display to the progress tracker, run the optional pre-execution check, store the input
 * file in the WizardState bean, then validate and run the processor. Usage errors, a cancelled
 * file choice, a stopping pre-execution check, a null exit code and any exception all give exit
 * code 100.
 */
package nl.dorvolio.zorgttp.pvm;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.console.ConsolePVMController;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.ProgressTrackerImpl;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;
import nl.dorvolio.zorgttp.pvm.services.tres.gui.TresPanel;

import org.apache.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Starts the PVM: <code>java -jar pvm.jar [-gui] &lt;route-config.xml&gt; &lt;input-file&gt; [&lt;pvg.properties&gt;]</code>.
 * With <code>-gui</code> the run is shown in a window, which asks for the input file when none is given.
 * <p>
 * Runs the route's bean <code>preExecutionProcess</code> if it has one, then validates the configuration
 * of the bean <code>pvmProcessor</code> and runs it on the input file; the exit code is the run's.
 */
public class PVMRunner {
	private static final Logger logger = Logger.getLogger(PVMRunner.class);

	public static void main(String[] args) {
		// Passes the code from run to the process status; System.exit also ends the JVM while
		// Swing threads may still be alive.
		System.exit(run(args));
	}

	public static int run(String[] arguments) {
		List<String> args = Arrays.asList(arguments);
		// -gui is only recognised as the first argument; anywhere else it is taken as a path.
		boolean gui = !args.isEmpty() && "-gui".equals(args.get(0));
		if (gui) {
			args = args.subList(1, args.size());
		}
		// Without -gui, both the route configuration and the input file are required (2 or 3
		// arguments). With -gui the input file may be left out: ["-gui", "route.xml"] passes and
		// lets the user pick the file, while ["-gui"] alone leaves an empty list and prints the
		// usage.
		if (args.size() < (gui ? 1 : 2) || args.size() > 3) {
			System.err.println("usage: java -jar pvm.jar [-gui] <route-config.xml> <input-file> [<pvg.properties>]");
			return 100;
		}
		// The default name is relative, so pvg.properties is looked up in the working directory.
		File pvgProperties = new File(args.size() > 2 ? args.get(2) : "pvg.properties");
		// The context is closed only after the GUI summary window is closed, because that wait
		// happens inside this block.
		try (AbstractApplicationContext context = new PVMRunnerContextConfigurer(pvgProperties).load(args.get(0))) {
			if (!gui) {
				return run(context, new ConsolePVMController(), new File(args.get(1)));
			}
			SwingPVMControllerImpl window = new SwingPVMControllerImpl();
			window.addTab("TRES", new TresPanel());
			File input = args.size() > 1 ? new File(args.get(1)) : window.chooseInputFile();
			// A cancelled file choice gives 100, yet the summary below is still shown, from a
			// WizardState that no processor has touched.
			int exitCode = input == null ? 100 : run(context, window, input);
			WizardState state = context.getBean(WizardState.class);
			SummaryService summary = context.getBean(SummaryService.class);
			window.showSummaryAndWait(summary.getValidationResultLine(state), summary.getSendingResultLine(state));
			return exitCode;
		} catch (Exception e) {
			logger.error("Could not run " + args, e);
			System.err.println("Technical error: " + e.getMessage());
			return 100;
		}
	}

	/**
	 * Requires the route to define a ProgressTracker, a WizardState and a bean pvmProcessor; a
	 * missing bean throws, which the caller turns into 100.
	 */
	static int run(AbstractApplicationContext context, DisplayController controller, File inputFile) throws Exception {
		ProgressTracker tracker = context.getBean(ProgressTracker.class);
		// Only the tracker implementation can take listeners, and only displays that are listeners
		// get progress, so both checks must hold.
		if (tracker instanceof ProgressTrackerImpl && controller instanceof PropertyChangeListener) {
			((ProgressTrackerImpl) tracker).addPropertyChangeListener((PropertyChangeListener) controller);
		}
		if (context.containsBean("preExecutionProcess")) {
			ProcessResult result = context.getBean("preExecutionProcess", PreExecutionProcess.class).execute();
			// A non-null result stops the run before the input file is set or the processor is
			// touched.
			if (result != null) {
				controller.showTechError(result.getTitle(), result.getMessage());
				return 100;
			}
		}
		// Set before the processor runs, so the processor can find the input file in the shared
		// state.
		context.getBean(WizardState.class).setSelectedFile(inputFile);
		PvmFileProcessor processor = context.getBean("pvmProcessor", PvmFileProcessor.class);
		// Comes first so that a bad route configuration throws before any file is processed.
		processor.validateConfig();
		Integer exitCode = processor.runProcessing(controller);
		return exitCode == null ? 100 : exitCode;
	}
}
