/*
 * Adds a toolbar at the bottom of the image page that shows the picture's description or a button
 * for replacing the picture. The button opens a dialog of camera and album choices from the global
 * toolbar params. Each choice checks its runtime permission, requesting it and resuming in
 * onRequestPermissionsResult when missing, then starts an activity for a result. onActivityResult
 * straightens the returned picture by its EXIF orientation, writes it to a file, announces the
 * swap in a local broadcast and shows it. cameraFile carries the camera's target file from
 * startCamera to that result. Errors go to the listener or a local error broadcast.
 */
package com.zalrevio.plugin.imagebrowser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ExifHelper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * 带有工具栏的图片浏览
 *
 */
public class ToolbarImageFragment extends ImageFragment {

    /**
     * Permission request codes are 101 for the camera and 102 for storage. Activity result codes
     * are 1 for the album (REQUEST_PIC) and 2 for the camera (REQUEST_CAMERA).
     */
    private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    private TextView mChangeImg;
    private View mToolbarRela;

    private File cameraFile;//相机拍摄的文件对象
    private int REQUEST_PIC = 1;
    private int REQUEST_CAMERA = 2;

    /**
     * Adds the save-on-long-press flag to the base arguments. The flag is read once from the
     * global params when the fragment is created.
     */
    public static ToolbarImageFragment create(MImageBrowser.MediaObj mediaObj, int position, int total) {
        ToolbarImageFragment fragment = new ToolbarImageFragment();
        Bundle args = BaseLoadImageFragment.getBundle(mediaObj, position, total);
        args.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onAttachView(LayoutInflater inflater, RelativeLayout container, Bundle savedInstanceState) {
        L.i("ImageFragment", "onAttachView() called with: inflater = [" + inflater + "], savedInstanceState = [" + savedInstanceState + "]");

        // Inflated with no parent, so the XML root's layout params are not applied. The params
        // needed are set below, before the view is added.
        mToolbarRela = inflater.inflate(ResourceUtils.layout("imagebrowser_item_toolbar"), null);
        mChangeImg = mToolbarRela.findViewById(ResourceUtils.id("tv_change_pic"));
          TextView descriptionView = mToolbarRela.findViewById(ResourceUtils.id("tv_description"));

        if(!TextUtils.isEmpty(mMediaObj.getDescription())){
            descriptionView.setText(mMediaObj.getDescription());
        }

        // When the toolbar params are null the button stays visible. It is hidden only by an
        // explicit showChange of false or by a non-empty description.
        if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null && !GlobalImageBrowserParams.getInstance().getToolbarParams().showChange()) {
            mChangeImg.setVisibility(View.GONE);
        }

        //如果有描述，隐藏更改图
        if(!TextUtils.isEmpty(mMediaObj.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
            mChangeImg.setVisibility(View.GONE);

        }

        // Full width and content height, aligned to the container's bottom edge.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mToolbarRela.setLayoutParams(rlp);
        container.addView(mToolbarRela);
        registerEvent();
    }

    private void registerEvent() {
        mChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePictureClick();
            }
        });
    }

    /**
     * Saving and sharing both go through the inherited saveImg. The mediaObj argument is not
     * passed on.
     */
    @Override
    protected void onSaveImpl(MImageBrowser.MediaObj mediaObj , boolean share) {
        saveImg(share);
    }

    private void onChangePictureClick() {

        if (mActivity == null) {
            return;
        }

        GlobalImageBrowserParams.ToolbarParams params = GlobalImageBrowserParams.getInstance().getToolbarParams();
        if (params == null) {
            return;
        }

        // Option 1 is the camera and option 2 is the album; other values are left out. The
        // options kept are listed in the labels' order, so the click handler finds its option by
        // the clicked position.
        final int[] options = params.getSavePhotoOptions();

        List<String> arrayList = new ArrayList<>();
        final List<Integer> changeOption = new ArrayList<>();
        // For options {2, 7, 1} the labels become album then camera and changeOption becomes [2,
        // 1], so a tap on position 1 takes the camera path. When no option is 1 or 2 the dialog
        // shows no items.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == 1) {
                arrayList.add("拍照");
                changeOption.add(1);
            } else if (options[i] == 2) {
                arrayList.add("相册选取");
                changeOption.add(2);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setItems(arrayList.toArray(new String[arrayList.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (changeOption.get(which)) {
                    case 1://相机
                        // Before Android M permissions are granted at install, so the camera
                        // starts at once. Otherwise a missing grant is requested with code 101 and
                        // the flow resumes in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(PERMISSIONS_CAMERA, 101);
                            } else {
                                startCamera();
                            }
                        } else {
                            startCamera();
                        }
                        break;
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Android 13 and later check READ_MEDIA_IMAGES, earlier versions
                            // READ_EXTERNAL_STORAGE. That single permission is requested with code
                            // 102.
                            String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.READ_MEDIA_IMAGES} :new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                            if (mActivity.checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(perms , 102);
                            } else {
                                startSelectPic();
                            }
                        } else {
                            startSelectPic();
                        }
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Dismissing the dialog by an outside touch leaves the picture unchanged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        L.i("ImageFragment", "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // changeMode becomes 1 for the camera or 2 for the album, and it is sent in the broadcast
        // below.
        int changeMode = -1;
        String filePath = "";
        if (resultCode == Activity.RESULT_OK) { //处理成功
            if (requestCode == REQUEST_CAMERA) { // 相机
                changeMode = 1;
                // The camera path comes from cameraFile, set in startCamera. An empty path is used
                // when it is null.
                filePath = (cameraFile == null) ? "" : cameraFile.getAbsolutePath();
            } else if (requestCode == REQUEST_PIC) { // 相册
                changeMode = 2;
                // The album path is the picked row's DATA column. When no existing file stands
                // behind it, error -10103 goes to the listener and nothing else changes.
                filePath = uriToFilePath(data.getData());
                if (!FileUtils.isExistFile(filePath)) {
                    if (mOnFragmentInteractionListener != null) {
                        mOnFragmentInteractionListener.onError(-10103, "更换图片失败");
                    }
                    return;
                }
            }
            try {
                //根据图片exif信息纠正方向
                int orientation = ExifHelper.getOrientation(filePath);
                // Decodes the file and rotates it by its EXIF orientation before any write, so
                // both the saved file and the displayed bitmap come out upright.
                Bitmap bitmap = MBitmapUtils.rotateBitmap(orientation, MBitmapUtils.decodeFile(filePath));
                // The upright bitmap overwrites the camera's file at quality 100, so the path sent
                // as exchangePath holds the corrected image. An album picture is written to a copy
                // in the images folder, so the user's own file stays as it is. Any failure in this
                // block is only printed.
                if (changeMode == 2) {
                    // At time 1234 ms a picked "a.jpg" becomes "1234_a.jpg" in the images folder.
                    // The time prefix keeps repeated picks of the same file from writing to one
                    // name.
                    filePath = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + "_" + new File(filePath).getName()).getAbsolutePath();
                }
                MBitmapUtils.bitmapSaveToFile(bitmap, filePath, 100);
                Intent intent = new Intent();
                // imagePath holds the url from before the swap, because mMediaObj is updated only
                // after the broadcast. Receivers can use it to tell which picture was replaced.
                intent.putExtra("imagePath", mMediaObj.getImgUrl());
                intent.putExtra("exchangePath", filePath);
                intent.putExtra("changeMode", changeMode);
                intent.setAction(MImageBrowser.IMAGE_EXCHANGE_ACTION);
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
                mPhotoView.setImageBitmap(bitmap);
                if (!filePath.startsWith("file://")) {
                    mMediaObj.setImgUrl("file://" + filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将uri映射到绝对路径
     */
    private String uriToFilePath(final Uri uri) {
        // Returns the DATA column of the first row. Returns "" when there are no rows or no DATA
        // column, and null when the uri, activity or cursor is null.
        if (uri == null || mActivity == null) {
            L.d("ImageFragment", "uriToFilePath uri=null");
            return null;
        }
        String imagePath = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        // Only the DATA column is asked for, and the cursor is closed once the first row has been
        // read.
        Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            imagePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : "";
            cursor.close();

        }
        return imagePath;
    }

    /**
     * 开启摄像机，拍摄图片
     */
    private void startCamera() {

        try {
            Intent intent = new Intent();
            Uri uri = null;
            // 指定开启系统相机的Action
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // 根据文件地址创建文件
            File file = new File(StorageUtils.getImagesDir(mActivity), System.currentTimeMillis() + ".png");
            // Kept so onActivityResult knows where the camera wrote, since that path is not read
            // from the result intent.
            this.cameraFile = file;
            // 把文件地址转换成Uri格式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".FileProvider", file);
                //添加权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            // 设置系统相机拍摄照片完成后图片文件的存放地址
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result arrives in onActivityResult under REQUEST_CAMERA. Any exception while
            // building or starting the intent, such as no app handling the action, is sent as
            // error -1.
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            sendErrorReceiver(-1, "启动系统相机失败:" + e.getMessage());
            L.d("ImageFragment", "启动相机失败:" + e.getMessage());
        }
    }

    /**
     * 开启本地相册选择图片
     */
    private void startSelectPic() {
        // ACTION_PICK runs over the external images collection. The chosen item's uri comes back
        // in the result's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PIC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only the first grant is checked. An empty result, as when the request is
            // interrupted, counts as a denial and sends 1100 for the camera or 1200 for storage.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                sendErrorReceiver(1100, "相机权限被拒");
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSelectPic();
            } else {
                sendErrorReceiver(1200, "存储权限被拒");
            }
        }
    }

    /**
     * Sends a local broadcast "com.zalrevio.image.error" with errorCode and errorMsg. The codes used
     * are -1, 1100 and 1200.
     */
    private void sendErrorReceiver(int code, String msg) {
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);
        intent.putExtra("errorMsg", msg);
        intent.setAction(MImageBrowser.ERROR_ACTION);
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

}
