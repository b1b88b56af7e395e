/*
 * Shows a document or image from a local path or an http(s) URL and reports back how the screen
 * ended. Callers build the launch intent with generateStarterIntent; onCreate reads it, wires the
 * views and asks for TbsInitializer.MUST_PERMISSIONS, and only once the answer comes back with no
 * denial is the shared TbsInitializer started. Its onViewInitFinished callback either hands a URL
 * to DownloadMgr or opens the local file, and open uses PhotoView with Glide for anything
 * BitmapFactory can size, otherwise ReaderView. Each handled outcome goes through
 * setResultAndFinish, which puts the real outcome in EXTRA_RESULT_CODE and EXTRA_RESULT_DATA.
 */
package com.zalrevio.library_doc_preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lzy.okgo.model.Progress;
import com.zalrevio.tbslib.TbsInitializer;

import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

public class DocPreviewActivity extends AppCompatActivity implements TbsInitializer.CoreListener, TbsInitializer.InitCallback {
    /**
     * EXTRA_RESULT_CODE carries one of RESULT_CLOSE, RESULT_ERROR or RESULT_UNSUPPORT, and
     * EXTRA_RESULT_DATA carries a file path or an error message depending on that code.
     */
    public static final String EXTRA_RESULT_CODE = "extra_result_code";
    public static final String EXTRA_RESULT_DATA = "extra_result_data";
    public static final int RESULT_CLOSE = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_UNSUPPORT = 3;
    private static final String EXTRA_DATA_SOURCE = "extra_data_source";
    private static final String EXTRA_SHARE = "extra_share";
    private static final String EXTRA_TITLE = "extra_title";
    /**
     * dataSource is treated as a URL when it starts with "http", which also matches "https", and
     * as a local file path otherwise; the same test is repeated in onViewInitFinished and in the
     * share button.
     */
    private String dataSource, extraTitle;
    private TextView titleView, progressText;
    private FrameLayout container;
    private ReaderView readerView;
    private LinearLayout progressLayout;
    private View shareBtn;
    private boolean share;
    /**
     * Set only after a download succeeds; until then sharing a URL source is refused and back
     * reports dataSource instead of a local path.
     */
    private File downloadFile;

