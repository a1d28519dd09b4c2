package nl.dorvolio.zorgttp.pvm.service.controller;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

public class ReportSendingConditionTest {
	private final File report = new File("x_report_header.xml");

	@Test
	public void alwaysSendsTheReport() {
		assertSame(report, ReportSendingCondition.valueOf("ALWAYS").convertReportToNullIfSendingIsNotAllowed(report, 1));
		assertSame(report, ReportSendingCondition.ALWAYS.convertReportToNullIfSendingIsNotAllowed(report, 2));
	}

	@Test
	public void onErrorsOnlySendsTheReportOnlyWithErrors() {
		assertNull(ReportSendingCondition.ON_ERRORS_ONLY.convertReportToNullIfSendingIsNotAllowed(report, 1));
		assertSame(report, ReportSendingCondition.ON_ERRORS_ONLY.convertReportToNullIfSendingIsNotAllowed(report, 2));
	}
}
