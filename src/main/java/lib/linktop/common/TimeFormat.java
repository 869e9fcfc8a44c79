/*
 * Provides a shared date-only formatter and the length of a day in milliseconds; format is
 * synchronized because SimpleDateFormat is not thread-safe.
 */
package lib.linktop.common;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeFormat {
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	public static final long A_DAY_TS = 24 * 60 * 60 * 1000L;
	public static final SimpleDateFormat sdf_only_date = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
	public static synchronized String format(long ts,SimpleDateFormat sdf)
	{
		// The long is boxed, and DateFormat treats a Number as epoch milliseconds.
		return sdf.format(ts);
	}
}
