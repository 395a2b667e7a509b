/*
 * Shows a paged redeem-code history: one row per record with code, amount, coin type and a
 * relative time, plus an optional footer view at the end that reports load state. With no header,
 * adapter position i is records index i, and the footer, when set, sits at position
 * records.size(). setLoadState changes the footer text and redraws all rows. A footer appears only
 * after setFooterView is called; without one, every position is an item.
 */
package com.dalmetix.wallet.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.RedeemHistoryBean;
import com.dalmetix.wallet.util.TimeUtils;

import java.util.List;

public class RedeemHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;

    public static final int STATE_LOADING = 1;//正在加载
    public static final int STATE_NO_MORE = 2;//没有更多数据
    public static final int STATE_IDLE= 3;//空闲状态
    public static final int STATE_FAIL = 4;//加载失败

    //加载的状态,Type_foot的状态
    int loadState =STATE_IDLE;

    private Context context;
    /**
     * Held by reference, so each bind reads the list passed to the constructor as it stands at
     * that moment.
     */
    private List<RedeemHistoryBean.DataBean.DataListBean> records;
    private TransactionRecordAdapter.OnRecordItemClickListener transactionListener;
    private View footerView;
    public RedeemHistoryAdapter(Context context, List<RedeemHistoryBean.DataBean.DataListBean> records) {
        // Used to inflate rows and to resolve the today and yesterday strings in formatTime.
        this.context = context;
        this.records = records;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecordViewHolder viewHolder;
        // A footer holder is built only when a footer view is set, and it wraps that same view as
        // its itemView.
        if (footerView != null && i == TYPE_FOOTER) {
            viewHolder = new RecordViewHolder(footerView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_redeem_history, viewGroup, false);
            viewHolder = new RecordViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (getItemViewType(i) == TYPE_ITEM) {
            // No offset needed: without a header, the adapter position equals the record index.
            RedeemHistoryBean.DataBean.DataListBean redeem = records.get(i);
            //兑换码
            String code = redeem.getCode();
            //金额
            String amount = String.valueOf(redeem.getAmount());
            //币种
            String coinType = redeem.getCoinType();
            //时间
            String time = formatTime(TimeUtils.toDateString(redeem.getCreateTime()));
            //填充数据
            ((RecordViewHolder)viewHolder).codeView.setText(code);
            ((RecordViewHolder)viewHolder).amountView.setText(amount);
            ((RecordViewHolder)viewHolder).coinTypeView.setText(coinType);
            ((RecordViewHolder)viewHolder).timeView.setText(time);
            ((RecordViewHolder)viewHolder).typeIcon.setImageResource(R.mipmap.ic_dhjl);
        }
        else if (getItemViewType(i) == TYPE_FOOTER) {
            switch (loadState) {
                case STATE_LOADING:
                    ((RecordViewHolder) viewHolder).progressBar.setVisibility(View.VISIBLE);
                    ((RecordViewHolder) viewHolder).footerText.setText(R.string.loading);
                    break;
                //没有更多数据
                case STATE_NO_MORE:
                    // An empty list with no more pages shows the no-history message instead of the
                    // end-of-list message.
                    if (records.size() == 0) {
                        ((RecordViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                        ((RecordViewHolder) viewHolder).footerText.setText(R.string.no_redeem_history);
                    }
                    else {
                        ((RecordViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                        ((RecordViewHolder) viewHolder).footerText.setText(R.string.no_more);
                    }

                    break;
                case STATE_IDLE:
                    ((RecordViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                    ((RecordViewHolder) viewHolder).footerText.setText("");
                    break;
                case STATE_FAIL:
                    ((RecordViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                    ((RecordViewHolder) viewHolder).footerText.setText(R.string.load_fail);
                    break;
            }

        }
    }

    /**
     * Builds the label from TimeUtils.dayOffset: 0 gives today plus the time part, 1 gives
     * yesterday plus the time part, and any other offset, negative ones included, gives month-day
     * plus the time part.
     */
    private String formatTime(String time) {
        String result = "";
        int dayInterval = TimeUtils.dayOffset(time);
        if(dayInterval == 0) {
            result = context.getString(R.string.today) + " " + TimeUtils.getTimePart(time);
        }
        else if(dayInterval == 1) {
            result = context.getString(R.string.yesterday) + " " +TimeUtils.getTimePart(time);
        }
        else {
            result = TimeUtils.getMonthPart(time) + "-" + TimeUtils.getDayPart(time) + " " +
            TimeUtils.getTimePart(time);
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is the footer only when a footer view is set.
        return footerView != null && position == (getItemCount() - 1) ? TYPE_FOOTER : TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        // Adds one row only when a footer is set, e.g. 10 records with a footer give 11 rows, with
        // the footer at position 10.
        return footerView == null ? records.size() : records.size()+ 1;
    }

    public void setLoadState(int state) {
        // Rebinds every row so the footer picks up the new state.
        loadState = state;
        notifyDataSetChanged();
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // getItemCount already counts the new footer, so the last index is where it was inserted.
        notifyItemInserted(getItemCount()-1);
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView codeView;
        private ImageView typeIcon;
        private TextView timeView;
        private TextView amountView;
        private TextView coinTypeView;
        private ProgressBar progressBar;
        private TextView footerText;

        public RecordViewHolder(View view) {
            super(view);
            // Looks up the footer widgets when the view is the footer view and the record widgets
            // otherwise, so each holder has only one set of fields filled.
            if (view == footerView) {
                progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                footerText  = (TextView) view.findViewById(R.id.foot_view_item_tv);
            } else {
                codeView = (TextView) view.findViewById(R.id.tv_address);
                typeIcon = (ImageView) view.findViewById(R.id.img_Transaction_type);
                timeView = (TextView) view.findViewById(R.id.tv_time);
                amountView = (TextView) view.findViewById(R.id.tv_money);
                coinTypeView = (TextView) view.findViewById(R.id.tx_cointype);
            }
        }
    }

}
