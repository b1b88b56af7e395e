/*
 * Shows a captured photo held as bytes and, on submit, decodes it off the main thread, writes it
 * as a JPEG file in the activity's cache directory and returns that file's path to the activity as
 * the "take_result" extra with RESULT_OK before finishing it. newInstance must run first, because
 * it stores the bytes in the static field that onActivityCreated loads into the image view and the
 * submit pipeline reads. The retake button goes back through the activity's back handling. The
 * conversion's subscription sits in a CompositeDisposable that onDestroyView clears, and both
 * buttons stay disabled while the conversion runs.
 */
package com.zalrevio.library_medio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_medio.R;
import com.otaliastudios.cameraview.CameraUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

public class TakePhotoFragment extends Fragment {
    private ImageView imageView;
    private TextView reTake, submit;
    private ProgressBar progressBar;
    /**
     * Holds the submit conversion so leaving the view stops a pending result from reaching a
     * destroyed screen.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Set in onActivityCreated and used by the click handlers and the conversion; onDestroyView
     * treats null as a finishing screen.
     */
    private Activity activity;
    /**
     * Shared by every instance: newInstance sets it and onDestroyView clears it once the screen
     * finishes, so it is not kept in the arguments and holds only the bytes of the latest call.
     */
    private static byte[] sImageData;

    public static TakePhotoFragment newInstance(byte[] imageData) {
        TakePhotoFragment fragment = new TakePhotoFragment();
        sImageData = imageData;
        return fragment;
    }

    /**
     * Only inflates and binds views; listeners are wired in onActivityCreated because they need
     * the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_photo, container, false);
        imageView = view.findViewById(R.id.image_view);
        reTake = view.findViewById(R.id.re_take);
        submit = view.findViewById(R.id.submit);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear, not dispose: a view rebuilt after rotation or from the back stack adds to it again.
        if (disposable != null) {
            disposable.clear();
        }
        // Kept while the view is only rebuilt (rotation, back stack), so the image still shows and
        // submits; cleared once the screen finishes.
        if (activity == null || activity.isFinishing()) {
            sImageData = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        Glide.with(this).load(sImageData).into(imageView);

        reTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this screen through the activity's back handling, so the activity decides
                // what shows next.
                activity.onBackPressed();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is captured at click time; subscribeOn runs the mapping on the io
                // scheduler, not the main thread.
                Observable.just(sImageData)
                        .map(new Function<byte[], File>() {
                            @Override
                            public File apply(byte[] jpg) throws Exception {
                                File imageFile = new File(activity.getCacheDir(), "test.png");
                                // Each submit writes to the same fixed cache path, so the previous
                                // output is deleted first and repeated submits overwrite it.
                                IOUtils.delFileOrFolder(imageFile);
                                Bitmap bitmap = CameraUtils.decodeBitmap(jpg, -1, -1, new BitmapFactory.Options());
                                FileOutputStream os = new FileOutputStream(imageFile);
                                // Quality 100 is the top of the 0 to 100 range; the bitmap is
                                // recycled only after the stream is closed, freeing its pixels
                                // before the file is returned.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                IOUtils.closeQuietly(os);
                                bitmap.recycle();
                                return imageFile;
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<File>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Runs synchronously on the clicking main thread before the io
                                // work starts, so the progress bar and disabled buttons are in
                                // place before any result or error arrives.
                                disposable.add(d);
                                progressBar.setVisibility(View.VISIBLE);
                                reTake.setEnabled(false);
                                submit.setEnabled(false);
                            }

                            @Override
                            public void onNext(File file) {
                                // Delivered on the main thread by observeOn; the path goes back to
                                // the caller under "take_result".
                                Intent intent = new Intent();
                                intent.putExtra("take_result", file.getPath());
                                activity.setResult(Activity.RESULT_OK, intent);
                                activity.finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Restores the controls so the user can submit again or retake.
                                Timber.e(e);
                                progressBar.setVisibility(View.GONE);
                                reTake.setEnabled(true);
                                submit.setEnabled(true);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        });
    }
}
