/*
 * Shows a photo in a TuyaView for freehand drawing, lets the user switch between red and blue,
 * undo strokes and save, and returns the saved file path to the caller. The image location and a
 * thumbnail size arrive as intent extras, and the thumbnail size is passed back unchanged with the
 * result. While a remote image downloads, the TuyaView's loading callbacks drive a ProgressHandler
 * that advances the round bar on a timer until the load ends, when the bar is hidden. The back key
 * removes the latest stroke before it is allowed to leave the screen.
 */
package com.zalrevio.ydgcxt.graffiti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.util.LogUtil;
import com.zalrevio.view.HeadView;
import com.zalrevio.view.RoundProgressBarWidthNumber;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class EditPhotoActivity extends BaseActivity{
    private HeadView headView;
    private TuyaView tuyaView;
    private ImageView iv_red;
    private ImageView iv_blue;
    private TextView tv_save;
    private TextView tv_cancel;
    private String imageUrl;
    private RoundProgressBarWidthNumber progressBar;
    /**
     * The message the ProgressHandler keeps sending to itself; removing it from the queue stops
     * the bar's animation.
     */
    private static final int MSG_PROGRESS_UPDATE=0x110;
    ProgressHandler mHandler=new ProgressHandler(this);
    /**
     * Holds the activity only weakly, so pending delayed messages do not keep a destroyed activity
     * reachable; once it is gone, incoming messages are ignored.
     */
    static class ProgressHandler extends Handler {
        WeakReference<EditPhotoActivity> weakReference;
        ProgressHandler(EditPhotoActivity editPhotoActivity) {
            this.weakReference = new WeakReference<>(editPhotoActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (this.weakReference != null && this.weakReference.get() != null) {
                int progress=   weakReference.get().progressBar.getProgress();
                // Adds 2 every 200 ms and stops at 95 or more: starting from 0 that is 96 after 48
                // ticks, about 9.4 s, and onLoadComplete then sets 100.
                progress+=2;
                weakReference.get().progressBar.setProgress(progress);
                if(progress>=95){
                    removeMessages(MSG_PROGRESS_UPDATE);
                }else{
                    sendEmptyMessageDelayed(MSG_PROGRESS_UPDATE,200);
                }
            }
        }
    }
    private int thumbnailSize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl=getIntent().getStringExtra("imageUrl");
        // Defaults to 100 when absent; the value is only echoed back in the result intent.
        thumbnailSize=getIntent().getIntExtra("thumbnailSize",100);
        setContentView(R.layout.activity_edit_photo);
        initView();
    }

    private void initView() {
        headView=findViewById(R.id.headView);
        headView.setHeadViewColor(Color.parseColor("#ff000000"));

        headView.setTitle(R.string.edit_photo);
        progressBar=findViewById(R.id.loading);
 progressBar.setVisibility(View.GONE);
        tuyaView = findViewById(R.id.tuya);
        tuyaView.setOnBitmapLoading(new TuyaView.OnBitmapLoading() {
            @Override
            public void onLoadStart(boolean isNeedShowProgress) {
                LogUtil.i(getClass(),"myselfloadstart");
                // Local files and remote images that are already stored report false, so the bar
                // stays hidden and no ticks start.
                if(isNeedShowProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessage(MSG_PROGRESS_UPDATE);
                }else{
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadComplete(boolean isNeedShowProgress) {
                // Only a bar that was actually shown is finished; removing the queued message
                // keeps a pending tick from advancing it after it is hidden.
                if(isNeedShowProgress&&progressBar.getVisibility()==View.VISIBLE){
                progressBar.setProgress(100);
                mHandler. removeMessages(MSG_PROGRESS_UPDATE);
                progressBar.setVisibility(View.GONE);
                 }
            }

            @Override
            public void onLoadFail(boolean isNeedShowProgress) {
                if(isNeedShowProgress&&progressBar.getVisibility()==View.VISIBLE){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
                   progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadCancel(boolean isNeedShowProgress) {
                if(isNeedShowProgress&&progressBar.getVisibility()==View.VISIBLE){
                    mHandler.removeMessages(MSG_PROGRESS_UPDATE);
              progressBar.setVisibility(View.GONE);
                }
            }
        });
        tuyaView.setTuyaImgUri(imageUrl);
        iv_red = findViewById(R.id.read);
        iv_blue = findViewById(R.id.blue);
        tv_save = findViewById(R.id.save);
        tv_cancel =findViewById(R.id.cancel);


        iv_red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 selects red and 1 blue in TuyaView.onDraw; strokes already finished keep
                // the colour they were drawn with.
                tuyaView.changePaintColor(0);
                iv_red.setBackgroundResource(R.drawable.icon_draw_red_selected);
                iv_blue.setBackgroundResource(R.drawable.icon_draw_blue);
            }
        });

        iv_blue.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tuyaView.changePaintColor(1);
            iv_red.setBackgroundResource(R.drawable.icon_draw_red);
            iv_blue.setBackgroundResource(R.drawable.icon_draw_blue_selected);
        }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Writes the view's bitmap with its strokes, then hands that file path back;
                    // on IOException the screen stays open and no result is set.
                    tuyaView.saveToSDCard();
                    Intent intent=new Intent();
                    intent.putExtra("graffitiImageUrl",tuyaView.getSaveImageLocalPath());
                    intent.putExtra("thumbnailSize",thumbnailSize);
                    setResult(RESULT_OK,intent);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the most recent stroke.
                tuyaView.undo();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume=false;
        // Back first undoes one stroke; the inherited key handling runs only when there is no
        // stroke left to undo.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(tuyaView.canUndo()) {
                tuyaView.undo();
                isConsume=true;
            }
        }
        if(!isConsume){
            isConsume= super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(tuyaView!=null) {
            // Frees both bitmaps held by the view; the view is not usable for drawing after this.
            tuyaView.release();
        }
    }
}
