/*
 * Age bands with whole-number boundaries from 11 to 80 and labels printed as integers. For
 * example, "27" gives "25-30", "5" gives "<11" and "80" gives ">=80".
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.util.Arrays;

public class AgeBandDefinition extends BandDefinitionDouble {
	public AgeBandDefinition() {
		super();
		this.setClassBoundaries(new double[] { 11, 18, 25, 30, 35, 40, 45, 50,
				55, 60, 65, 70, 75, 80 });
	}

	@Override
	protected String format(double lowerInclusive, double upperExclusive) {
		// The int cast drops any fraction; setAgeClasses only supplies whole numbers, so nothing
		// is lost there.
		return "" + (int) lowerInclusive + '-' + (int) upperExclusive;
	}

	@Override
	protected String formatGreatest(String greaterOrEqual, double threshold) {
		return greaterOrEqual + (int) threshold;
	}

	@Override
	protected String formatLeast(String lessThan, double threshold) {
		return lessThan + (int) threshold;
	}

	public void setAgeClasses(int[] ageClasses) {
		if (ageClasses == null)
			throw new NullPointerException();
		if (ageClasses.length < 1)
			throw new IllegalArgumentException("Need at least one age.");

		final double[] boundaries = new double[ageClasses.length];
		int index = 0;
		for (int v : ageClasses)
			boundaries[index++] = v;
		// Sorted ascending because the band lookup walks the boundaries in order; duplicate ages
		// are kept.
		Arrays.sort(boundaries);

		setClassBoundaries(boundaries);
	}

}
