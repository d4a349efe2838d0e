// Stand-in for the vendor's SUI drum date picker view (device UI library): Android's DatePicker in
// spinner mode (no style given, so DatePicker falls back to its spinners).
package com.lge.sui.widget.control;

import android.content.Context;
import android.widget.DatePicker;

public class SUIDrumDatePicker extends DatePicker {
    public SUIDrumDatePicker(Context context) {
        super(context, null, 0);
    }
}
