/*
 * Bridges the web layer to local storage and upload of business records with their photos and
 * files. saveData stores a record and its local attachments in the Sugar ORM database as
 * insert-or-update rows. uploadData starts the business, photo and file upload services.
 * downloadPic fetches pictures into app storage and reports their local ids, and syncUploadData
 * uploads one photo at once through ProgressUploadService. Long work runs on the Cordova thread
 * pool, and errors come back through sendErrorCallback as a JSON object with code -1 and a
 * message.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.zalrevio.db.BusinessEntity;
import com.zalrevio.db.FileUploadEntity;
import com.zalrevio.db.PhotoUploadEntity;
import com.zalrevio.util.ActivityUtil;
import com.zalrevio.util.DateFormatUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MD5Util;
import com.zalrevio.util.MySoftDataManager;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.UrlUtil;
import com.zalrevio.ydgcxt.upload.BusinessUploadService;
import com.zalrevio.ydgcxt.upload.FileUploadService;
import com.zalrevio.ydgcxt.upload.NetworkReceiver;
import com.zalrevio.ydgcxt.upload.PhotoUploadService;
import com.zalrevio.ydgcxt.upload.ProgressUploadService;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此插件主要用于封装上传，加载，同步的等需要的JSBridge
 * 
 *
 */
public class MUpload extends CordovaPlugin {

