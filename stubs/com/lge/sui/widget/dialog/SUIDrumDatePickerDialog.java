// Stand-in for the vendor's SUI drum date picker dialog (device UI library): an AlertDialog holding
// Android's DatePicker in spinner mode. Months are 1-based in setDate and in the listener. OK hands
// the chosen date to the listener, Cancel closes. The title styles are left to the dialog's theme.
package com.lge.sui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.lge.sui.widget.control.SUIDrumDatePicker;

import java.util.Calendar;

public class SUIDrumDatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(SUIDrumDatePicker view, int year, int month, int day);
    }

    /** Gives the dialog's title for the date shown (type 0: the main title). */
    public interface TitleBuilder {
        String getTitle(Calendar calendar, int type);
    }

    private SUIDrumDatePickerDialog(Builder builder) {
        super(builder.context);
        final SUIDrumDatePicker picker = new SUIDrumDatePicker(builder.context);
        final OnDateSetListener listener = builder.listener;
        picker.setMinDate(firstDay(builder.startYear));
        picker.setMaxDate(firstDay(builder.endYear + 1) - 1);
        picker.updateDate(builder.date.get(Calendar.YEAR), builder.date.get(Calendar.MONTH),
                builder.date.get(Calendar.DAY_OF_MONTH));
        if (builder.titleBuilder != null) {
            setTitle(builder.titleBuilder.getTitle(builder.date, 0));
        }
        setView(picker);
        setButton(BUTTON_POSITIVE, builder.context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onDateSet(picker, picker.getYear(), picker.getMonth() + 1,
                        picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, builder.context.getString(android.R.string.cancel),
                (OnClickListener) null);
    }

    /** Milliseconds of 1 January of the year, 00:00 local time. */
    static long firstDay(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTimeInMillis();
    }

    public static class Builder {
        private final Context context;
        private final OnDateSetListener listener;
        private int startYear = 1900;
        private int endYear = 2100;
        private TitleBuilder titleBuilder;
        private final Calendar date = Calendar.getInstance();

        public Builder(Context context, OnDateSetListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setStartEndYear(int startYear, int endYear) {
            this.startYear = startYear;
            this.endYear = endYear;
            return this;
        }

        public Builder setTitleBuilder(TitleBuilder titleBuilder) {
            this.titleBuilder = titleBuilder;
            return this;
        }

        public Builder setMainTitleTextAppearance(int resId) {
            return this;
        }

        public Builder setSubTitleTextAppearance(int resId) {
            return this;
        }

        /** month is 1-based. */
        public Builder setDate(int year, int month, int day) {
            date.clear();
            date.set(year, month - 1, day);
            return this;
        }

        public SUIDrumDatePickerDialog build() {
            return new SUIDrumDatePickerDialog(this);
        }
    }
}
