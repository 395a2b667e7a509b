/*
 * Lists transactions from TransactionsBean for one asset, using the same optional header and
 * footer layout as TransactionRecordAdapter. Position 0 and the last position are reserved only
 * while those views are set, and record positions are shifted back by one for a header. Unlike
 * that adapter, a row's direction comes from comparing its recipient with the wallet's own
 * address, which is read from SpUtils under a key chosen by the asset's chain. For the chains
 * named by coinNames[2] and coinNames[3], amounts are scaled by 1e-8 before formatting, and the
 * pending marker follows rules that depend on the chain.
 */
package com.dalmetix.wallet.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.TimeUtils;

import java.util.List;

public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed with TransactionRecordAdapter's listener interface, so one listener implementation can
     * serve both adapters.
     */
    private TransactionRecordAdapter.OnRecordItemClickListener onItemClickListener;
    private Context context;
    private View headerView;
    private View footerView;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 2;
    private List<TransactionsBean.DataBean.TxsBean> txList;
    /**
     * Supplies the chain name and asset name that decide the address key, the amount scaling and
     * the pending-marker rules for every row.
     */
    private AssetsBean.DataBean assetsData;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_IDLE = 3;
    public static final int STATE_FAILED = 4;
    /**
     * Paging state for the footer, one of the STATE_ constants, starting idle so the footer shows
     * empty text.
     */
    int loadState = STATE_IDLE;

    public TransactionsAdapter(Context context, List<TransactionsBean.DataBean.TxsBean> txList, AssetsBean.DataBean assetsData) {
        this.context = context;
        this.txList = txList;
        this.assetsData = assetsData;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Header and footer holders wrap the views handed to the setters; every other type
        // inflates a new item_recycler row.
        if (headerView != null && viewType == TYPE_HEADER) {
            holder = new TransactionViewHolder(headerView);
            return holder;
        }
        if (footerView != null && viewType == TYPE_FOOTER) {
            holder = new TransactionViewHolder(footerView);
            return holder;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler, parent, false);
        holder = new TransactionViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LogUtils.d("position------" + position);
        if (getItemViewType(position) == TYPE_ITEM) {
            // Subtract one for the header when one is set.
            int position_ = headerView == null ? position : position - 1;
            String address;
            // The own address comes from stored preferences: the key btcAddress for the chains at
            // coinNames[2] and coinNames[3], and ethAddress for any other chain. A missing key
            // yields an empty string, which matches no non-empty recipient.
            if (ResourceIds.coinNames[2].equals(assetsData.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsData.getBlockChain())) {
                address = (String)SpUtils.get("btcAddress", "");
            } else {
                address = (String)SpUtils.get("ethAddress", "");
            }
            String toAddress = txList.get(position_).getTo();
            // A row counts as incoming only when its recipient is non-empty and equals the own
            // address ignoring letter case. Anything else, including a missing recipient, is drawn
            // as outgoing.
            if (!TextUtils.isEmpty(toAddress) && toAddress.equalsIgnoreCase(address)) {
                ((TransactionViewHolder) holder).addressText.setText(NumberUtils.shortAddress(txList.get(position_).getFrom()));
                ((TransactionViewHolder) holder).typeIcon.setImageResource(R.mipmap.ic_collection);
                // For these two chains the raw value is multiplied by 1e-8 before formatting, so
                // 150000000 becomes 1.5. Other chains format the value as it is given.
                if (ResourceIds.coinNames[2].equals(assetsData.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsData.getBlockChain())) {
                    ((TransactionViewHolder) holder).moneyText.setText("+" + NumberUtils.formatAmount(
                            NumberUtils.multiply(txList.get(position_).getValue(), 1e-8)));
                } else {
                    ((TransactionViewHolder) holder).moneyText.setText("+" + NumberUtils.formatAmount(txList.get(position_).getValue()));
                }
                ((TransactionViewHolder) holder).stateText.setVisibility(View.GONE);
            } else {
                // A missing recipient is shown as four dashes instead of a shortened address.
                if (!TextUtils.isEmpty(toAddress)) {
                    ((TransactionViewHolder) holder).addressText.setText(NumberUtils.shortAddress(txList.get(position_).getTo()));
                } else {
                    ((TransactionViewHolder) holder).addressText.setText("----");
                }
                ((TransactionViewHolder) holder).typeIcon.setImageResource(R.mipmap.ic_transfer);
                // Outgoing amounts get their minus sign from this prefix, scaled the same way as
                // the incoming branch.
                if (ResourceIds.coinNames[2].equals(assetsData.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsData.getBlockChain())) {
                    ((TransactionViewHolder) holder).moneyText.setText("-" + NumberUtils.formatAmount(
                            NumberUtils.multiply(txList.get(position_).getValue(), 1e-8)));
                } else {
                    ((TransactionViewHolder) holder).moneyText.setText("-" + NumberUtils.formatAmount(txList.get(position_).getValue()));
                }
                // The pending marker is hidden for successful transactions. For unsuccessful ones
                // it is shown on the coinNames[2] and coinNames[3] chains, hidden for the asset
                // named ETC, and otherwise shown only when isPending is true.
                if (!txList.get(position_).isSuccess()) {
                    if (ResourceIds.coinNames[2].equals(assetsData.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsData.getBlockChain())) {
                        ((TransactionViewHolder) holder).stateText.setVisibility(View.VISIBLE);
                    } else {
                        if ("ETC".equals(assetsData.getName())) {
                            ((TransactionViewHolder) holder).stateText.setVisibility(View.GONE);
                        } else {
                            if (txList.get(position_).isPending()) {
                                ((TransactionViewHolder) holder).stateText.setVisibility(View.VISIBLE);
                            } else {
                                ((TransactionViewHolder) holder).stateText.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    ((TransactionViewHolder) holder).stateText.setVisibility(View.GONE);
                }
            }
            ((TransactionViewHolder) holder).timeText.setText(formatTime(TimeUtils.toDateString(txList.get(position_).getTimestamp())));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The index is taken at click time from the current layout position, minus
                        // one when a header is set, so it keeps pointing into txList after rows
                        // move.
                        int layoutPosition = holder.getLayoutPosition() - (headerView == null ? 0 : 1);
                        onItemClickListener.onItemClick(holder.itemView, layoutPosition);
                    }
                }
            });
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            LogUtils.d("position---" + position);
            // A state value outside the four constants leaves the footer text and progress bar as
            // they were last drawn.
            switch (loadState) {
                case STATE_LOADING:
                    ((TransactionViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    ((TransactionViewHolder) holder).stateText.setText(R.string.loading);
                    break;
                case STATE_NO_MORE:
                    // With an empty txList, the finished state shows the no_deal text rather than
                    // no_more.
                    if (txList.size() == 0) {
                        ((TransactionViewHolder) holder).progressBar.setVisibility(View.GONE);
                        ((TransactionViewHolder) holder).stateText.setText(R.string.no_deal);
                    } else {
                        ((TransactionViewHolder) holder).progressBar.setVisibility(View.GONE);
                        ((TransactionViewHolder) holder).stateText.setText(R.string.no_more);
                    }
                    break;
                case STATE_IDLE:
                    ((TransactionViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((TransactionViewHolder) holder).stateText.setText("");
                    break;

                case STATE_FAILED:
                    ((TransactionViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((TransactionViewHolder) holder).stateText.setText(R.string.load_fail);
                    break;
            }
        } else if (getItemViewType(position) == TYPE_HEADER) {
            // The header view is shown as it was handed in, with nothing to bind.
            return;
        }
    }

    /**
     * As in the other adapter, header and footer are typed only when their view is set.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // For example, with both views set and 2 transactions, the count is 4: position 0 is the
        // header, position 3 the footer, and positions 1 and 2 map to txList 0 and 1.
        if (headerView != null && position == 0) {
            type = TYPE_HEADER;
        } else if (footerView != null && position == getItemCount() - 1) {
            type = TYPE_FOOTER;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // The count is the size of txList plus one for each of header and footer that is set.
        int count = 0;
        if (headerView == null && footerView == null) {
            count = txList.size();
        } else if (headerView == null && footerView != null) {
            count = txList.size() + 1;
        } else if (headerView != null && footerView == null) {
            count = txList.size() + 1;
        } else {
            count = txList.size() + 2;
        }
        return count;
    }

    /**
     * 设置上拉加载状态
     * <p>
     * 1=正在加载
     * 2=加载完毕
     * 3=隐藏
     * 4=加载失败
     *
     * @param loadState 1, 2, 3, 4
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        // Rebinds every row, not only the footer, each time the load state changes.
        notifyDataSetChanged();
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView addressText;
        private ImageView typeIcon;
        private TextView timeText;
        private TextView moneyText;
        private TextView stateText;
        private ProgressBar progressBar;

        public TransactionViewHolder(View view) {
            super(view);
            // The holder's role is chosen by comparing the view's identity with the current
            // headerView and footerView. A header holder resolves no child views, a footer holder
            // binds the progress bar and footer label, and record rows bind their five views.
            if (view == headerView) {

            } else if (view == footerView) {
                progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                stateText = (TextView) view.findViewById(R.id.foot_view_item_tv);
            } else {
                addressText = (TextView) view.findViewById(R.id.tv_address);
                typeIcon = (ImageView) view.findViewById(R.id.img_Transaction_type);
                timeText = (TextView) view.findViewById(R.id.tv_time);
                moneyText = (TextView) view.findViewById(R.id.tv_money);
                stateText = (TextView) view.findViewById(R.id.tv_state);
            }
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Announces the header as a new row at position 0, shifting all transactions down by one
        // position.
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // The footer is stored before the count is read, so getItemCount() - 1 is the new footer's
        // position.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Clicks read the field when they happen, so a listener set later, or set to null, applies to
     * rows that are already bound.
     */
    public void setOnItemClickListener(TransactionRecordAdapter.OnRecordItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnTransactionItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Turns a TimeUtils date string into a label. A day offset of 0 gives the today text plus the
     * time part, 1 gives the yesterday text plus the time part, and any other offset gives
     * month-day plus time.
     */
    private String formatTime(String dateString) {
        int dateOffset = TimeUtils.dayOffset(dateString);
        String dateFormat;
        if (dateOffset == 0) {
            //今天
            dateFormat = context.getString(R.string.today) + " " + TimeUtils.getTimePart(dateString);
        } else if (dateOffset == 1) {
            //昨天
            dateFormat = context.getString(R.string.yesterday) + " " + TimeUtils.getTimePart(dateString);
        } else {
            //其他
            dateFormat = TimeUtils.getMonthPart(dateString) + "-" + TimeUtils.getDayPart(dateString) + " " + TimeUtils.getTimePart(dateString);
        }
        return dateFormat;
    }

}
