// Stand-in for the vendor's SUI dual calendar (device UI library): the date a calendar picker
// starts on and the years it offers.
package com.lge.sui.widget.calendar;

import android.content.Context;

import java.util.Calendar;

/**
 * Holds a start calendar and a year range, 1900 to 2100 by default; the builder ignores its
 * Context and formatter.
 */
public class SUIDualCalendar {
    private final Calendar mainCalendar;
    private int startYear = 1900;
    private int endYear = 2100;

    private SUIDualCalendar(Calendar mainCalendar) {
        this.mainCalendar = mainCalendar;
    }

    public void setStartEndYear(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public Calendar getMainCalendar() {
        return mainCalendar;
    }

    public int getStartYear() {
        return startYear;
    }

    public int getEndYear() {
        return endYear;
    }

    public static class Builder {
        private Calendar mainCalendar = Calendar.getInstance();

        public Builder(Context context) {
        }

        public Builder setMainCalendar(Calendar calendar, SUIDefaultDateFormatter formatter) {
            mainCalendar = calendar;
            return this;
        }

        public SUIDualCalendar build() {
            return new SUIDualCalendar(mainCalendar);
        }
    }
}
