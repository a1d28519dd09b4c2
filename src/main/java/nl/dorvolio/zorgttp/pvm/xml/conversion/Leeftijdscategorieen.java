/*
 * Maps a date to a numbered category. AgeComputer turns the date into an int, which is looked up
 * in a table built by setIntervals, and the base offset is then added. The reference date for that
 * computation can be set directly or derived from the current year. String dates are parsed
 * strictly with the given pattern, and any parse failure returns the illegal-date category
 * instead.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Leeftijdscategorieen {

    private AgeComputer ageComputer = new AgeComputer();

    /**
     * Keys are ages and values are category indices, stored in ascending key order by
     * setIntervals. LinkedHashMap keeps that order, so map can take the first entry as the lowest
     * category.
     */
    private Map<Integer, Integer> table = new LinkedHashMap<Integer, Integer>();

    private int baseC = 0;
    private int illegalDateC = -1;

    /**
     *
     * @param pattern
     * @param date
     * @return A number representing the category in which the date (corrected by some factor) fits or the value of illegalDateC (if the date does not parse)
     */
    public int getCategory(String pattern, String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Strict parsing makes an impossible date such as day 31 of February throw ParseException
        // instead of rolling over into the next month.
        sdf.setLenient(false);
        try {
            return map((ageComputer.forDate(sdf.parse(date))));
        } catch (ParseException e) {
            return illegalDateC;
        }
    }

    public int getCategory(String pattern, String date, String ref) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        try {
            return map(ageComputer.forDate(sdf.parse(date),sdf.parse(ref)));
        } catch (ParseException e) {
            return illegalDateC;
        }
    }


    /**
     *
     * @param date
     * @return A number representing the category in which the date (corrected by some factor) fits
     */
    public int getCategory(Date date){
        return map(ageComputer.forDate(date));
    }

    public int getCategory(Date date, Date ref){
        return map(ageComputer.forDate(date,ref));
    }

    /**
     * An age present in the table maps directly. An age above the largest key gets one past the
     * top category, and any other missing age (below zero) gets the first entry's category.
     * Example: intervals {0,1,5,18} give 0->0, 1..4->1, 5..17->2, so age 30 gives 3 and age -1
     * gives 0.
     */
    int map(int age) {
        Integer category = table.get(age);
        if (category==null && !table.isEmpty()) {
            Integer max = Collections.max(table.keySet());
            if (age > max) {
                category = table.get(max)+1;
            }
            else {
                category = table.entrySet().iterator().next().getValue();
            }
        }
        // With an empty table category is still null here and unboxing throws
        // NullPointerException, so setIntervals must have added at least one key.
        return category + baseC;
    }

    public void setIllegalDateCategory(int illegalDateC) {
        this.illegalDateC = illegalDateC;
    }

    public void setCategory(int base) {
        this.baseC = base;
    }

    public void setReferencedate(Date date){
        ageComputer.setReference(date);
    }

    /**
     * config[0] is the day, config[1] the 1-based month and config[2] an offset added to the
     * current year. The time of day stays the current time. Example: {1,1,-1} gives 1 January of
     * last year.
     */
    public void setReferenceCurrentYear(int[] config) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH,config[0]);
        calendar.set(Calendar.MONTH,config[1]-1);
        calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR)+config[2]);
        ageComputer.setReference(calendar.getTime());
    }


    public void setIntervals(int[] intervals) {
        table.clear();
        int previous = 0;
        int category = 0;
        // A bound not greater than the previous one is skipped and does not advance the category,
        // so keys always run contiguously from 0 up to the largest bound minus one.
        for (int bound : intervals) {
            if (bound > previous) {
                // expand interval; 0,1 represents (by convention) one number: 0.
                for (int key = previous; key < bound; key++) {
                    table.put(key, category);
                }
                previous = bound;
                category++;
            }
        }
    }


}
