/*
 * Sugar ORM record linking a local resource to a file id, file name and ossUrl, tagged with the
 * bizId and tenantId of its owning item and a save time. The seven-argument constructor fills
 * every field, and the empty one is used by the ORM when loading rows.
 */
package com.zalrevio.db;

import com.orm.SugarRecord;

public class FileUploadEntity extends SugarRecord {
    public FileUploadEntity() {
    }

    public FileUploadEntity(String localResourceId, String fileId, String fileName, String bizId, String tenantId, String saveTime,String ossUrl) {
        this.localResourceId = localResourceId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.bizId = bizId;
        this.tenantId = tenantId;
        this.saveTime = saveTime;
        this.ossUrl = ossUrl;
    }


    public String localResourceId = "";
    public String fileId = "";
    public String fileName = "";
    public String bizId = "";
    public String tenantId = "";
    public String ossUrl = "";
    /**
     * Only saveTime defaults to null rather than an empty string, so a record from the empty
     * constructor prints saveTime='null' in toString.
     */
    public String saveTime;

    @Override
    public String toString() {
        return "FileUploadEntity{" +
                "localResourceId='" + localResourceId + '\'' +
                ", fileId='" + fileId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", saveTime='" + saveTime + '\'' +
                ", ossUrl='" + ossUrl + '\'' +
                '}';
    }
}
