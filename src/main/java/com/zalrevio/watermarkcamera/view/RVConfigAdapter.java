/*
 * Shows a list of strings as RecyclerView rows and reports a tap on a row to the watermark camera
 * callback as that row's adapter position. A null list yields no rows.
 */
package com.zalrevio.watermarkcamera.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrevio.watermarkcamera.R;
import com.zalrevio.watermarkcamera.WatermarkCameraCallback;

import java.util.List;

public class RVConfigAdapter extends RecyclerView.Adapter<RVConfigAdapter.ViewHolder> {

    private final List<String> mConfigList;
    private final WatermarkCameraCallback mWatermarkCameraCallback;

    public RVConfigAdapter(List<String> configList, WatermarkCameraCallback watermarkCameraCallback) {
        this.mConfigList = configList;
        this.mWatermarkCameraCallback = watermarkCameraCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config, null, false);
        ViewHolder holder = new ViewHolder(view);
        // The listener is attached once per holder and reads the position at tap time, so a
        // recycled holder reports the row it shows now rather than the row it was created for.
        holder.configView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (mWatermarkCameraCallback != null) {
                mWatermarkCameraCallback.onWatermarkConfigClick(adapterPosition);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null list already makes getItemCount return zero, so this guard only matches that
        // case.
        if (mConfigList == null) {
            return;
        }

        String s = mConfigList.get(position);
        holder.configName.setText(s);
    }

    @Override
    public int getItemCount() {
        return mConfigList == null ? 0 : mConfigList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View configView;
        TextView configName;

        public ViewHolder(View itemView) {
            super(itemView);
            configView = itemView;
            configName = itemView.findViewById(R.id.tv_config);
        }
    }

}
