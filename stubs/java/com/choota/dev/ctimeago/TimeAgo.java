// Replacement for the ctimeago library's TimeAgo: hands on to android.text.format.DateUtils.
package com.choota.dev.ctimeago;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class TimeAgo {
    public TimeAgo locale(Context context) {
        // DateUtils already formats in the current locale.
        return this;
    }

    public String getTimeAgo(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
