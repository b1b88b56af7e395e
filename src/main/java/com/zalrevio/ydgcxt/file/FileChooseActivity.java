/*
 * Lets the user tick files in a list of category header rows and file rows, and returns the ticked
 * file paths to the caller. fileDatas backs the adapter directly and is filled from the global
 * list in MySoftDataManager. On start, any cached global list is shown at once. A background
 * thread then calls getSpecificFiles, which refreshes the file data through FileUtil and sends a
 * local broadcast. The receiver copies the new global list, carries over ticks by path, and posts
 * GET_FILE_LIST_SUCCESS, and the handler then redraws the list and the header's right button.
 */
package com.zalrevio.ydgcxt.file;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.LogUtil;
import com.zalrevio.util.MySoftDataManager;
import com.zalrevio.view.HeadView;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;

import java.io.File;
import java.util.ArrayList;

public class FileChooseActivity extends BaseActivity {

	private static final String TAG = "FileChooseActivity";
	/**
	 * Local broadcast action sent by getSpecificFiles when a refresh ends; the receiver registered
	 * in onCreate listens for it.
	 */
	private static final String GET_FILE_ACTION = "com.ydgcxt.GET_FILE_ACTION";
	BroadcastReceiver mReceiver;

	/**
	 * Static, so it is shared by every caller of getSpecificFiles; it is set only while one
	 * refresh is running.
	 */
	private static boolean isRunning = false;

	/**
	 * The same instance is handed to the adapter, so it is changed in place with clear and addAll
	 * and never replaced.
	 */
	private ArrayList<FileChooseBean> fileDatas = new ArrayList<FileChooseBean>();
	private FileChooseAdapter fileChooseAdapter;
	private RecyclerView fileList;
	private HeadView fileChooseHeadView;
	private TextView btn_confirm;

	/**
	 * Folders under external storage that scanTencentDir passes to MediaScanner.
	 */
	private static final String QQ_RECEIVE_PATH = Environment.getExternalStorageDirectory()+"/tencent/QQfile_recv";
	private static final String WX_RECEIVE_PATH = Environment.getExternalStorageDirectory()+"/tencent/MicroMsg/Download";