    /**
     * Builds the launch intent; share decides whether the share button is shown, and a non-empty
     * title takes precedence over the name DownloadMgr derives from a download.
     */
    public static Intent generateStarterIntent(Context context, String title, String dataSource, boolean share) {
        Intent intent = new Intent(context, DocPreviewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DATA_SOURCE, dataSource);
        intent.putExtra(EXTRA_SHARE, share);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_preview);
        extraTitle = getIntent().getStringExtra(EXTRA_TITLE);
        dataSource = getIntent().getStringExtra(EXTRA_DATA_SOURCE);
        // A missing share extra defaults to true, so the button is shown unless the caller turns
        // it off.
        share = getIntent().getBooleanExtra(EXTRA_SHARE, true);
        initViews();
        // Request code 1 is what onRequestPermissionsResult checks; nothing is loaded until that
        // answer arrives.
        ActivityCompat.requestPermissions(this, TbsInitializer.MUST_PERMISSIONS, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // A single denied permission finishes with RESULT_ERROR; an empty grantResults array
            // passes this loop and goes on to start TBS.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    setResultAndFinish(RESULT_ERROR, "缺少相关权限");
                    return;
                }
            }
            // Listeners are registered before init so the progress callbacks and
            // onViewInitFinished reach this activity; onDestroy unregisters them.
            TbsInitializer.getInstance().registerCoreListener(this).registerInitCallback(this).init(getApplication());
        }
    }

    @Override
    public void onCoreInitFinished() {

    }

    @Override
    public void onDownloadFinish(final int status) {
        // Posted with runOnUiThread because the view is changed here; the status value is not used
        // and the progress text is simply cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("");
            }
        });
    }

    @Override
    public void onInstallFinish(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("");
            }
        });
    }

    @Override
    public void onDownloadProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The kernel progress is shown out of 100, e.g. a progress of 42 gives (42/100).
                progressText.setText(String.format(Locale.getDefault(), "正在下载内核(%d/100)", progress));
            }
        });
    }

    @Override
    public void onViewInitFinished(boolean isX5Core) {
        if (dataSource.startsWith("http")) {
            download();
        } else {
            open(new File(dataSource));
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.title_view);
        shareBtn = findViewById(R.id.share_btn);
        container = findViewById(R.id.container);
        progressText = findViewById(R.id.progress_text);
        progressLayout = findViewById(R.id.progress_layout);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView.setText(extraTitle);
        shareBtn.setVisibility(share ? View.VISIBLE : View.GONE);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For a URL the shared file is the downloaded copy, so sharing waits until
                // downloadFile is set.
                File file;
                if (dataSource.startsWith("http")) {
                    if (downloadFile == null) {
                        Toast.makeText(DocPreviewActivity.this, "文件正在下载，请稍后分享", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    file = downloadFile;
                } else {
                    file = new File(dataSource);
                }
                if (file == null || !file.exists()) {
                    Toast.makeText(DocPreviewActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileUri = FileProvider.getUriForFile(
                            DocPreviewActivity.this,
                            getPackageName() + ".FileProvider",
                            file);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
                intent.setType("*/*");
                // setFlags replaces every flag added above, so the read grant has to be added
                // again on the next line.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "分享文件"));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the shared TbsInitializer from calling into this finished activity;
        // cancelAll stops the HEAD and GET requests that DownloadMgr tagged with this activity.
        TbsInitializer.getInstance().unregisterCoreListener(this).unregisterInitCallback(this);
        if (readerView != null) {
            readerView.destroy();
        }
        if (container != null) {
            container.removeAllViews();
        }
        DownloadMgr.cancelAll(this);
        super.onDestroy();
    }

    private void download() {
        // The downloaded name replaces the header only when no title extra was given; the finished
        // file is stored in downloadFile before open so that share and back can use it.
        DownloadMgr.execute(this, dataSource, new DownloadMgr.OnDownloadCallback() {
            @Override
            public void onTitle(String title) {
                if (TextUtils.isEmpty(extraTitle)) {
                    titleView.setText(title);
                } else {
                    titleView.setText(extraTitle);
                }
            }

            @Override
            public void downloadProgress(Progress progress) {
                progressText.setText(MessageFormat.format("正在下载...\n{0}/{1}", Formatter.formatFileSize(DocPreviewActivity.this, progress.currentSize), Formatter.formatFileSize(DocPreviewActivity.this, progress.totalSize)));
            }

            @Override
            public void onSuccess(File file) {
                downloadFile = file;
                open(downloadFile);
            }

            @Override
            public void onError(String errMsg) {
                setResultAndFinish(RESULT_ERROR, errMsg);
            }
        });
    }

    /**
     * The activity result is RESULT_OK in every case, so callers must read EXTRA_RESULT_CODE to
     * tell close, error and unsupported apart.
     */
    private void setResultAndFinish(int code, String data) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT_CODE, code);
        intent.putExtra(EXTRA_RESULT_DATA, data);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void open(final File file) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // inJustDecodeBounds reads only the image header and allocates no bitmap; a file
        // BitmapFactory cannot decode leaves outWidth and outHeight non-positive and falls through
        // to ReaderView.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            // 图片类型
            progressText.setText("");
            final PhotoView photoView = new PhotoView(this);
            container.addView(photoView, params);
            Glide.with(DocPreviewActivity.this).load(file).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                    // The progress overlay is hidden only once Glide delivers the drawable; a
                    // failed load finishes with RESULT_ERROR.
                    progressLayout.setVisibility(View.GONE);
                    photoView.setImageDrawable(drawable);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    setResultAndFinish(RESULT_ERROR, "图片加载失败");
                }
            });
            return;
        }
        readerView = new ReaderView(this);
        // preOpen decides by file extension whether TBS can show the file; if it cannot, the
        // caller gets RESULT_UNSUPPORT with the absolute path.
        if (readerView.preOpen(file)) {
            progressLayout.setVisibility(View.GONE);
            readerView.openFile(file);
            container.addView(readerView.getView(), params);
        } else {
            setResultAndFinish(RESULT_UNSUPPORT, file.getAbsolutePath());
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CLOSE with the path of what was shown: the downloaded copy for a URL
        // once it exists, else dataSource unchanged.
        if (downloadFile != null) {
            setResultAndFinish(RESULT_CLOSE, downloadFile.getAbsolutePath());
        } else {
            setResultAndFinish(RESULT_CLOSE, dataSource);
        }
    }
}
