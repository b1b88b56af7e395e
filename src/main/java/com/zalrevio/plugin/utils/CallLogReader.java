/*
 * Reads call-log records for a list of phone numbers and groups them by number. One cursor is
 * queried per target. On Android O and later, the query matches the number exactly and passes the
 * limit as a query argument. On older versions, it does a substring LIKE match and appends the
 * limit to the sort order. The cursors are merged and read in target order. Each number has "+86"
 * removed. When the call log has no cached name, the name is looked up in the contacts. Records
 * are collected into an insertion-ordered map keyed by the cleaned number.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CallLogReader {

    /**
     * Plain holder for one call record. Type, date and duration hold the raw values of the
     * call-log columns.
     */
    public static class CallLogInfo {
        private String name;
        private String number;
        private int type;
        private long date;
        private long duration;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }

    /**
     *
     * @param limit 每个号码最多保留多少条数据
     * @return 返回结果：key为号码，value为匹配的记录
     */
    public static Map<String, List<CallLogInfo>> execute(Context context, String[] targets, int limit) {
        // One cursor per target, in the order of targets.
        List<Cursor> cursors = new ArrayList<>();
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        if (limit > 0) {
            // A positive limit appends a SQL limit to the default sort, for example "date DESC
            // limit 5" for limit 5. Zero or a negative limit leaves the result count unbounded.
            sortOrder = String.format(Locale.getDefault(), "%s limit %d", CallLog.Calls.DEFAULT_SORT_ORDER, limit);
        }
        for (String target : targets) {
            Cursor c = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                // Exact equality on the stored number, unlike the substring match used on older
                // versions.
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, CallLog.Calls.NUMBER + "= ?");
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{target});
                // The limit applies to each target separately, so the total can reach
                // targets.length times limit.
                if (limit > 0) {
                    queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{CallLog.Calls.DEFAULT_SORT_ORDER});
                    queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
                }
                c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                        queryArgs,
                        null);
            } else {
                c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                        CallLog.Calls.NUMBER + " like ?",
                        new String[]{"%" + target + "%"},
                        sortOrder);
            }
            // A query that returns null is skipped, so it contributes no rows.
            if (c != null) {
                cursors.add(c);
            }
        }

        // Rows are read cursor by cursor, so all rows for the first target come before those of
        // the next target.
        MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[]{}));
        Map<String, List<CallLogInfo>> infoMap = new LinkedHashMap<>();

        String cachedName, name;
        while (mergeCursor.moveToNext()) {
            cachedName = mergeCursor.getString(mergeCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            String number = mergeCursor.getString(mergeCursor.getColumnIndex(CallLog.Calls.NUMBER));
            int type = mergeCursor.getInt(mergeCursor.getColumnIndex(CallLog.Calls.TYPE));
            long date = mergeCursor.getLong(mergeCursor.getColumnIndex(CallLog.Calls.DATE));
            long duration = mergeCursor.getLong(mergeCursor.getColumnIndex(CallLog.Calls.DURATION));

            if (!TextUtils.isEmpty(number)) {
                // Removes every occurrence of "+86". For example, "+8613800000000" becomes
                // "13800000000", so prefixed and unprefixed forms of a number land under the same
                // key.
                number = number.replace("+86", "");
            }

            //如果没有缓存的名字，就查询联系人
            name = cachedName;
            // One contacts query per row that lacks a cached name, matched exactly against the
            // cleaned number.
            if (TextUtils.isEmpty(cachedName)) {
                Cursor nameCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                        new String[]{String.valueOf(number)},
                        null);
                // The first matching contact's display name is used. With no match, the name stays
                // as the empty or null cached value.
                if (nameCursor != null && nameCursor.getCount() > 0 && nameCursor.moveToFirst()) {
                    name = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
                if (nameCursor != null) {
                    nameCursor.close();
                }
            }

            CallLogInfo info = new CallLogInfo();
            info.setName(name);
            info.setNumber(number);
            info.setType(type);
            info.setDate(date);
            info.setDuration(duration);

            // The LinkedHashMap keeps numbers in first-seen order, and each list keeps the order
            // of the cursor rows.
            if (infoMap.containsKey(number)) {
                List<CallLogInfo> infos = infoMap.get(number);
                if (infos != null) {
                    infos.add(info);
                }
            } else {
                List<CallLogInfo> infos = new ArrayList<>();
                infos.add(info);
                infoMap.put(number, infos);
            }
        }
        // Closing the MergeCursor also closes every per-target cursor it wraps.
        mergeCursor.close();
        return infoMap;
    }
}