	private View contentView;
	private View progressView;
	/**
	 * Message code the handler treats as "list data is ready, redraw".
	 */
	private final int GET_FILE_LIST_SUCCESS = 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_choose);

		initView();

		// Cached global data is shown at once with every tick cleared, so each visit starts with
		// nothing chosen. With no cache, the progress view stays up until the broadcast arrives.
		if (MySoftDataManager.getInstance().getFileDatas() != null && MySoftDataManager.getInstance().getFileDatas().size() > 0) {
			for (FileChooseBean bean : MySoftDataManager.getInstance().getFileDatas()) {
				bean.setSelect(false);
			}
			fileDatas.addAll(MySoftDataManager.getInstance().getFileDatas());
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.INVISIBLE);
			handler.sendEmptyMessage(GET_FILE_LIST_SUCCESS);
		} else {
			progressView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.INVISIBLE);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(GET_FILE_ACTION);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(GET_FILE_ACTION)) {
					LogUtil.i(TAG, "GET_FILE_ACTION FINISHED...");
					// A new list holds the global entries so that fileDatas can be cleared and
					// refilled without changing the global list. The bean objects are shared, so
					// setSelect below also marks them in the global data.
					ArrayList<FileChooseBean> temps = new ArrayList<>();
					temps.addAll(MySoftDataManager.getInstance().getFileDatas());
					//取得全局文件数据,找出界面数据中已经是选中状态的文件,然后设置给新数据
					for (FileChooseBean bean : temps) {
						for (FileChooseBean oldBean : fileDatas) {
							// Only file rows are matched, by absolute path. For example, a file
							// ticked before the refresh stays ticked if it is still present, while
							// other rows keep the select value they already carry.
							if (bean.getGroupType() == FileChooseAdapter.GroupType.FILE.value()
									&& oldBean.getGroupType() == FileChooseAdapter.GroupType.FILE.value()
									&& bean.getFile().getAbsolutePath().equals(oldBean.getFile().getAbsolutePath())) {
								bean.setSelect(oldBean.isSelect());
							}
						}
					}
					fileDatas.clear();
					fileDatas.addAll(temps);
					handler.sendEmptyMessage(GET_FILE_LIST_SUCCESS);
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		// The refresh runs off the main thread, and it still runs when cached data was shown, so
		// the list is rebuilt during the visit.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getSpecificFiles(FileChooseActivity.this);
			}
		}).start();

	}

	/**
	 * 主动扫描微信和QQ的接收文件夹
	 * @param context
	 */
	public static void scanTencentDir(final Context context) {

		// The folders are scanned on a new thread. When MediaScanner reports completion,
		// getSpecificFiles refreshes the data and broadcasts GET_FILE_ACTION, so an open chooser
		// updates itself.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaScanner mediaScanner = new MediaScanner(context);

				File [] files = {new File(QQ_RECEIVE_PATH),new File(WX_RECEIVE_PATH)};
				mediaScanner.scanFile(files, new MediaScanner.OnScanCompletedListener() {
					@Override
					public void onScanCompleted() {
						getSpecificFiles(context);
					}
				});
			}
		}).start();
	}

	/**
	 * Shows "select all" while any file row is unticked, and "unselect all" only when every file
	 * row is ticked. The button is hidden when the list is empty.
	 */
	private void refreshRightBtn() {
		if (fileDatas != null && !fileDatas.isEmpty()) {
			fileChooseHeadView.setRightVisibility(View.VISIBLE);
			// Category rows are skipped, so a list holding only headers shows "unselect all".
			for (int i = 0; i < fileDatas.size(); i++) {
				FileChooseBean bean = fileDatas.get(i);
				if (bean.getGroupType() == FileChooseAdapter.GroupType.FILE.value() && !bean.isSelect()) {
					fileChooseHeadView.setRightBtnText(R.string.all_select);
					return;
				}
			}
			fileChooseHeadView.setRightBtnText(R.string.all_unselect);
		} else {
			fileChooseHeadView.setRightVisibility(View.INVISIBLE);
		}
	}

	private void initView() {
		contentView = findViewById(R.id.content);
		progressView = findViewById(R.id.refresh_progress);
		fileChooseHeadView = findViewById(R.id.fileChooseHeadView);
		fileChooseHeadView.setTitle(R.string.file_upload);
		fileChooseHeadView.setRightVisibility(View.INVISIBLE);
		// The current button text decides the action: "select all" ticks every row, and any other
		// text unticks every row. Category rows get the flag too, but confirm and refreshRightBtn
		// read it only on file rows.
		fileChooseHeadView.setRightOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getString(R.string.all_select).equals(fileChooseHeadView.getRightBtnText())) {
					for (int i = 0; i < fileDatas.size(); i++) {
						fileDatas.get(i).setSelect(true);
					}
					fileChooseAdapter.notifyDataSetChanged();
					fileChooseHeadView.setRightBtnText(R.string.all_unselect);
				} else {
					for (int i = 0; i < fileDatas.size(); i++) {
						fileDatas.get(i).setSelect(false);
					}
					fileChooseAdapter.notifyDataSetChanged();
					fileChooseHeadView.setRightBtnText(R.string.all_select);
				}
			}
		});

		btn_confirm = findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//设置选择的文件路径给上一个页面
				Bundle bundle = new Bundle();
				// Only ticked file rows add a path. The list goes back under "paths" inside a
				// Bundle stored as the "result" extra, and an empty list still returns RESULT_OK.
				ArrayList<String> list = new ArrayList<String>();
				for (int i=0; i<fileDatas.size(); i++) {
					FileChooseBean bean = fileDatas.get(i);
					if (bean.isSelect() && bean.getGroupType() == FileChooseAdapter.GroupType.FILE.value()) {
						list.add(bean.getFile().getAbsolutePath());
					}
				}
				bundle.putStringArrayList("paths", list);
				setResult(Activity.RESULT_OK, new Intent().putExtra("result", bundle));
				finish();
			}
		});

		fileList = findViewById(R.id.fileList);
		fileList.setLayoutManager(new LinearLayoutManager(this));

		fileChooseAdapter = new FileChooseAdapter(FileChooseActivity.this, fileDatas);
		fileChooseAdapter.setOnItemClickListener(new FileChooseAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final FileChooseAdapter.MyViewHolder holder, final int position) {
				// Only file rows toggle. The tick icon is set directly on the clicked holder
				// instead of rebinding the row, and then the header button is recomputed.
				if (ListUtil.isNotOutOfBounds(fileDatas, position)) {
					FileChooseBean bean = fileDatas.get(position);
					if (bean.getGroupType() == FileChooseAdapter.GroupType.FILE.value()) {
						bean.setSelect(!bean.isSelect());
					}
					if (bean.isSelect()) {
						holder.select.setBackgroundResource(R.drawable.icon_file_choose_press);
					} else {
						holder.select.setBackgroundResource(R.drawable.icon_file_choose_normal);
					}
					refreshRightBtn();
				}
			}
		});
		fileList.setAdapter(fileChooseAdapter);
	}

	@SuppressWarnings("rawtypes")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_FILE_LIST_SUCCESS:
				LogUtil.i(TAG, "GET_FILE_LIST_SUCCESS...");
				// View updates are skipped once the activity is finishing, since a broadcast can
				// arrive after the user has left.
				if (!isFinishing()) {
					contentView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.INVISIBLE);
					fileChooseAdapter.notifyDataSetChanged();
					refreshRightBtn();
				}

				break;

			default:
				break;
			}
		};
	};

	/**
	 * Static and synchronized on the class, so overlapping calls from onCreate's thread and from
	 * scanTencentDir run one after another. Each call that passes the isRunning check ends with a
	 * GET_FILE_ACTION broadcast, and LocalBroadcastManager delivers that broadcast on the main
	 * thread.
	 */
	public synchronized static void getSpecificFiles(Context context) {
		LogUtil.i(TAG,"isRunning="+isRunning);
		if (isRunning == false) {
			isRunning = true;
			FileUtil.getSpecificTypeOfFile(context);
			isRunning = false;
			//发送更新文件完成的通知
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(GET_FILE_ACTION));
		}
	}

	/**
	 * Maps a file extension, ignoring case, to a type key: for example, "DWG" gives "cad" and
	 * "PPSX" gives "ppt". Null, empty and unknown extensions all fall back to "txt".
	 */
	public static String mapFileType(String extensionName) {
		if (!TextUtils.isEmpty(extensionName)) {
			if (extensionName.equalsIgnoreCase("dwt") || extensionName.equalsIgnoreCase("dwg")
					|| extensionName.equalsIgnoreCase("dws") || extensionName.equalsIgnoreCase("dxf")) {
				return "cad";
			} else if (extensionName.equalsIgnoreCase("xls") || extensionName.equalsIgnoreCase("xlsx")) {
				return "xls";
			} else if (extensionName.equalsIgnoreCase("pdf")) {
				return "pdf";
			} else if (extensionName.equalsIgnoreCase("ppt") || extensionName.equalsIgnoreCase("pptx")
					|| extensionName.equalsIgnoreCase("pps") || extensionName.equalsIgnoreCase("ppsx")) {
				return "ppt";
			} else if (extensionName.equalsIgnoreCase("txt")) {
				return "txt";
			} else if (extensionName.equalsIgnoreCase("doc") || extensionName.equalsIgnoreCase("docx")) {
				return "doc";
			} else if (extensionName.equalsIgnoreCase("zip") || extensionName.equalsIgnoreCase("rar")) {
				return "zip";
			}
		}
		return "txt";
	}

	@Override
	protected void onDestroy() {
		// Unregisters the local receiver so that a refresh still running no longer reaches this
		// destroyed activity.
		if (mReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
