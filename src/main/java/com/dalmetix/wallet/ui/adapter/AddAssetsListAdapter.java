/*
 * Shows a list of assets as rows with a logo, a "name - project name" label and a check mark, and
 * lets the user toggle each row's checked flag and reorder rows by dragging. The checked flag
 * lives on each AssetsBean.DataBean in the list passed in: onBindViewHolder reads it, the click
 * handler flips it, and getCheckedAssets later collects the rows whose flag is set. Through the
 * ItemTouchListener interface it takes drag callbacks. onItemSelected enlarges the dragged row,
 * onItemMove swaps two entries in the shared list and resets the scale, and onItemClear restores
 * normal size.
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
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.widget.view.AddAssetsItemTouchCallBack;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddAssetsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AddAssetsItemTouchCallBack.ItemTouchListener {

    /**
     * Held by reference, not copied, so swaps and checked-flag changes made here are visible
     * through the list passed to the constructor and through getAssets.
     */
    private List<AssetsBean.DataBean> assets;
    /**
     * Application context, so the adapter holds no Activity; used to inflate rows and to load
     * logos with Picasso.
     */
    private Context context;
    /**
     * Index 0 is the checked icon and index 1 the unchecked icon; both the bind and the click code
     * pick from this array.
     */
    private int[] checkIcons = {R.mipmap.asset_checked, R.mipmap.asset_unchecked};

    public AddAssetsListAdapter(Context context, List<AssetsBean.DataBean> assets) {
        this.context = context.getApplicationContext();
        this.assets = assets;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_add_assets, viewGroup, false);
        return new  AddAssetsListAdapter.AssetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //加载资产logo
        Picasso.with(context).load(assets.get(position).getImage()).error(R.mipmap.default_logo).into(((AddAssetsListAdapter.AssetViewHolder) holder).logoView);
        //资产名称
        ((AddAssetsListAdapter.AssetViewHolder) holder).nameView.setText(assets.get(position).getName() + " - " + assets.get(position).getProjectName());
        //选中状态
        if (assets.get(position).isCheckedStatus()) {
            ((AddAssetsListAdapter.AssetViewHolder) holder).selectView.setImageResource(checkIcons[0]);
            ((AddAssetsListAdapter.AssetViewHolder) holder).rowLayout.setBackgroundResource(R.color.blue_0c667fff);
        } else {
            ((AddAssetsListAdapter.AssetViewHolder) holder).selectView.setImageResource(checkIcons[1]);
            ((AddAssetsListAdapter.AssetViewHolder) holder).rowLayout.setBackgroundResource(R.color.white);
        }

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position: a move since the bind has changed it.
                int position = holder.getAdapterPosition();
                LogUtils.d("checked----" + position + "----" + assets.get(position).isCheckedStatus());
                // Flips the model flag first, then sets the icon and background to match it, so
                // the row looks the same as onBindViewHolder would draw it from the new flag
                // without a notify call.
                if (assets.get(position).isCheckedStatus()) {
                    assets.get(position).setCheckedStatus(false);
                    ((AddAssetsListAdapter.AssetViewHolder) holder).selectView.setImageResource(checkIcons[1]);
                    ((AddAssetsListAdapter.AssetViewHolder) holder).rowLayout.setBackgroundResource(R.color.white);
                } else {
                    assets.get(position).setCheckedStatus(true);
                    ((AddAssetsListAdapter.AssetViewHolder) holder).selectView.setImageResource(checkIcons[0]);
                    ((AddAssetsListAdapter.AssetViewHolder) holder).rowLayout.setBackgroundResource(R.color.blue_0c667fff);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }


    /**
     * Looks up the four views of item_add_assets once per inflated row, so binding and clicks
     * reuse them instead of searching the layout again.
     */
    class AssetViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rowLayout;
        public ImageView logoView;
        public TextView nameView;
        public ImageView selectView;
        public AssetViewHolder(View view) {
            super(view);
            rowLayout = (RelativeLayout) view.findViewById(R.id.item_add_asset);
            logoView = (ImageView) view.findViewById(R.id.img_add_asset_logo);
            nameView = (TextView) view.findViewById(R.id.tv_add_assets_name);
            selectView = (ImageView) view.findViewById(R.id.img_add_assets_select);
        }
    }

    public List<AssetsBean.DataBean> getAssets() {
        return assets;
    }

    /**
     * 获取选中的资产列表
     */
    public List<AssetsBean.DataBean> getCheckedAssets() {
        // Builds a new list in the current display order, which drags may have changed; it is
        // empty when nothing is checked, and its items are the same objects held in assets.
        List<AssetsBean.DataBean> result = new ArrayList<>();
        for (int i = 0; i < assets.size(); i++) {
            if (assets.get(i).isCheckedStatus()) {
                result.add(assets.get(i));
            }
        }
        return result;
    }


    @Override
    public void onItemSwiped(int p) {
    }

    @Override
    public void onItemMove(RecyclerView.ViewHolder sp, RecyclerView.ViewHolder tp) {
        // Swaps the two entries in the backing list and reports a move so the RecyclerView
        // animates it, e.g. dragging row 2 onto row 3 swaps entries 2 and 3; onItemClear then
        // drops the enlarged scale set by onItemSelected.
        if (assets != null) {
            Collections.swap(assets, sp.getAdapterPosition(), tp.getAdapterPosition());
            notifyItemMoved(sp.getAdapterPosition(), tp.getAdapterPosition());
            onItemClear(sp);
        }
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder p) {
        // Scales the picked-up row by 5% on both axes as drag feedback; onItemClear sets both back
        // to 1.
        p.itemView.setScaleX(1.05f);
        p.itemView.setScaleY(1.05f);

    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder p) {
        p.itemView.setScaleX(1.0f);
        p.itemView.setScaleY(1.0f);
    }
}
