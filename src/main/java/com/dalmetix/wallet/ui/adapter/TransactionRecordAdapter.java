/*
 * Lists a wallet's transaction records from TradeListBean data, with an optional header view above
 * them and an optional footer view below that reports paging state. getItemCount and
 * getItemViewType reserve position 0 for the header and the last position for the footer, each
 * only while that view is set. onBindViewHolder shifts positions back by one for the header before
 * reading dataList. Each record row is drawn as incoming or outgoing from the sign of its amount,
 * and the footer text follows loadState, which setLoadState changes before rebinding every row.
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
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.TimeUtils;

import java.util.List;

public class TransactionRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives clicks on record rows only; the header and footer rows get no click listener here.
     */
    private OnRecordItemClickListener listener;
    private Context context;
    private View headerView;
    private View footerView;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 2;
    private List<TradeListBean.DataBean.DataListBean> dataList;
    private AssetsBean.DataBean assetsData;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_MORE = 2;
    public static final int STATE_IDLE = 3;
    public static final int STATE_FAILED = 4;
    /**
     * Paging state drawn into the footer, one of the STATE_ constants. It starts idle, so the
     * footer first shows empty text and no progress bar.
     */
    int loadState = STATE_IDLE;

    public TransactionRecordAdapter(Context context, List<TradeListBean.DataBean.DataListBean> data, AssetsBean.DataBean assetsData) {
        this.context = context;
        this.dataList = data;
        this.assetsData = assetsData;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The header and footer holders wrap the single views handed to the setters rather than
        // inflating new ones; every other view type gets a freshly inflated item_recycler row.
        if (headerView != null && viewType == TYPE_HEADER) {
            holder = new RecordViewHolder(headerView);
            return holder;
        }
        if (footerView != null && viewType == TYPE_FOOTER) {
            holder = new RecordViewHolder(footerView);
            return holder;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler, parent, false);
        holder = new RecordViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LogUtils.d("position------" + position);
        if (getItemViewType(position) == TYPE_ITEM) {
            // Subtract one for the header when one is set.
            int position_ = headerView == null ? position : position - 1;

            List<TradeListBean.DataBean.DataListBean.FromsBean> froms = dataList.get(position_).getFroms();
            List<TradeListBean.DataBean.DataListBean.TosBean> tos = dataList.get(position_).getTos();
            // A zero or positive amount counts as incoming: the row shows the first sender's
            // address, the collection icon and a leading plus. Negative amounts go to the outgoing
            // branch, which adds no sign of its own.
            if (dataList.get(position_).getAmount() >= 0) {
                ((RecordViewHolder) holder).addressText.setText(NumberUtils.shortAddress(froms.get(0).getAddress()));
                ((RecordViewHolder) holder).typeIcon.setImageResource(R.mipmap.ic_collection);
                ((RecordViewHolder) holder).moneyText.setText("+" + NumberUtils.formatAmount(dataList.get(position_).getAmount()));
                ((RecordViewHolder) holder).stateText.setVisibility(View.GONE);
            } else {
                // Outgoing rows show only the first recipient, however many the record lists.
                String address = tos.get(0).getAddress();

                // For the chain named by coinNames[1], the recipient is shown through
                // TransactionUtils.normalizeAddress. The raw address is kept when that call
                // returns an empty or null result.
                if (ResourceIds.coinNames[1].equals(assetsData.getBlockChain())) {//该链显示转换过的地址
                    String normalizedAddress = TransactionUtils.normalizeAddress(address);
                    if (!TextUtils.isEmpty(normalizedAddress)) {
                        address = normalizedAddress;
                    }
                }

                ((RecordViewHolder) holder).addressText.setText(NumberUtils.shortAddress(address));
                ((RecordViewHolder) holder).typeIcon.setImageResource(R.mipmap.ic_transfer);
                ((RecordViewHolder) holder).moneyText.setText(NumberUtils.formatAmount(dataList.get(position_).getAmount()));
                // The pending marker shows on outgoing rows that are not confirmed yet.
                if (!dataList.get(position_).is_confirmed()) {
                    ((RecordViewHolder) holder).stateText.setVisibility(View.VISIBLE);
                } else {
                    ((RecordViewHolder) holder).stateText.setVisibility(View.GONE);
                }
            }
            ((RecordViewHolder) holder).timeText.setText(formatTime(TimeUtils.toDateString(dataList.get(position_).getTime())));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The index is worked out at click time from the holder's current layout
                        // position, minus one when a header is set, so it points into dataList
                        // even if rows moved after binding. For example, with a header, the row at
                        // layout position 2 reports index 1.
                        int layoutPosition = holder.getLayoutPosition() - (headerView == null ? 0 : 1);
                        listener.onItemClick(holder.itemView, layoutPosition);
                    }
                }
            });
        } else if (getItemViewType(position) == TYPE_FOOTER) {
            LogUtils.d("position---" + position);
            // A state value outside the four constants matches no case and leaves the footer as it
            // was last drawn.
            switch (loadState) {
                case STATE_LOADING:
                    ((RecordViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                    ((RecordViewHolder) holder).stateText.setText(R.string.loading);
                    break;
                case STATE_NO_MORE:
                    // When there are no records, the finished state reads as the no_deal text
                    // instead of no_more.
                    if (dataList.size() == 0) {
                        ((RecordViewHolder) holder).progressBar.setVisibility(View.GONE);
                        ((RecordViewHolder) holder).stateText.setText(R.string.no_deal);
                    } else {
                        ((RecordViewHolder) holder).progressBar.setVisibility(View.GONE);
                        ((RecordViewHolder) holder).stateText.setText(R.string.no_more);
                    }
                    break;
                case STATE_IDLE:
                    ((RecordViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((RecordViewHolder) holder).stateText.setText("");
                    break;

                case STATE_FAILED:
                    ((RecordViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((RecordViewHolder) holder).stateText.setText(R.string.load_fail);
                    break;
            }
        } else if (getItemViewType(position) == TYPE_HEADER) {
            // The header is shown exactly as it was handed in and needs no binding.
            return;
        }
    }

    /**
     * The first row is the header and the last the footer, each only when that view is set.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ITEM;
        // The header is checked first. For example, with both views set and 3 records,
        // getItemCount is 5: position 0 is the header, position 4 the footer, and positions 1 to 3
        // map to records 0 to 2.
        if (headerView != null && position == 0) {
            type = TYPE_HEADER;
        } else if (footerView != null && position == getItemCount() - 1) {
            type = TYPE_FOOTER;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // The count is the number of records plus one for each of header and footer that is
        // currently set.
        int count = 0;
        if (headerView == null && footerView == null) {
            count = dataList.size();
        } else if (headerView == null && footerView != null) {
            count = dataList.size() + 1;
        } else if (headerView != null && footerView == null) {
            count = dataList.size() + 1;
        } else {
            count = dataList.size() + 2;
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
        // notifyDataSetChanged rebinds every row, not only the footer, so each change of load
        // state redraws all records as well.
        notifyDataSetChanged();
    }

    /**
     * One holder class serves all three row kinds. The constructor tells them apart by comparing
     * the view's identity with headerView and footerView, so those fields must already hold the
     * views when onCreateViewHolder runs. In the footer, stateText is the footer label; in a
     * record row it is the pending marker.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView addressText;
        private ImageView typeIcon;
        private TextView timeText;
        private TextView moneyText;
        private TextView stateText;
        private ProgressBar progressBar;

        public RecordViewHolder(View view) {
            super(view);
            // A header holder looks up no child views, so all of its fields stay null.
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
        // The header is announced as a new row at position 0, which shifts every record down by
        // one position.
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // Computed after the field is set, so getItemCount() - 1 already counts the new footer.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Clicks read this field when they happen, so replacing the listener, or setting it to null,
     * takes effect without rebinding.
     */
    public void setOnItemClickListener(OnRecordItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked row's view and the record's index in dataList, with the header already
     * subtracted.
     */
    public interface OnRecordItemClickListener {
        public void onItemClick(View v, int position);
    }

    /**
     * Builds the time label from a TimeUtils date string. A day offset of 0 gives the today text
     * plus the time part, 1 gives the yesterday text plus the time part, and any other offset
     * gives month-day plus time.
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
