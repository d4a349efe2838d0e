// Stand-in for the vendor's SUI calendar picker view (device UI library): Android's DatePicker in
// the theme's (calendar) mode.
package com.lge.sui.widget.control;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class SUICalendarPickerRuby extends DatePicker {
    /** Told the chosen date (calendarIndex 0: the main calendar). */
    public interface OnDateChangedListener {
        void onDateChanged(SUICalendarPickerRuby view, int calendarIndex, Calendar calendar);
    }

    public SUICalendarPickerRuby(Context context) {
        super(context);
    }
}
