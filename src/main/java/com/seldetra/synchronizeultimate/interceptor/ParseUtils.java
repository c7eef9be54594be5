/*
 * Helpers for remote requests. One applies an account's configured charset to an OAuth request;
 * the others turn server date strings into Date objects. Parsing tries a fixed list of
 * SimpleDateFormat patterns in order and returns the first success. If none fits, it removes the
 * colon from a trailing time zone offset and tries the whole list again, returning null if that
 * also fails.
 */
package com.seldetra.synchronizeultimate.interceptor;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.remote.RemoteClient;

import com.github.scribejava.core.model.OAuthRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ParseUtils {
    public static OAuthRequest applyCharset(RemoteClient remoteclient, OAuthRequest connection) {
        DataRemoteaccounts account = remoteclient.account;
        // An empty charset name leaves the request's default charset in place; the same request
        // object is returned either way.
        if (!account._charset_name.equals(""))
            connection.setCharset(account._charset_name);

        return connection;
    }

    public static Date parseDate(String dateStr) {
        // Order matters: the first pattern that parses wins, and SimpleDateFormat.parse accepts a
        // match on only the start of the string.
        ArrayList<String> listOfFormats = new ArrayList<>();

        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ssZ");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss'Z'");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        listOfFormats.add("yyyy-MM-dd'T'HH:mm:ss");
        listOfFormats.add("yyyy-MM-dd HH:mm:ss");
        listOfFormats.add("yyyy-MM-dd-'T'HH:mm:ss'Z'");
        listOfFormats.add("E, dd MMM yyyy HH:mm:ss Z");
        listOfFormats.add("M/d/yyyy h:m:s a");
        listOfFormats.add("yyyy/MM/dd HH:mm:ss");
        listOfFormats.add("EEE MMM dd HH:mm:ss Z yyyy");
        listOfFormats.add("EEE MMM d HH:mm:ss Z yyyy");


        // Date holds milliseconds only, so keep the first three of six fractional digits
        dateStr = dateStr.replaceFirst("(\\.\\d{3})\\d{3}(?!\\d)", "$1");
        // Hands the trimmed string to the list-based overload, so callers get null rather than an
        // exception when nothing matches.
        Date date = parseDate(listOfFormats, dateStr);

        return date;
    }

    /**
     * Each pattern gets a fresh SimpleDateFormat, and any failure, including one from a bad
     * pattern, is swallowed so the next pattern is tried.
     */
    public static Date parseDate(ArrayList<String> listOfFormats, String dateStr) {
        Iterator<String> iterator = listOfFormats.iterator();

        while (iterator.hasNext()) {
            String format = iterator.next();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                // In these patterns the quoted 'Z' is only a literal letter, so the zone is set to
                // UTC to give it that meaning. Other patterns use the default zone unless their
                // unquoted Z field reads an offset.
                if (format.endsWith("'Z'"))
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.parse(dateStr);
            } catch (Exception ignore) {
            }
        }

        // drop the colon from the time zone offset after the last '-'
        if (dateStr.lastIndexOf('-') < 0 || dateStr.indexOf(':', dateStr.lastIndexOf('-')) < 0)
            return null;
        String cstr1 = dateStr.substring(0, dateStr.lastIndexOf('-'));
        // Example: "2021-03-04T05:06:07-05:00" becomes "2021-03-04T05:06:07-0500". A string
        // without '-', or without ':' after the last '-', has nothing to rewrite and gives null
        // above.
        String cstr2 = dateStr.substring(dateStr.lastIndexOf('-'));
        String cstr2a = cstr2.substring(0, cstr2.indexOf(':'));
        String cstr2b = cstr2.substring(cstr2.indexOf(':') + 1);
        String sbcsData = cstr1 + cstr2a + cstr2b;

        // try again with the adjusted string
        iterator = listOfFormats.iterator();
        while (iterator.hasNext()) {
            String format = iterator.next();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                if (format.endsWith("'Z'"))
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                dateFormat.setLenient(true);
                Date date = dateFormat.parse(sbcsData);
                return date;
            } catch (Exception ignore) {
            }
        }


        // Reached only when neither pass matched any pattern.
        return null;
    }


}
