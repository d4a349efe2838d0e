// Stand-in for the vendor's SUI date formatter of its calendar widget (device UI library). The
// replacement pickers show dates the way Android's DatePicker does, so it holds nothing.
package com.lge.sui.widget.calendar;

import android.content.Context;

public class SUIDefaultDateFormatter {
    public SUIDefaultDateFormatter(Context context) {
    }
}
