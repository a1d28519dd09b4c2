/*
 * Computes an age in whole years, or in months when the resolution is 12, between a date and a
 * reference date. The default reference, set once at class load, is the first of January of the
 * following year, keeping the load time of day. Results below zero become -1. One instance can be
 * shared between threads: its two calendars are used only under a lock.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.Calendar;
import java.util.Date;

public class AgeComputer {

	private static Date REFERENCE_DATE;
	static {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
		REFERENCE_DATE = c.getTime();
	}

	/**
	 * The calendars are reused per call, so every use is synchronized on this array.
	 */
	private Calendar[] calendar = { Calendar.getInstance(), Calendar.getInstance() };

	private Date reference = new Date(REFERENCE_DATE.getTime());
	// 1 gives the age in years, 12 in months
	private int resolution = 1;

	public int forDate(Date date) {
		return this.forDate(date, this.reference);
	}

	public int forDate(Date date, Date ref) {
		synchronized (this.calendar) {
			this.calendar[0].setTime(date);
			this.calendar[1].setTime(ref);
			int age = this.calendar[1].get(Calendar.YEAR) - this.calendar[0].get(Calendar.YEAR);
			// Subtract a year if the reference falls before the birthday within the year. With
			// birth in month index 2 on day 15 and a reference in month index 0 on day 1, 25 years
			// later, the age is 25 - 1 = 24.
			if (this.calendar[1].get(Calendar.MONTH) < this.calendar[0].get(Calendar.MONTH)
					|| this.calendar[1].get(Calendar.MONTH) == this.calendar[0].get(Calendar.MONTH)
					&& this.calendar[1].get(Calendar.DAY_OF_MONTH) < this.calendar[0].get(Calendar.DAY_OF_MONTH)) {
				--age;
			}
			// Any resolution other than 12 leaves the age in years. The month form ignores days:
			// the same example gives 25 * 12 + 0 - 2 = 298.
			if(this.resolution == 12) {
				age = (this.calendar[1].get(Calendar.YEAR) - this.calendar[0].get(Calendar.YEAR)) * 12;
				age = age + this.calendar[1].get(Calendar.MONTH) - this.calendar[0].get(Calendar.MONTH);
			}
			// A date after the reference, or any negative count, gives -1.
			return age < 0 ? -1 : age;
		}
	}

	public Date getReference() {
		// The getter and setter copy the Date, so callers cannot change the stored reference.
		return new Date(this.reference.getTime());
	}

	public void setReference(Date date) {
		this.reference = new Date(date.getTime());
	}
	
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

}
