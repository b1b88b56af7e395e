/*
 * Sugar ORM record for one business item of a tenant, holding its id, data body, photo and file
 * strings and a save time, each stored as a string column from the public fields.
 */
package com.zalrevio.db;

import com.orm.SugarRecord;

public class BusinessEntity extends SugarRecord{
    /**
     * Sugar ORM needs this empty constructor to build rows when loading records.
     */
    public BusinessEntity(){

    }

    public BusinessEntity(String bizId,String tenantId,String bizData,String photos,String fileList,String saveTime){
        this.tenantId = tenantId;
        this.bizId = bizId;
        this.bizData = bizData;
        this.photos = photos;
        this.fileList = fileList;
        this.saveTime = saveTime;
    }
    public String bizId = "";
    public String tenantId = "";
    public String bizData = "";
    public String photos = "";
    public String fileList = "";
    /**
     * Unlike the other fields, saveTime has no default and stays null until set.
     */
    public String saveTime;

    @Override
    public String toString() {
        return "BusinessEntity{" +
                "bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", bizData='" + bizData + '\'' +
                ", photos='" + photos + '\'' +
                ", fileList=" + fileList +
                ", saveTime='" + saveTime + '\'' +
                '}';
    }
}
