/*
 * Writes to the system calendar provider: addCalendarEvent finds or creates a calendar, inserts
 * the event into it and then adds a reminder tied to the event's id, while deleteCalendarEvent
 * removes events by title. Each step that fails returns its message at once, and the later steps
 * are not run.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

/**
 * 通过系统日历添加/删除带提醒的日程，成功返回null，失败返回错误信息
 */
public class CalendarReminderUtils {

    /**
     * start and end are epoch milliseconds, as the provider expects for DTSTART and DTEND;
     * alarmMinutes is how long before start the alert fires, so 15 alerts at start minus 15
     * minutes.
     */
    public static String addCalendarEvent(Context context, String title, String notes, long start, long end, int alarmMinutes) {
        ContentResolver resolver = context.getContentResolver();
        long calendarId = getCalendarId(context);
        if (calendarId < 0)
            return "获取日历账户失败";

        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.DESCRIPTION, notes);
        event.put(Events.DTSTART, start);
        event.put(Events.DTEND, end);
        // HAS_ALARM marks the event as having reminders; the reminder row itself is added below.
        event.put(Events.HAS_ALARM, 1);
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(Events.CONTENT_URI, event);
        if (eventUri == null)
            return "添加日程失败";

        ContentValues reminder = new ContentValues();
        // parseId takes the new event's id from the last path segment of the returned uri; the
        // event stays in the calendar if the reminder insert then fails.
        reminder.put(Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        reminder.put(Reminders.MINUTES, alarmMinutes);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        if (resolver.insert(Reminders.CONTENT_URI, reminder) == null)
            return "添加提醒失败";
        return null;
    }

    public static String deleteCalendarEvent(Context context, String title) {
        // Every event with exactly this title is deleted, in any calendar, and null comes back
        // only when at least one row went.
        int rows = context.getContentResolver().delete(Events.CONTENT_URI, Events.TITLE + "=?", new String[]{title});
        return rows > 0 ? null : "日程不存在";
    }

    /**
     * 第一个日历账户的id，没有时新建一个本地账户
     */
    private static long getCalendarId(Context context) {
        // The first row of an unsorted query is taken, so the provider decides which calendar is
        // picked.
        try (Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        }
        String name = context.getPackageName();
        ContentValues account = new ContentValues();
        account.put(Calendars.NAME, name);
        account.put(Calendars.ACCOUNT_NAME, name);
        account.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        account.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        account.put(Calendars.OWNER_ACCOUNT, name);
        account.put(Calendars.VISIBLE, 1);
        account.put(Calendars.SYNC_EVENTS, 1);
        account.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        account.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider accepts a new calendar only from a sync adapter, so the flag goes together
        // with the account name and type.
        Uri uri = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri result = context.getContentResolver().insert(uri, account);
        // A result of -1 makes addCalendarEvent report the account failure.
        return result == null ? -1 : ContentUris.parseId(result);
    }
}
