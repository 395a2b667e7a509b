/*
 * Feeds the home screen list in a fixed order: one header showing the summed value of all assets,
 * an optional announcement row, one row per asset, and a closing footer row. headerCount,
 * announcementCount and assetPosition do the position math, and getItemViewType uses the same
 * counts. For example, 3 assets with an announcement give 6 rows: header at 0, announcement at 1,
 * assets at 2 to 4, footer at 5. setAssets and updateAsset call recalculateTotal before notifying,
 * so the header reads a current total when it is bound.
 */
package com.dalmetix.wallet.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.ui.adapter.viewholder.HomeListHolder;
import com.dalmetix.wallet.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeAssetsAdapter extends RecyclerView.Adapter {
    /**
     * View type codes passed to HomeListHolder.createHolder; getItemViewType returns them to pick
     * both the holder and the bind branch, so they must stay distinct.
     */
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ASSET = 0;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_ANNOUNCEMENT = 3;

    private BaseActivity activity;
    private List<AssetsBean.DataBean> assets;
    /**
     * Only handed on to the announcement holder at bind time.
     */
    private HomeListHolder.AnnouncementCloseListener listener;
    /**
     * Sum of amount times price over all assets, rebuilt from scratch by recalculateTotal.
     */
    private double totalValue;
    /**
     * Null means no announcement row; any non-null value adds exactly one row right after the
     * header.
     */
    private ActiveLatest activeLatest;

    public HomeAssetsAdapter(BaseActivity act, HomeListHolder.AnnouncementCloseListener listener) {
        activity = act;
        this.listener = listener;
        assets = new ArrayList<>();
    }
    //设置资产
    public void setAssets(List<AssetsBean.DataBean> assets, boolean append) {
        // With append false the old rows are dropped first, so a null list then empties the
        // adapter; with append true a null list leaves it unchanged. The whole list is redrawn
        // because the row count and the total may both change.
        if(!append) {
            this.assets.clear();
        }
        if(assets != null) {
            this.assets.addAll(assets);
        }

        recalculateTotal();
        notifyDataSetChanged();
    }

    public void updateAsset(AssetsBean.DataBean asset, int position) {
        if(asset != null) {
            // A position at or past the end is ignored rather than inserted, yet the total is
            // still recomputed and the header at adapter position 0 refreshed. assetPosition
            // shifts the index, so with an announcement showing, list index 0 updates adapter row
            // 2.
            if (assets.size() > position) {
                assets.set(position, asset);
                notifyItemChanged(assetPosition(position));
            }

            recalculateTotal();
            notifyItemChanged(0);
        }
    }

    //设置公告
    public void setActiveLatest(ActiveLatest latest) {
        // The count is read before and after the swap to choose an insert, remove or change event
        // for the single row after the header (adapter position 1); replacing null with null sends
        // nothing.
        int oldCount = announcementCount();
        activeLatest = latest;
        int newCount = announcementCount();

        //从无到有公告
        if(oldCount <= 0 && newCount > 0) {
            notifyItemInserted(headerCount());
        }
        //公告被移除
        else if(oldCount > 0 && newCount <= 0) {
            notifyItemRemoved(headerCount());
        }
        //公告更新，公告数不变
        else if(oldCount > 0 && newCount > 0) {
            notifyItemChanged(headerCount());
        }
    }

    public double getTotalValue() {
        return totalValue;
    }


    private void recalculateTotal() {
        // Starts from zero, so an empty list gives a total of 0; the multiply and add steps go
        // through NumberUtils rather than plain double operators.
        totalValue = 0d;

        for(int i = 0; i < assets.size(); i++) {
            double value = NumberUtils.multiply(assets.get(i).getAssetsNum(), assets.get(i).getAssetsPrice());
            totalValue = NumberUtils.add(totalValue, value);
        }
    }


    private int assetPosition(int position) {
        return headerCount() + position + announcementCount();
    }

    private int headerCount() {
        return 1;
    }

    private int announcementCount() {
        return activeLatest == null ? 0 : 1;
    }

    private int assetCount() {
        return assets.size();
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HomeListHolder createHolder(ViewGroup parent, int viewType) {
        return HomeListHolder.createHolder(activity, parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HomeListHolder) holder, position);
    }

    public void bindHolder(HomeListHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ASSET) {
            // Reverses assetPosition, e.g. with an announcement, adapter position 3 maps to list
            // index 3 - 1 - 1 = 1.
            int index = position - headerCount() - announcementCount();
            AssetsBean.DataBean asset = assets.get(index);

            if (holder instanceof HomeListHolder.HomeAssetHolder) {
                ((HomeListHolder.HomeAssetHolder)holder).bind(asset);
            }
        }
        else if (getItemViewType(position) == TYPE_FOOTER) {
            // The footer is at position 1 only when there is no announcement and no asset (two
            // rows in all), and in that case show is not called.
            if(position == 1) {

            } else {
                if (holder instanceof HomeListHolder.HomeFooterHolder) {
                    ((HomeListHolder.HomeFooterHolder)holder).show();
                }
            }
        }
        else if(getItemViewType(position) == TYPE_HEADER) {
            if (holder instanceof HomeListHolder.HomeHeaderHolder) {
                ((HomeListHolder.HomeHeaderHolder)holder).updateTotal(getTotalValue());
            }
        }
        else if(getItemViewType(position) == TYPE_ANNOUNCEMENT) {
            if (holder instanceof HomeListHolder.HomeAnnouncementHolder) {
                ((HomeListHolder.HomeAnnouncementHolder)holder).bind(activeLatest, listener);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The header and announcement tests come first, so they win over the footer test; the
        // footer is the last row because getItemCount adds one for it.
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        else if(position < headerCount() + announcementCount()) {
            return TYPE_ANNOUNCEMENT;
        }
        else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        else {
            return TYPE_ASSET;
        }
    }

    @Override
    public int getItemCount() {
        // The trailing 1 is the footer row, so even with no assets and no announcement there are
        // two rows.
        return headerCount() + announcementCount() + assetCount() + 1;
    }

}
