/*
 * BMI bands with boundaries 18.5 to 40, labelled with the parent's double formatting, so "22"
 * gives "18.5-25.0" and "41" gives ">=40.0".
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;

public class BMIBandDefinition extends BandDefinitionDouble {

	public BMIBandDefinition() {
		super();
		this.setClassBoundaries(new double[] { 18.5, 25, 30, 35, 40 });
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
