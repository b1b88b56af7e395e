/*
 * A full-screen photo viewer base activity that pages through loadPhotos and either offers to load
 * each photo's original image (PLUGIN mode) or lets the user pick photos and return them (LOCAL
 * mode). onCreate reads previewMode and showMode from the intent extras, then wires the views,
 * choosing the right button's look and click action by previewMode. bindData attaches the pager
 * adapter and jumps to current, so loadPhotos and current need to be set before it is called. Each
 * page change stores the index in current and calls updateViewByMode, which refreshes the counter,
 * the right button and the bottom panel. Tapping a photo slides the top bar and hides or restores
 * the bottom panel, tracked by isUp.
 */
package com.zalrevio.ydgcxt.picture;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zalrevio.util.ColorUtil;
import com.zalrevio.util.DensityUtils;
import com.zalrevio.util.DrawableUtil;
import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.util.ViewUtil;
import com.zalrevio.view.ViewPagerFixed;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

/**
 * 图片查看基类
 */
public abstract class BasePhotoPreviewActivity extends BaseActivity implements OnPageChangeListener, OnClickListener {

	/**
	 * 预览模式
	 */
	public static enum PreviewMode {
		// 本地预览模式
		LOCAL(0),
		// 插件预览模式
		PLUGIN(1);

		/**
		 * Integer code for the mode, as carried in the "previewMode" intent extra and compared
		 * against previewMode.
		 */
		public int value = 0;

		private PreviewMode(int value) {
			this.value = value;
		}

		/**
		 * Overloads Enum.valueOf(String) to map an int code back to a constant; any code other
		 * than 0 or 1, for example 5, falls back to LOCAL.
		 */
		public static PreviewMode valueOf(int value) {
			switch (value) {
			case 0:
				return LOCAL;
			case 1:
				return PLUGIN;
			default:
				return LOCAL;
			}
		}

		public int value() {
			return this.value;
		}
	}
	/**
	 * 显示模式
	 */
	public static enum ShowMode {
		// 所有图片模式
		ALL(0),
		// 选中图片模式
		CHECK(1);

		/**
		 * Integer code for the mode, as carried in the "showMode" intent extra.
		 */
		public int value = 0;

		private ShowMode(int value) {
			this.value = value;
		}

		/**
		 * Maps an int code back to a constant; any code other than 0 or 1 falls back to ALL.
		 */
		public static ShowMode valueOf(int value) {
			switch (value) {
			case 0:
				return ALL;
			case 1:
				return CHECK;
			default:
				return ALL;
			}
		}

		public int value() {
			return this.value;
		}
	}
	private ViewPagerFixed mViewPager;
	private RelativeLayout layoutTop;
	private TextView tvPercent; // 图片进度
	private TextView description;
	private TextView rightBtn;
	private RelativeLayout localPreOption;
	private TextView preChooseOk;
	private TextView preChooseCount;
	private RelativeLayout original;
	private ImageView originalImg;
	private TextView originalLabel;
	private ImageButton btnBack;// 返回
	/**
	 * Index into loadPhotos of the page shown; set by onPageSelected and used by bindData as the
	 * starting page.
	 */
	protected int current;
	/**
	 * True while the top bar is slid up and the description or bottom panel is hidden; flipped
	 * only by changeTopBottomLayout and read by updateDescription.
	 */
	protected boolean isUp;

