package com.norvilia.yungo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {

    /**
     * A server date ("yyyy-MM-dd'T'HH:mm:ss", UTC; anything after the seconds is ignored) as the
     * day it falls on here, e.g. "05 Mar 24".
     */
    public String getDaysFromDate(String date) throws ParseException {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(server.parse(date));
    }
}
