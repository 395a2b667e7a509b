/*
 * Lists red packets, either received (listMode 0) or sent (listMode 1), with an optional header
 * view at position 0 and an optional footer view at the end that shows paging state. getItemCount,
 * getItemViewType and onBindViewHolder all derive positions from whether headerView and footerView
 * are set, so an item's list index is its adapter position minus one when a header exists.
 * setLoadState drives the footer and redraws the whole list. setListMode does not notify, so a
 * mode change only affects rows bound after it. Row clicks reach OnItemClickListener with the list
 * index rather than the adapter position.
 */
package com.dalmetix.wallet.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.redpacket.SendRedListsBean;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.TimeUtils;

import java.util.List;

public class RedPacketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked again in onCreateViewHolder.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 1;
    public static final int TYPE_HEADER = 2;

    public static final int STATE_LOADING = 1;//正在加载
    public static final int STATE_NO_MORE = 2;//没有更多数据
    public static final int STATE_IDLE= 3;//空闲状态
    public static final int STATE_FAIL = 4;//加载失败

    //加载的状态,Type_foot的状态
    int loadState =STATE_IDLE;

    /**
     * Application context, used to inflate rows and to look up strings and colors.
     */
    private Context context;
    private List<SendRedListsBean.DataBean.ContentBean> packets;
    private OnItemClickListener itemClickListener;
    /**
     * Header and footer are single views supplied from outside, each wrapped in a
     * PacketViewHolder; null means that row does not exist.
     */
    private View headerView;
    private View footerView;
    private int listMode = 0;    //0：收到的列表   1：发出的列表

    public RedPacketListAdapter(Context context, List<SendRedListsBean.DataBean.ContentBean> packets) {
        this.context = context.getApplicationContext();
        this.packets = packets;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RedPacketListAdapter.PacketViewHolder viewHolder;
        // Header and footer types count only while their views are set; anything else falls back
        // to inflating a normal packet row.
        if (headerView != null && i == TYPE_HEADER) {
            viewHolder = new RedPacketListAdapter.PacketViewHolder(headerView);
        } else if (footerView != null && i == TYPE_FOOTER) {
            viewHolder = new RedPacketListAdapter.PacketViewHolder(footerView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_redpacket_list, viewGroup, false);
            viewHolder = new RedPacketListAdapter.PacketViewHolder(view);
        }
        return viewHolder;
    }

    public void setListMode(int mode) {
        listMode = mode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (getItemViewType(i) == TYPE_ITEM) {
            // Subtracts 1 for the header when one is set.
            int index = headerView == null ? i : i - 1;
            //红包名字
            String name;
            //红包日期
            String date;
            //红包数量
            String coinType;
            String amount;
            //红包状态
            String stateText;
            String status;
            // Received list: shows the sender's nickname, or the phone number when the nickname is
            // null or empty, and the amount with the coin type appended.
            if (listMode == 0) {
                String nickName = packets.get(index).getFromNickname();
                if (TextUtils.isEmpty(nickName)) {
                    nickName = packets.get(index).getPhone();
                }
                name = nickName;
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).nameView.setText(name);
                date = TimeUtils.formatDate(packets.get(index).getCreateTime());
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).dateView.setText(date);
                coinType = packets.get(index).getCoinType();
                amount = NumberUtils.formatAmount(packets.get(index).getAmount()) + coinType;
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).amountView.setText(amount);
                status = packets.get(index).getStatus();
                // Receiver-side statuses: WAITING is shown as claimable in brown, RECEIVED and
                // EXPIRED in gray, and any other status gets an empty label.
                if(status.equals("WAITING")) {
                    stateText = context.getResources().getString(R.string.claim);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.main_brown));
                }
                else if(status.equals("RECEIVED")) {
                    stateText = context.getResources().getString(R.string.claimed);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.font_888));
                }
                else if(status.equals("EXPIRED")) {
                    stateText = context.getResources().getString(R.string.expired);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.font_888));
                }
                else {
                    stateText = "";
                }
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setText(stateText);
            }
            else {
                // Sent list: the title names the packet kind, with RANDOM shown as random amount
                // and every other type as fixed amount, and the amount comes from getRealAmount
                // rather than getAmount.
                name = packets.get(index).getRedPacketType().equals("RANDOM") ?
                        context.getResources().getString(R.string.random_amount) :
                        context.getResources().getString(R.string.fixed_amount);
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).nameView.setText(name);
                date = TimeUtils.formatDate(packets.get(index).getCreateTime());
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).dateView.setText(date);
                coinType = packets.get(index).getCoinType();
                amount = NumberUtils.formatAmount(packets.get(index).getRealAmount()) + coinType;
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).amountView.setText(amount);
                status = packets.get(index).getStatus();
                // Sender-side statuses: PREPARING and PREPARED are brown, OVER or COMPLETED read
                // as none left and EXPIRED or RETURNED as overdue, both in gray; any other status
                // gives an empty label, though the count is still appended.
                if(status.equals("PREPARING")) {
                    stateText = context.getResources().getString(R.string.preparing);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.main_brown));
                }
                else if(status.equals("PREPARED")) {
                    stateText = context.getResources().getString(R.string.ongoing);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.main_brown));
                }
                else if(status.equals("OVER") || status.equals("COMPLETED")) {
                    stateText = context.getResources().getString(R.string.none_avaiable);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.font_888));
                }
                else if(status.equals("EXPIRED") || status.equals("RETURNED")) {
                    stateText = context.getResources().getString(R.string.overdue);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setTextColor(context.getResources().getColor(R.color.font_888));
                }
                else {
                    stateText = "";
                }
                // Shown as claimed/total, e.g. 10 total with 4 left gives "6/10".
                int remainingCount = packets.get(index).getRemainingCount();
                int totalCount = packets.get(index).getTotalCount();
                ((RedPacketListAdapter.PacketViewHolder) viewHolder).stateView.setText(stateText + " " + (totalCount - remainingCount) + "/" + totalCount);
            }

            //点击事件
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Reads the holder's current position when clicked and takes the header off,
                        // so it matches the index used at bind time.
                        int position = viewHolder.getLayoutPosition() - (headerView == null ? 0 : 1);
                        itemClickListener.onItemClick(viewHolder.itemView,position);
                    }
                }
            });
        }
        else if (getItemViewType(i) == TYPE_FOOTER) {
            // The footer text follows loadState; NO_MORE with an empty list shows no text, so an
            // empty page has no end-of-list line.
            switch (loadState) {
                case STATE_LOADING:
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).progressBar.setVisibility(View.VISIBLE);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).footerText.setText(R.string.loading);
                    break;
                //没有更多数据
                case STATE_NO_MORE:
                    if (packets.size() == 0) {
                        ((RedPacketListAdapter.PacketViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                        ((RedPacketListAdapter.PacketViewHolder) viewHolder).footerText.setText("");
                    }
                    else {
                        ((RedPacketListAdapter.PacketViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                        ((RedPacketListAdapter.PacketViewHolder) viewHolder).footerText.setText(R.string.no_more);
                    }

                    break;
                case STATE_IDLE:
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).footerText.setText("");
                    break;
                case STATE_FAIL:
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                    ((RedPacketListAdapter.PacketViewHolder) viewHolder).footerText.setText(R.string.load_fail);
                    break;
            }

        }
        else if(getItemViewType(i) == TYPE_HEADER) {
        }


    }

    /**
     * 设置了头部时第一项为头部，设置了底部时最后一项为底部，其余为普通项
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = TYPE_ITEM;
        // With both header and footer set and no packets there are two rows: 0 is the header and 1
        // the footer, because the header test runs first.
        if (headerView != null && position == 0) {
            itemViewType = TYPE_HEADER;
        } else if (footerView != null && position == getItemCount() - 1) {
            itemViewType = TYPE_FOOTER;
        }
        return itemViewType;
    }


    @Override
    public int getItemCount() {
        // Adds one row for each of the header and footer that is set, e.g. 5 packets with both
        // give 7 rows, with items at positions 1 to 5.
        if (headerView == null && footerView == null) {
            return packets.size();
        } else if (headerView == null && footerView != null) {
            return packets.size()+1;
        } else if (headerView != null && footerView == null) {
            return packets.size()+1;
        } else {
            return packets.size()+2;
        }
    }


    public void setLoadState(int state) {
        // notifyDataSetChanged rebinds every row, including the footer, whose text depends on
        // loadState.
        loadState = state;
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Reports one inserted row at 0, matching the extra row getItemCount now counts for the
        // header.
        notifyItemInserted(0);
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // getItemCount already includes the new footer, so the last index is the inserted
        // position.
        notifyItemInserted(getItemCount()-1);
    }

    class PacketViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView dateView;
        private TextView amountView;
        private TextView stateView;
        private ProgressBar progressBar;
        private TextView footerText;

        public PacketViewHolder(View view) {
            super(view);
            // Picks which child views to look up by comparing the view with the current header and
            // footer views: header holders keep every field null, footer holders fill only the
            // progress bar and text, and item holders fill only the four text views.
            if (view == headerView) {

            } else if (view == footerView) {
                progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                footerText  = (TextView) view.findViewById(R.id.foot_view_item_tv);
            } else {
                nameView = (TextView) view.findViewById(R.id.item_redpacket_name);
                dateView = (TextView) view.findViewById(R.id.item_redpacket_date);
                amountView = (TextView) view.findViewById(R.id.item_redpacket_num);
                stateView = (TextView) view.findViewById(R.id.item_redpacket_state);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