    /**
     * 初始化函数
     * 
     * @param cordova
     * @param webView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * 让JS在原生界面调用的方法，在此函数中相关的事件
     * 
     * @param action 将要被执行的事件
     * @param args 事件相关的参数
     * @param callbackContext 提供回调事件的能力
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Only an unknown action returns false; uploadData returns true without ever invoking the
        // callback.
        boolean flag = true;
        if (action.equals("saveData")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String bizId="";
                        String tenantId="";
                        String bizData="";
                        String photos="";
                        String fileList="";
                        JSONObject paramObj = args.optJSONObject(0);
                        ArrayList<SugarRecord>saveDataList=new ArrayList<>();
                        if(paramObj!=null){
                            bizId=paramObj.optString("bizId","");
                            tenantId=paramObj.optString("tenantId","");
                            // A bizData value that is missing or not an object makes optJSONObject
                            // return null, so toString throws and the catch at the end sends the
                            // error.
                            bizData=StringUtils.getNoneNullString(paramObj.optJSONObject("bizData").toString());
                            JSONArray photosJson=paramObj.optJSONArray("photos");
                            if(photosJson==null){
                                photosJson=new JSONArray();
                            }
                            photos=StringUtils.getNoneNullString(photosJson.toString());
                            JSONArray filesJson=paramObj.optJSONArray("files");
                            if(filesJson==null){
                                filesJson=new JSONArray();
                            }
                            fileList=StringUtils.getNoneNullString(filesJson.toString());
                        }

                        // The business row must stay first in the list: saving it deletes the
                        // stored photo and file rows of the same bizId and tenantId, and the
                        // photos and files saved after it replace them.
                        BusinessEntity entity=new BusinessEntity(bizId, tenantId, bizData, photos, fileList,DateFormatUtil.getCurrentTime());
                        saveDataList.add(entity);
                        // The lists are re-parsed from the strings just built, so the rows match
                        // what the business row stores; with no first argument photos is an empty
                        // string, which this parse rejects, so the call ends in the error
                        // callback.
                        JSONArray photosArray=new JSONArray(photos);
                        if(photosArray!=null&&photosArray.length()>0){
                            for(int i=0;i<photosArray.length();i++){
                                JSONObject photoObj=photosArray.optJSONObject(i);
                                if(photoObj!=null){
                                    String localResourceId=StringUtils.getNoneNullString(photoObj.optString("localResourceId"));
                                    // Remote references (any id starting with http) are left out,
                                    // as are local ids whose file does not exist, so only local
                                    // attachments on disk get rows.
                                    if(localResourceId.startsWith("http")||localResourceId.startsWith("https")){
                                        continue;
                                    }
                                    if(!FileUtil.isFileExists(FileUtil.localIdToPath(localResourceId))){
                                        continue;
                                    }
                                    String picId=StringUtils.getNoneNullString(photoObj.optString("picId"));
                                    // The boolean flag is stored as 1 or 0.
                                    int isOriginal=0;
                                    if(photoObj.optBoolean("isOriginal")){
                                        isOriginal=1;
                                    }

                                    String remark=StringUtils.getNoneNullString(photoObj.optString("remark"));
                                    PhotoUploadEntity photo=new PhotoUploadEntity(localResourceId,picId, bizId, tenantId, isOriginal, remark, DateFormatUtil.getCurrentTime(),"");
                                    saveDataList.add(photo);
                                }
                            }
                        }

                        JSONArray filesArray=new JSONArray(fileList);
                        if(filesArray!=null&&filesArray.length()>0){
                            for(int i=0;i<filesArray.length();i++){
                                JSONObject fileObj=filesArray.optJSONObject(i);
                                if(fileObj!=null){
                                    String localResourceId=StringUtils.getNoneNullString(fileObj.optString("localResourceId"));
                                    if(localResourceId.startsWith("http")||localResourceId.startsWith("https")){
                                        continue;
                                    }
                                    if(!FileUtil.isFileExists(FileUtil.localIdToPath(localResourceId))){
                                        continue;
                                    }
                                    String fileId=StringUtils.getNoneNullString(fileObj.optString("fileId"));
                                    String fileName=StringUtils.getNoneNullString(fileObj.optString("fileName"));
                                    FileUploadEntity file=new FileUploadEntity(localResourceId, fileId, fileName, bizId, tenantId, DateFormatUtil.getCurrentTime(),"");
                                    saveDataList.add(file);
                                }
                            }
                        }


                        // If one save throws, the rows saved before it stay in the database and
                        // the caller gets the error callback instead of success.
                        if(!ListUtil.isEmpty(saveDataList)){
                            for(int i=0;i<saveDataList.size();i++){
                                saveDataToDb(saveDataList.get(i));
                            }
                           if(callbackContext!=null){
                              JSONObject returnData=new JSONObject();
                               try {
                                   returnData.put("code", 0);
                                   returnData.put("message", "");
                               } catch (JSONException e) {
                                   e.printStackTrace();
                               }
                               callbackContext.success(returnData);
                           }
                        }

                    } catch (Exception e) {
                    	// Any failure in parsing or saving is reported with code -1 and the
                    	// exception text as message.
                    	sendErrorCallback(callbackContext, -1,e.toString());
                    }
                }
            });
        } else if (action.equals("uploadData")) {
            // Starts the services and returns at once; no callback is sent for this action.
            startUploadService();
        } else if (action.equals("downloadPic")) {
            try {
                JSONArray paramArray = args.optJSONArray(0);
                final ArrayList<DownloadEntityPic> entities = new ArrayList<DownloadEntityPic>();
                if (paramArray != null) {
                    for (int i = 0; i < paramArray.length(); i++) {
                        // getJSONObject throws when an element is not an object, and the outer
                        // catch turns that into an error callback; elements lacking url or picId
                        // are only skipped.
                        JSONObject tempJson = paramArray.getJSONObject(i);
                        if (tempJson != null) {
                            String url = tempJson.optString("url", "");
                            String picId = tempJson.optString("picId", "");
                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(picId)) {
                                DownloadEntityPic entity = new DownloadEntityPic(url, picId);
                                entities.add(entity);
                            }
                        }
                    }
                }
                // Validation runs on the calling thread, so bad input is answered before any
                // thread-pool work starts.
                if (ListUtil.isEmpty(entities)) {
                	sendErrorCallback(callbackContext, -1,"参数不合法");
                } else {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONArray returnData = new JSONArray();
                                // Pictures are fetched one after another, and each yields an entry
                                // in data even when its download fails, with an empty
                                // localResourceId in that case.
                                for (DownloadEntityPic entity : entities) {
                                    returnData.put(download(entity));
                                }
                                JSONObject result = new JSONObject();
                                result.put("code", 0);
                                result.put("message", "");
                                result.put("data", returnData);
                                LogUtil.i(getClass(), result.toString());
                                if (callbackContext != null) {
                                    callbackContext.success(result);
                                }
                            } catch (Exception e) {
                            	sendErrorCallback(callbackContext, -1,e.toString());
                            }
                        }
                    });
                }
            } catch (Exception e) {
            	sendErrorCallback(callbackContext, -1,e.toString());
            }
        } else if(action.equals("syncUploadData")){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // No network ends the call with an error before the arguments are read.
                    if(!NetworkReceiver.isNetworkConnected(cordova.getActivity())){
                    	sendErrorCallback(callbackContext, -1,"网络连接不可用，请检查网络设置");
                        return ;
                    }
                    try{
                        JSONObject paramObj = args.optJSONObject(0);
                        SyncUploadEntity entity=new SyncUploadEntity();
                        if(paramObj!=null){
                            // The interval defaults to 1000 and is raised to at least 1000, so 300
                            // becomes 1000 and 5000 stays 5000.
                            entity.interval=paramObj.optInt("interval",1000);
                            if(entity.interval<1000){
                                entity.interval=1000;
                            }
                            entity.tenantId=StringUtils.getNoneNullString(paramObj.optString("tenantId",""));
                            JSONObject photo=paramObj.optJSONObject("photo");
                            if(photo!=null){
                                entity.localResourceId=StringUtils.getNoneNullString(photo.optString("localResourceId",""));
                                entity.picId=StringUtils.getNoneNullString(photo.optString("picId",""));
                                entity.isOriginal=photo.optBoolean("isOriginal",false);
                                entity.remark=StringUtils.getNoneNullString(photo.optString("remark",""));
                            }
                        }
                        // tenantId and the photo's localResourceId are required; picId, isOriginal
                        // and remark may stay at their defaults.
                        if(StringUtils.isNull(entity.tenantId)||StringUtils.isNull(entity.localResourceId)){
                        	sendErrorCallback(callbackContext, -1,"参数不合法");
                            return ;
                        }
                        String path=FileUtil.localIdToPath(entity.localResourceId);
                        if(FileUtil.isFileExists(path)){
                            // Only a local id whose file exists on disk is handed to the upload.
                            syncUploadPic(callbackContext,entity);
                        }else{
                        	sendErrorCallback(callbackContext, -1,"找不到localId对应的图片");
                        }
                    }catch(Exception e){
                    	sendErrorCallback(callbackContext, -1,e.toString());
                    }
                }
            });
        } else{
            flag = false;
        }
        return flag;
    }

    /**
     * A null callback makes this a no-op; if the JSON object cannot be built, the exception text
     * is sent as a plain string error instead.
     */
    private void sendErrorCallback(CallbackContext callbackContext,int code,String message){
    	if(callbackContext!=null){
			JSONObject err=new JSONObject();
			try {
				err.put("code", code);
				err.put("message",message);
				callbackContext.error(err);
			} catch (JSONException e) {
				callbackContext.error(e.toString());
			}

    	}
    }
    /**
     * The service gets the activity's Application, the callback and the parsed entity; this method
     * starts the upload and sends nothing itself.
     */
    private void syncUploadPic(CallbackContext callbackContext,SyncUploadEntity entity){
        ProgressUploadService service=new ProgressUploadService(cordova.getActivity().getApplication(),callbackContext,entity);
        service.upload();
    }
    /**
     * Insert-or-update. Any existing row with the same key gets its id copied onto the entity, so
     * save() overwrites that row instead of adding another. Keys are bizId+tenantId for business
     * rows and picId or fileId plus bizId+tenantId for the others; a photo or file with an empty
     * picId or fileId matches no row and is added. Any exception is passed on, so saveData answers
     * with the error.
     */
    private void saveDataToDb(SugarRecord entity){
        try{
               if(entity!=null){
                   Class classType=null;
                   String whereClause="";
                   String[] args=null;
                   if(entity instanceof BusinessEntity){
                       classType=BusinessEntity.class;
                       whereClause="BIZ_ID=? AND TENANT_ID=?";
                       args=new String[]{((BusinessEntity)entity).bizId,((BusinessEntity) entity).tenantId};
                       // Saving a business row first clears every stored photo and file row for
                       // the same bizId and tenantId, so the attachment set saved afterwards
                       // replaces the old one instead of adding to it.
                       PhotoUploadEntity.deleteAll(PhotoUploadEntity.class,whereClause,args);
                       FileUploadEntity.deleteAll(FileUploadEntity.class,whereClause,args);
                   }else if(entity instanceof PhotoUploadEntity){
                       classType=PhotoUploadEntity.class;
                       whereClause="PIC_ID=? AND PIC_ID<>'' AND BIZ_ID=? AND TENANT_ID=?";
                       args=new String[]{((PhotoUploadEntity) entity).picId,((PhotoUploadEntity) entity).bizId,((PhotoUploadEntity) entity).tenantId};
                   }else if(entity instanceof FileUploadEntity){
                       classType=FileUploadEntity.class;
                       whereClause="FILE_ID=? AND FILE_ID<>'' AND BIZ_ID=? AND TENANT_ID=?";
                       args=new String[]{((FileUploadEntity) entity).fileId,((FileUploadEntity) entity).bizId,((FileUploadEntity) entity).tenantId};
                   }
                   // With any other SugarRecord type classType stays null; saveData passes only
                   // the three handled types.
                   SugarRecord record=(SugarRecord)getRecord(classType, whereClause, args);
                   if(record!=null){
                       LogUtil.i(getClass(),"getId="+record.getId());
                       entity.setId(record.getId());
                   }
                   entity.save();
               }
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * The caller checks the result for null to mean that no row matches.
     */
    private <T> T getRecord(Class<T> recordClass,String whereClause,String[] args){
        return Select.from(recordClass).where(whereClause, args).first();
    }

    public static void startUploadService() {
        // Without a top activity there is no Context to start from, so nothing is started and the
        // call returns silently.
        Activity topActivity = ActivityUtil.getActivityManager().getTopActivity();
        if (topActivity == null) {
            return;
        }
        // The business, photo and file services are started in that order with plain intents that
        // carry no extras.
        Intent businessIntent=new Intent(topActivity, BusinessUploadService.class);
        topActivity.startService(businessIntent);
        Intent photoIntent=new Intent(topActivity, PhotoUploadService.class);
        topActivity.startService(photoIntent);
        Intent fileIntent=new Intent(topActivity, FileUploadService.class);
        topActivity.startService(fileIntent);
    }

    /**
     * Maps a URL to a fixed file in app storage, so repeated downloads of one URL use one path.
     */
    public static String appendFilePath(String url) {
        String fileDirectory = FileUtil.getStoragePath(MySoftDataManager.getInstance().getContext());
        String relativePath = appendRelativePath(url);
        return fileDirectory + File.separator + relativePath;
    }

    private static String appendRelativePath(String url) {
        StringBuilder sb = new StringBuilder();
        // The split uses File.separator, which is "/" on Android, so a URL splits at its last
        // slash.
        int lastSeparatorPosition = url.lastIndexOf(File.separator);
        if (lastSeparatorPosition < 0) {
            sb.append(MD5Util.getMD5String(url));
        } else {
            // Both halves are lowercased, so URLs differing only in letter case map to one path.
            // For x/a/B.jpg, parent is x/a and name is b.jpg, giving the MD5 of x/a, a slash, then
            // b.jpg; a string with no slash becomes just its MD5.
            String parent = url.substring(0, lastSeparatorPosition).toLowerCase(Locale.getDefault());
            String name = url.substring(lastSeparatorPosition + 1).toLowerCase(Locale.getDefault());
            sb.append(MD5Util.getMD5String(parent)).append(File.separator).append(name);
            LogUtil.i("MUpload", "parent:" + parent + " name:" + name);
        }
        return sb.toString();
    }

    private JSONObject download(DownloadEntityPic downloadEntity) throws JSONException {
        // The path comes from the decoded URL, so encoded and plain forms of one URL share a file;
        // the request uses the re-encoded form, and client encoding is turned off below so it is
        // not applied twice.
        String url = UrlUtil.decodeUrl(downloadEntity.url);
        final String fileSavePath = appendFilePath(url);
        url = UrlUtil.encodeUrl(url);
        JSONObject jsonObject = new JSONObject();
        LogUtil.i(getClass(), "start download url " + url);
        // SyncHttpClient runs the request on this thread and calls the handler before get returns,
        // so the file check further down sees the final result.
        SyncHttpClient client = new SyncHttpClient();
        client.setURLEncodingEnabled(false);
        try {
            // The handler writes straight to fileSavePath without appending or renaming, and a
            // failed download deletes whatever was written, leaving no file.
            client.get(url, new FileAsyncHttpResponseHandler(new File(fileSavePath), false, false) {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LogUtil.i(getClass(), "download onFailure  statusCode:" + statusCode + "  throwable:" + throwable.getMessage());
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    LogUtil.i(getClass(), "download onSuccess");
                }
            });
        } catch (Error e) {
        }
        // Errors thrown by the request are swallowed above, so the reply rests only on whether the
        // file exists; the url key echoes the caller's original string, not the decoded or encoded
        // one.
        jsonObject.put("url", downloadEntity.url);

        String localResourceId = "";
        // An older file already at the path also counts as downloaded.
        if (FileUtil.isFileExists(fileSavePath)) {
            localResourceId = StringUtils.getNoneNullString(FileUtil.pathToLocalId(fileSavePath));
        }
        jsonObject.put("localResourceId", localResourceId);
        jsonObject.put("picId", downloadEntity.picId);
        LogUtil.i(getClass(), "finish download");
        return jsonObject;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Holds one requested picture; downloadPic builds these only when both url and picId are
     * non-empty.
     */
    class DownloadEntityPic {
        public String url = "";

        public String picId;

        public DownloadEntityPic(String url, String picId) {
            this.url = url;
            this.picId = picId;
        }

    }

    /**
     * Parameters of one immediate photo upload, filled by syncUploadData and passed to
     * ProgressUploadService; the defaults stay wherever syncUploadData sets nothing.
     */
    public class SyncUploadEntity {
        public int interval=1000;
        public String tenantId="";
        public String localResourceId="";
        public String picId="";
        public boolean isOriginal=false;
        public String remark="";
        public int imageSize=0;
    }
}
