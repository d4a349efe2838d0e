// Stand-in for the vendor's SUI calendar picker dialog (device UI library): an AlertDialog holding
// Android's DatePicker; OK hands the chosen date to the listener, Cancel closes.
package com.lge.sui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.lge.sui.widget.calendar.SUIDualCalendar;
import com.lge.sui.widget.control.SUICalendarPickerRuby;

import java.util.Calendar;

/**
 * Wraps a DatePicker limited from 1 January of the start year through 31 December of the end year.
 * OK sets the picked date on a clone of the main calendar and passes it with calendar index 0.
 */
public class SUICalendarPickerDialogRuby extends AlertDialog {
    private final SUICalendarPickerRuby picker;

    private SUICalendarPickerDialogRuby(Context context,
            final SUICalendarPickerRuby.OnDateChangedListener listener, SUIDualCalendar dualCalendar) {
        super(context);
        final Calendar calendar = (Calendar) dualCalendar.getMainCalendar().clone();
        picker = new SUICalendarPickerRuby(context);
        picker.setMinDate(SUIDrumDatePickerDialog.firstDay(dualCalendar.getStartYear()));
        picker.setMaxDate(SUIDrumDatePickerDialog.firstDay(dualCalendar.getEndYear() + 1) - 1);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            if (listener != null) {
                listener.onDateChanged(picker, 0, calendar);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (OnClickListener) null);
    }

    /** Lays the picker out again (after a configuration change). */
    public void refresh() {
        picker.requestLayout();
    }

    public static class Builder {
        private final Context context;
        private final SUICalendarPickerRuby.OnDateChangedListener listener;
        private SUIDualCalendar dualCalendar;

        public Builder(Context context, SUICalendarPickerRuby.OnDateChangedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDualCalendar(SUIDualCalendar dualCalendar) {
            this.dualCalendar = dualCalendar;
            return this;
        }

        public SUICalendarPickerDialogRuby build() {
            return new SUICalendarPickerDialogRuby(context, listener,
                    dualCalendar != null ? dualCalendar : new SUIDualCalendar.Builder(context).build());
        }
    }
}