	/**
	 * Every photo the pager shows, one page per entry; getCount and instantiateItem read it
	 * directly.
	 */
	protected ArrayList<PhotoModel> loadPhotos = new ArrayList<PhotoModel>();
	/**
	 * Photos picked in LOCAL mode, matched by normal photo path ignoring case; returned under
	 * "selected" when OK is pressed.
	 */
	protected ArrayList<PhotoModel> checkPhotos = new ArrayList<PhotoModel>();
	/**
	 * Description of the current page, kept so that restoring the bars knows whether the
	 * description view has text to show.
	 */
	protected String currentDesStr = "";
	protected int previewMode = PreviewMode.LOCAL.value();
	/**
	 * Toggled by the original button and returned as "isOriginal".
	 */
	private boolean selectOriginal = false;
	protected int showMode = ShowMode.CHECK.value();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photopreview);
		// initData runs first because initView branches on previewMode.
		initData();
		initView();
	}

	/**
	 * 初始化数据方法
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Missing extras keep LOCAL and CHECK as the defaults.
				previewMode = bundle.getInt("previewMode", PreviewMode.LOCAL.value());
				showMode = bundle.getInt("showMode", ShowMode.CHECK.value());
			}
		}
	}

	/**
	 * 初始化View方法
	 */
	private void initView() {
		layoutTop = findViewById(R.id.layout_top_app);
		rightBtn = findViewById(R.id.rightBtn);
		ViewUtil.enlargeClickRect(rightBtn, 20, 10, 10, 10);
		description = findViewById(R.id.description);
		localPreOption = findViewById(R.id.localPreOption);
		original = findViewById(R.id.original);
		originalImg = findViewById(R.id.originalImg);
		original.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectOriginal = !selectOriginal;
				if (selectOriginal) {
					originalImg.setBackgroundResource(R.drawable.icon_pre_choose_original_press);
				} else {
					originalImg.setBackgroundResource(R.drawable.icon_pre_choose_original_normal);
				}
			}
		});
		originalLabel = findViewById(R.id.originalLabel);
		preChooseOk = findViewById(R.id.pre_choose_ok);
		preChooseOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result layout: the "result" extra holds a bundle with the boolean "isOriginal"
				// and the ArrayList "selected", which is serializable as a whole.
				Bundle bundle = new Bundle();
				bundle.putBoolean("isOriginal", selectOriginal);
				bundle.putSerializable("selected", checkPhotos);
				setResult(RESULT_OK, new Intent().putExtra("result", bundle));
				finish();
			}
		});
		preChooseCount = findViewById(R.id.pre_choose_count);

		// The cast assumes rightBtn sits in a RelativeLayout; its size is then set per mode.
		RelativeLayout.LayoutParams lp = (LayoutParams) rightBtn.getLayoutParams();
		// PLUGIN mode shows a text button sized to its label; LOCAL mode shows a 20dp check icon
		// with no text.
		if (previewMode == PreviewMode.PLUGIN.value()) {
			description.setVisibility(View.VISIBLE);
			localPreOption.setVisibility(View.GONE);
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			rightBtn.setLayoutParams(lp);
			rightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Guards against an empty list or a current index that is out of range before
					// reading the model.
					if (ListUtil.isNotOutOfBounds(loadPhotos, current)) {
						PhotoModel model = loadPhotos.get(current);
						// 得到当前View
						View childView = mPagerAdapter.getPrimaryItem();
						// The reload happens only when the visible page is a PhotoPreview and an
						// original exists; the model is then marked so that updateViewByMode keeps
						// the button hidden when the user pages back to it.
						if (childView != null && childView instanceof PhotoPreview && model.getOriginalPhoto() != null) {
							((PhotoPreview) childView).reloadImage(model.getOriginalPhoto().path);
							rightBtn.setVisibility(View.GONE);
							model.setLookOriginalAlready(true);
						}
					}
				}
			});
		} else {
			description.setVisibility(View.GONE);
			localPreOption.setVisibility(View.VISIBLE);
			rightBtn.setText("");
			lp.width = DensityUtils.dip2px(20);
			lp.height = DensityUtils.dip2px(20);
			rightBtn.setLayoutParams(lp);
			rightBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ListUtil.isNotOutOfBounds(loadPhotos, current)) {
						PhotoModel model = loadPhotos.get(current);
						// Flips the model's flag first, so the icon and the list update below both
						// follow the new state.
						model.setChecked(!model.isChecked());
						if (model.isChecked()) {
							rightBtn.setBackgroundResource(R.drawable.icon_pre_choose_img_press);
						} else {
							rightBtn.setBackgroundResource(R.drawable.icon_pre_choose_img_normal);
						}
						// Selection is matched by normal photo path ignoring case, not by
						// identity. found stops a second copy being added. The loop breaks right
						// after remove, so the iterator is never advanced after the list changes.
						boolean found = false;
						for (PhotoModel selectModel : checkPhotos) {
							if (StringUtils.getNoneNullString(model.getNormalPhoto().path).equalsIgnoreCase(selectModel.getNormalPhoto().path)) {
								found = true;
								if (!model.isChecked()) {
									checkPhotos.remove(selectModel);
									updateChooseOkState();
								}
								break;
							}
						}
						// A newly checked photo is appended only when no entry with the same path
						// was found.
						if (model.isChecked() && !found) {
							checkPhotos.add(model);
							updateChooseOkState();
						}
					}
				}
			});
		}
		btnBack = findViewById(R.id.btn_back_app);
		ViewUtil.enlargeClickRect(btnBack, 10, 10, 10, 10);
		tvPercent = findViewById(R.id.tv_percent_app);
		mViewPager = findViewById(R.id.vp_base_app);
		btnBack.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);

		// Fade-in enter animation for this screen, with no exit animation for the previous one.
		overridePendingTransition(R.anim.activity_alpha_action_in, 0);

		// 拦截点击，避免穿透到下层
		layoutTop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		localPreOption.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	/**
	 * 更新选择图片状态方法
	 */
	protected void updateChooseOkState() {
		// An empty selection disables OK and hides the count badge.
		if (ListUtil.isEmpty(checkPhotos)) {
			preChooseOk.setEnabled(false);
			preChooseCount.setVisibility(View.GONE);
		} else {
			preChooseOk.setEnabled(true);
			preChooseCount.setVisibility(View.VISIBLE);
			preChooseCount.setText(checkPhotos.size() + "");
			int color = ColorUtil.getColor("#3492e9", Color.parseColor("#3492e9"));
			Drawable bgDrawable;
			RelativeLayout.LayoutParams lpParams = (LayoutParams) preChooseCount.getLayoutParams();
			// Up to 9 picks fit one digit in a 20dp circle; 10 or more, for example 12, switch to
			// a wrap-width rectangle with 7dp side padding so both digits fit.
			if (checkPhotos.size() <= 9) {
				lpParams.width = DensityUtils.dip2px(20);
				lpParams.height = DensityUtils.dip2px(20);
				preChooseCount.setPadding(0, 0, 0, 0);
				bgDrawable = DrawableUtil.getDrawableByResCorStr(this, R.drawable.bg_mark_oval, color);
			} else {
				lpParams.width = LayoutParams.WRAP_CONTENT;
				lpParams.height = DensityUtils.dip2px(20);
				preChooseCount.setPadding(DensityUtils.dip2px(7), 0, DensityUtils.dip2px(7), 0);
				bgDrawable = DrawableUtil.getDrawableByResCorStr(this, R.drawable.bg_mark_rectange, color);
			}
			preChooseCount.setLayoutParams(lpParams);
			ViewUtil.setBackground(preChooseCount, bgDrawable);
		}
	}

	/**
	 * 为Adapter设置数据方法
	 */
	protected void bindData() {
		// The adapter is set before setCurrentItem so that the index is checked against the real
		// page count.
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(current);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_app:
			finish();
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps current in step with the pager before the views are refreshed.
		this.current = position;
		updateViewByMode();
	}

	/**
	 * 根据预览模式更新视图方法
	 */
	protected void updateViewByMode() {
		// The counter is 1-based; for example current 2 of 5 photos shows "3/5".
		tvPercent.setText((current + 1) + "/" + loadPhotos.size());
		if (previewMode == PreviewMode.PLUGIN.value()) {
			updateDescription();
			// PLUGIN mode shows a plain text button, so any check icon left on it is cleared.
			ViewUtil.setBackground(rightBtn, null);
			if (ListUtil.isNotOutOfBounds(loadPhotos, current)) {
				PhotoModel model = loadPhotos.get(current);
				PhotoInfo original = model.getOriginalPhoto();
				if (original != null) {
					// The button is hidden when there is no original path or the original was
					// already loaded; otherwise its label gets the size string in brackets when a
					// size is present.
					if (TextUtils.isEmpty(original.path)) {
						rightBtn.setVisibility(View.GONE);
					} else {
						if (model.isLookOriginalAlready()) {
							rightBtn.setVisibility(View.GONE);
						} else {
							rightBtn.setVisibility(View.VISIBLE);
							if (!StringUtils.isNull(original.size)) {
								rightBtn.setText("查看原图(" + original.size + ")");
							} else {
								rightBtn.setText("查看原图");
							}
						}
					}
				} else {
					rightBtn.setVisibility(View.GONE);
				}
			}
		} else {
			// The checked state is recomputed from checkPhotos rather than taken from the model,
			// matching by path ignoring case as the click handler does.
			rightBtn.setText("");
			if (ListUtil.isNotOutOfBounds(loadPhotos, current)) {
				PhotoModel model = loadPhotos.get(current);
				boolean state = false;
				for (int i = 0; i < checkPhotos.size(); i++) {
					if (StringUtils.getNoneNullString(model.getNormalPhoto().path).equalsIgnoreCase(checkPhotos.get(i).getNormalPhoto().path)) {
						state = true;
						break;
					}
				}
				model.setChecked(state);
				if (model.isChecked()) {
					rightBtn.setBackgroundResource(R.drawable.icon_pre_choose_img_press);
				} else {
					rightBtn.setBackgroundResource(R.drawable.icon_pre_choose_img_normal);
				}
				// The original label shows the size of the normal photo's local file; a missing or
				// zero-length file leaves the label empty.
				String originalPath = StringUtils.getNoneNullString(model.getNormalPhoto().path);
				if (FileUtil.isFileExists(originalPath)) {
					long size = new File(originalPath).length();
					if (size > 0) {
						originalLabel.setText("原图(" + FileUtil.formatFileSize(size) + ")");
					} else {
						originalLabel.setText("");
					}
				} else {
					originalLabel.setText("");
				}
			}
		}
	}

	/**
	 * 更新描述方法
	 */
	private void updateDescription() {
		// The description is hidden when it is empty or when the bars are up, and is refreshed
		// only for a valid index.
		if (ListUtil.isNotOutOfBounds(loadPhotos, current)) {
			currentDesStr = loadPhotos.get(current).getDescription();
			if (TextUtils.isEmpty(currentDesStr)) {
				description.setVisibility(View.GONE);
			} else {
				if (isUp) {
					description.setVisibility(View.GONE);
				} else {
					description.setVisibility(View.VISIBLE);
				}
				description.setText(currentDesStr);
			}
		}
	}

	/**
	 * 变换上下层方法
	 */
	private void changeTopBottomLayout() {
		// fillAfter keeps the top bar at the animation's end position; the description or bottom
		// panel is hidden or shown to match, depending on mode.
		if (!isUp) {// 向上移动
			new AnimationUtil(getApplicationContext(), R.anim.translate_up)
					.setInterpolator(new LinearInterpolator())
					.setFillAfter(true)
					.startAnimation(layoutTop);
			if (previewMode == PreviewMode.PLUGIN.value()) {
				description.setVisibility(View.GONE);
			} else {
				localPreOption.setVisibility(View.GONE);
			}
			isUp = true;
		} else {// 向下移动
			new AnimationUtil(getApplicationContext(), R.anim.translate_down_current)
					.setInterpolator(new LinearInterpolator())
					.setFillAfter(true)
					.startAnimation(layoutTop);
			if (previewMode == PreviewMode.PLUGIN.value()) {
				// On the way down, the description comes back only if the current page has text.
				if (!TextUtils.isEmpty(currentDesStr)) {
					description.setVisibility(View.VISIBLE);
				}
			} else {
				localPreOption.setVisibility(View.VISIBLE);
			}
			isUp = false;
		}
	}

	/**
	 * Records the object the pager reports as its primary item, which here is the page view
	 * itself, so the PLUGIN click handler can reach the visible PhotoPreview.
	 */
	private abstract class PrimaryItemPagerAdapter extends PagerAdapter {
		public View currentView;

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			currentView = (View) object;
		}

		public View getPrimaryItem() {
			return currentView;
		}
	}

	/**
	 * 数据加载适配器
	 */
	private PrimaryItemPagerAdapter mPagerAdapter = new PrimaryItemPagerAdapter() {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh PhotoPreview that is added to the container and returned as
			// its own key, which is why isViewFromObject compares identity.
			PhotoPreview photoPreview = new PhotoPreview(getApplicationContext());
			container.addView(photoPreview);
			photoPreview.loadImage(loadPhotos.get(position));
			photoPreview.setOnPhotoTapListener(photoItemClickListener);
			return photoPreview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added for this position.
			container.removeView(((View) object));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return loadPhotos == null ? 0 : loadPhotos.size();
		}
	};

	/**
	 * One shared listener for every page: any tap toggles the bars.
	 */
	private OnPhotoTapListener photoItemClickListener = new OnPhotoTapListener() {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// Taps on or beside the photo both toggle the bars (PhotoView 1.2.4 has no outside-tap
			// callback; onOutsidePhotoTap stays for a later version).
			changeTopBottomLayout();
		}

		public void onOutsidePhotoTap() {
			changeTopBottomLayout();
		}

	};

}
