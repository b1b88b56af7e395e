/*
 * Shows the chooser's flat list of category header rows and file rows in a RecyclerView, using
 * each bean's group type as the view type so that each kind gets its own layout. The list passed
 * in is kept and read directly, so changes the activity makes in place appear after it calls
 * notifyDataSetChanged. File rows show the name, formatted size, type icon and tick state. Taps on
 * them go to an OnItemClickListener, which holds the selection logic.
 */
package com.zalrevio.ydgcxt.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.util.FileUtil;
import com.zalrevio.util.ListUtil;
import com.zalrevio.util.StringUtils;
import com.zalrevio.ydgcxt.R;

import java.io.File;
import java.util.ArrayList;

public class FileChooseAdapter extends RecyclerView.Adapter<FileChooseAdapter.MyViewHolder> {

	private ArrayList<FileChooseBean> datas;
	private Context context;
	private LayoutInflater inflater;
	private OnItemClickListener onItemClickListener;

	public FileChooseAdapter(Context context, ArrayList<FileChooseBean> myData) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		// A null list becomes a private empty list, so the adapter shows no rows instead of
		// failing.
		this.datas = myData == null ? new ArrayList<FileChooseBean>() : myData;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions out of range are reported as category rows.
		return ListUtil.isNotOutOfBounds(datas, position) ? 
				datas.get(position).getGroupType() : GroupType.CATOGRY.value();
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each holder gets only the views of its own layout; the fields for the other kind stay
		// null, so binding must match on group type.
		MyViewHolder holder = null;
		if (viewType == GroupType.CATOGRY.value()) {
			View view = inflater.inflate(R.layout.view_file_choose_catogry,
					parent, false);
			holder = new MyViewHolder(view);
			holder.category = view.findViewById(R.id.catogry);
		} else if (viewType == GroupType.FILE.value()) {
			View view = inflater.inflate(R.layout.view_file_choose_item,
					parent, false);
			holder = new MyViewHolder(view);
			holder.fileIcon = view.findViewById(R.id.fileIcon);
			holder.fileName = view.findViewById(R.id.fileName);
			holder.fileSize = view.findViewById(R.id.fileSize);
			holder.select = view.findViewById(R.id.select);
		}
		return holder;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		
		// Null beans, and file rows without a File, leave the holder as it was last bound.
		if(ListUtil.isNotOutOfBounds(datas, position)){
			FileChooseBean bean = datas.get(position);
			if (bean != null) {
				if (bean.getGroupType() == GroupType.CATOGRY.value()) {
					holder.category.setText(bean.getCategoryName());
				} else if (bean.getGroupType() == GroupType.FILE.value()) {
					File file = bean.getFile();
					if (file != null) {
						holder.fileName.setText(file.getName());
						if (bean.isSelect()) {
							holder.select
									.setBackgroundResource(R.drawable.icon_file_choose_press);
						} else {
							holder.select
									.setBackgroundResource(R.drawable.icon_file_choose_normal);
						}
						holder.fileSize.setText(FileUtil.formatFileSize(file
								.length()));
						setFileTypeIcon(holder.fileIcon, bean.getFileType());
						// The click listener is attached only to file rows, so category headers
						// never reach onItemClick.
						holder.itemView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								if (onItemClickListener != null) {
									onItemClickListener.onItemClick(holder, position);
								}
							}
						});
					}
				}
			}
		}
		
	}

	/**
	 * Turns a type key such as "cad" or "xls" into an icon. Keys that match none of the cases keep
	 * the default text icon.
	 */
	private void setFileTypeIcon(ImageView fileIcon, String fileType) {
		int iconId = R.drawable.icon_txt;
		if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("cad")) {
			iconId = R.drawable.icon_cad;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("xls")) {
			iconId = R.drawable.icon_excel;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("pdf")) {
			iconId = R.drawable.icon_pdf;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("ppt")) {
			iconId = R.drawable.icon_ppt;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("txt")) {
			iconId = R.drawable.icon_txt;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("doc")) {
			iconId = R.drawable.icon_word;
		} else if (StringUtils.getNoneNullString(fileType).equalsIgnoreCase("zip")) {
			iconId = R.drawable.icon_zip;
		}
		fileIcon.setImageResource(iconId);
	}
	
	@Override
	public int getItemCount() {
		// Null and empty lists both count as zero rows.
		return ListUtil.isEmpty(datas) ? 0 : datas.size();
	}
	
	/**
	 * One holder class serves both layouts; which fields are filled depends on the view type the
	 * holder was created for.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		
		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
		ImageView select;

		TextView category;

		public MyViewHolder(View view) {
			super(view);
		}
	}
	
	public interface OnItemClickListener {
		void onItemClick(MyViewHolder view, int position);
	}
	
	/**
	 * The int values are what getItemViewType returns and what beans store as their group type.
	 */
	public enum GroupType {
		CATOGRY(0), FILE(1);

		public int value = 0;

		GroupType(int value) {
			this.value = value;
		}

		/**
		 * Overloads the generated valueOf(String); any number other than 0 or 1 maps to CATOGRY.
		 */
		public static GroupType valueOf(int value) {
			switch (value) {
				case 0:
					return CATOGRY;
				case 1:
					return FILE;
				default:
					return CATOGRY;
			}
		}

		public int value() {
			return this.value;
		}
	}
}
