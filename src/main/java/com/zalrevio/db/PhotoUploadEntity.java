/*
 * Sugar ORM record for one photo tied to a local resource, holding its picId, the owning bizId and
 * tenantId, an isOriginal flag, a remark, an ossUrl and a save time. The eight-argument
 * constructor fills every field, and the empty one is used by the ORM when loading rows.
 */
package com.zalrevio.db;

import com.orm.SugarRecord;

public class PhotoUploadEntity extends SugarRecord {
    public PhotoUploadEntity() {
    }

    public PhotoUploadEntity(String localResourceId, String picId, String bizId, String tenantId, int isOriginal, String remark, String saveTime, String ossUrl) {
        this.localResourceId = localResourceId;
        this.picId = picId;
        this.bizId = bizId;
        this.tenantId = tenantId;
        this.isOriginal = isOriginal;
        this.remark = remark;
        this.saveTime = saveTime;
        this.ossUrl = ossUrl;
    }


    public String localResourceId = "";
    public String picId = "";
    public String bizId = "";
    public String tenantId = "";
    /**
     * Defaults to 1 when the record comes from the empty constructor; toString quotes it like the
     * string fields.
     */
    public int isOriginal = 1;
    public String remark = "";
    public String ossUrl = "";
    public String saveTime;

    @Override
    public String toString() {
        return "PhotoUploadEntity{" +
                "localResourceId='" + localResourceId + '\'' +
                ", picId='" + picId + '\'' +
                ", bizId='" + bizId + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", isOriginal='" + isOriginal + '\'' +
                ", remark='" + remark + '\'' +
                ", saveTime='" + saveTime + '\'' +
                ", ossUrl='" + ossUrl + '\'' +
                '}';
    }
}
