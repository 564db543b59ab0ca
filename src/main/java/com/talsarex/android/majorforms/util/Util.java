/*
 * Helpers for reading a stream to the end and for converting between UTC date strings and local
 * display text.
 */
package com.talsarex.android.majorforms.util;

import java.io.*;
import java.text.*;
import java.util.*;

public class Util
{
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException
	{
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1 at end of stream.
		for (int b; (b = in.read()) != -1;)
			ret.write(b);
		return ret.toByteArray();
	}

	public static Calendar stringToCalendar(String s) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Input such as yyyy-MM-dd HH:mm:ss is read as UTC, while the returned Calendar uses the
		// default zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar ret = Calendar.getInstance();
		ret.setTime(format.parse(s));
		return ret;
	}

	public static String calendarToLocalString(Calendar calendar)
	{
		// Formats in the default locale and time zone.
		String ret = DateFormat.getDateTimeInstance().format(calendar.getTime());
		return ret;
	}
}
