/*
 * Shows a list of SelectBean names and marks one row as selected with a visible check image and a
 * white background. Other rows hide the image and use the bg_f8 color. The adapter records the
 * selected row in selectedIndex, taken at construction from the beans' own flags. A click moves
 * the flag inside the shared bean list and asks the two affected rows to rebind.
 */
package com.dalmetix.wallet.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.SelectBean;

import java.util.List;

public class SelectRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Index of the row whose bean is flagged. It stays 0 when no bean is flagged, so the first
     * click clears row 0's flag, which is already false, and then flags the clicked row.
     */
    private int selectedIndex = 0;
    private List<SelectBean> beans;

    /**
     * 标识当前 Item 的位置
     */
    public SelectRecycleAdapter(Context context, List<SelectBean> beans) {
        // The application context is kept and is used only to inflate rows.
        this.context = context.getApplicationContext();
        this.beans = beans;
        // When several beans are flagged, the loop keeps the last one; for example, flags at 1 and
        // 3 give selectedIndex 3.
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i).isSelect()) {
                selectedIndex = i;
            }
        }
    }

    class SelectViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSelect;
        public ImageView imgSelect;
        public RelativeLayout layoutSelect;

        public SelectViewHolder(View view) {
            super(view);
            tvSelect = (TextView) view.findViewById(R.id.item_tv_select);
            imgSelect = (ImageView) view.findViewById(R.id.item_img_select);
            layoutSelect = (RelativeLayout) view.findViewById(R.id.item_select);
        }
    }

    /**
     * 生成VIewHolder
     */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_select_recycleview, parent, false);
        return new SelectViewHolder(view);
    }

    /**
     * 绑定VIewHolder
     */

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((SelectViewHolder) holder).tvSelect.setText(beans.get(position).getName());
        if (beans.get(position).isSelect()) {
            ((SelectViewHolder) holder).imgSelect.setVisibility(View.VISIBLE);
            ((SelectViewHolder) holder).layoutSelect.setBackgroundResource(R.color.white);
        } else {
            ((SelectViewHolder) holder).imgSelect.setVisibility(View.GONE);
            ((SelectViewHolder) holder).layoutSelect.setBackgroundResource(R.color.bg_f8);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row that is already selected changes nothing.
                if (selectedIndex != position) {
                    beans.get(selectedIndex).setSelect(false);
                    // Both the old row and the new row are notified, because onBindViewHolder
                    // draws each row's look from its bean's flag and not from selectedIndex.
                    notifyItemChanged(selectedIndex);

                    selectedIndex = position;
                    beans.get(selectedIndex).setSelect(true);
                    notifyItemChanged(selectedIndex);
                }
            }
        });
    }

    /**
     * 获得要显示的条目数量
     */
    @Override
    public int getItemCount() {
        // With an empty list there are no rows and so no clicks, so selectedIndex is never used to
        // read a bean.
        return beans.size();
    }
}
