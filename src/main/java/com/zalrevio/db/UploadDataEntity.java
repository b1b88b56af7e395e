/*
 * Sugar ORM record for one business item's data body, photos string, maxK count and save time,
 * with at most one row per bizId.
 */
package com.zalrevio.db;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class UploadDataEntity extends SugarRecord {

    public UploadDataEntity(){

    }

    public UploadDataEntity(String bizData, String bizId,  String photos,int maxK, String time) {
        this.bizData = bizData;
        this.bizId = bizId;
        this.photos = photos;
        this.maxK = maxK;
        saveTime = time;
    }

    public String bizData = "";
    /**
     * The unique column means the table can hold only one row for each bizId value.
     */
    @Unique
    public String bizId = "";
    public String photos;
    public int maxK;
    public String saveTime;

    @Override
    public String toString() {
        return "UploadDataEntity{" +
                "bizData='" + bizData + '\'' +
                ", bizId='" + bizId + '\'' +
                ", photos='" + photos + '\'' +
                ", maxK=" + maxK +
                ", saveTime='" + saveTime + '\'' +
                '}';
    }
}
