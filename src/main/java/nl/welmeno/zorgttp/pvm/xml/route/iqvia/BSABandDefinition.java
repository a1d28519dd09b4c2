/*
 * Bands for BSA values with boundaries 1.5 to 2.25. For example, "1.8" gives "1.75-2.0" and "1.4"
 * gives "<1.5"; the boundaries are set through the method named setBMIClasses.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;

public class BSABandDefinition extends BandDefinitionDouble {

	public BSABandDefinition() {
		super();
		this.setClassBoundaries(new double[] { 1.5, 1.75, 2.0, 2.25 });
	}

	@Override
	public void setBMIClasses(double[] bmiClasses) {
		if (bmiClasses == null)
			throw new NullPointerException();
		if (bmiClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");

		final double[] sorted = new double[bmiClasses.length];
		// Copied first so sorting leaves the caller's array untouched.
		System.arraycopy(bmiClasses, 0, sorted, 0, bmiClasses.length);

		Arrays.sort(sorted);
		setClassBoundaries(sorted);
	}

}
