/*
 * Shows the details of one wallet transaction, which arrives in the launching intent together with
 * the asset it belongs to. initData picks one of two record types by the asset's chain. Chains
 * matching the first two ResourceIds.coinNames entries read a TradeListBean record with a signed
 * amount, a fee and a block number. Every other chain reads a TransactionsBean record and hides
 * the fee and block rows. Both paths fill the same views and decide whether the entry was received
 * or sent, and onClick copies shown values or opens a per-chain URL for the transaction.
 */
package com.dalmetix.wallet.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.TradeListBean;
import com.dalmetix.wallet.bean.TransactionsBean;
import com.dalmetix.wallet.blockchain.tx.TransactionUtils;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.TimeUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.base.BaseActivity;

/**
 * 交易明细
 */

public class AccountDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView accountTypeView;
    private TextView timeView;
    private TextView feeView;
    private ImageView typeIcon;
    private TextView amountView;
    private TextView receiveAddrView;
    private TextView tranAddrView;
    private TextView lockView;
    private TextView orderNumView;
    /**
     * Set only for the coinNames[0] and [1] chains; onClick reads its transaction id when building
     * those chains' links.
     */
    private TradeListBean.DataBean.DataListBean tradeData;
    /**
     * Set for every other chain; onClick reads its hash when building those chains' links.
     */
    private TransactionsBean.DataBean.TxsBean txsData;
    private AssetsBean.DataBean assetsBean;
    private TextView statusView;
    private String coinName;
    private LinearLayout feeLayout;
    private LinearLayout blockHighLayout;
    private TextView feeLineTop;
    private TextView highLineTop;

    @Override
    public int layoutId() {
        return R.layout.activity_account_detail;
    }

    @Override
    public void initView() {
        ImageButton backView = (ImageButton) findViewById(R.id.title_ib_left);
        backView.setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.tv_user_title);
        titleView.setText(R.string.transaction_details);
        accountTypeView = (TextView) findViewById(R.id.tv_account_type);
        typeIcon = (ImageView) findViewById(R.id.img_Transaction_type);
        amountView = (TextView) findViewById(R.id.tv_account_num);
        receiveAddrView = (TextView) findViewById(R.id.tv_account_receiveAddr);
        tranAddrView = (TextView) findViewById(R.id.tv_detail_tranAddr);
        lockView = (TextView) findViewById(R.id.tv_detail_lock);
        orderNumView = (TextView) findViewById(R.id.tv_detail_orderNum);
        timeView = (TextView) findViewById(R.id.tv_detail_time);
        TextView moreDetailsView = (TextView) findViewById(R.id.tv_more_detail);
        feeView = (TextView) findViewById(R.id.tv_account_fee);
        feeLayout = (LinearLayout) findViewById(R.id.layout_account_fee);
        blockHighLayout = (LinearLayout) findViewById(R.id.layout_block_high);
        feeLineTop = (TextView) findViewById(R.id.tv_line_fee_top);
        highLineTop = (TextView) findViewById(R.id.tv_line_high_top);
        statusView = (TextView) findViewById(R.id.tv_account_status);
        moreDetailsView.setOnClickListener(this);
        receiveAddrView.setOnClickListener(this);
        tranAddrView.setOnClickListener(this);
        orderNumView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The asset's chain decides which bean type the "tradeData" extra is cast to, so an extra
        // of the other type fails the cast.
        assetsBean = (AssetsBean.DataBean) getIntent().getSerializableExtra("customListBean");
        coinName = assetsBean.getName();
        // Starts as received; each branch below clears it when the record shows an outgoing
        // transfer.
        boolean isReceived = true;
        if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
            String blockChain = assetsBean.getBlockChain();
            tradeData = (TradeListBean.DataBean.DataListBean) getIntent().getSerializableExtra("tradeData");
            // The amount is signed here: zero or negative counts as sent, and the absolute value
            // is displayed, so -2.5 shows as "2.5" with the coin name and the sent label.
            if (tradeData.getAmount() <= 0) {
                isReceived = false;
            }
            amountView.setText(NumberUtils.formatAmount(Math.abs(Double.valueOf(tradeData.getAmount()))) + " " + coinName);
            // Only the first recipient and the first sender are shown, so neither list may be
            // empty.
            String receiveAddrText = tradeData.getTos().get(0).getAddress();
            //格式化
            if (ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
                // For the coinNames[1] chain the address is normalized, falling back to the raw
                // first recipient when normalization yields an empty string.
                receiveAddrText = TransactionUtils.normalizeAddress(receiveAddrText);
                if (TextUtils.isEmpty(receiveAddrText))
                    receiveAddrText = tradeData.getTos().get(0).getAddress();
            }
            receiveAddrView.setText(receiveAddrText);
            tranAddrView.setText(tradeData.getFroms().get(0).getAddress());
            int block = tradeData.getBlock_no();
            // Block numbers of zero or below show as "-".
            if (block > 0) {
                lockView.setText(block + "");
            } else {
                lockView.setText("-");
            }
            orderNumView.setText(tradeData.getTx_id());
            timeView.setText(TimeUtils.toDateString(tradeData.getTime()));
            // The fee is suffixed with the chain name rather than coinName.
            feeView.setText(NumberUtils.formatAmount(tradeData.getFee()) + " " + blockChain);
            // Confirmed records keep the layout's default status look; only unconfirmed ones get
            // the gray badge and the in-confirmation text.
            if (!tradeData.is_confirmed()) {
                statusView.setBackgroundResource(R.drawable.bg_circle_gray);
                statusView.setTextColor(getResources().getColor(R.color.font_888));
                statusView.setText(R.string.in_confirmation);
            }
        } else {
            txsData = (TransactionsBean.DataBean.TxsBean) getIntent().getSerializableExtra("tradeData");
            if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {
                // These two chains report the value scaled by 1.0E-8, so 150000000 becomes 1.5.
                // The entry counts as received when the recipient matches the address stored under
                // "btcAddress", ignoring case.
                amountView.setText(NumberUtils.formatAmount(NumberUtils.multiply(txsData.getValue(), 1.0E-8)) + " " + coinName);
                if (!txsData.getTo().equalsIgnoreCase((String) SpUtils.get("btcAddress", ""))) {
                    isReceived = false;
                }
            } else if (ResourceIds.coinNames[4].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[5].equals(assetsBean.getBlockChain())) {
                // These two chains report the value already in coin units, and the direction is
                // checked against the stored "ethAddress" instead. A chain outside these four sets
                // no amount and stays marked as received.
                amountView.setText(NumberUtils.formatAmount(Double.valueOf(txsData.getValue())) + " " + coinName);
                if (!txsData.getTo().equalsIgnoreCase((String) SpUtils.get("ethAddress", "")))
                    isReceived = false;
            }
            receiveAddrView.setText(txsData.getTo());
            tranAddrView.setText(txsData.getFrom());
            orderNumView.setText(txsData.getHash());
            timeView.setText(TimeUtils.toDateString(txsData.getTimestamp()));
            // This record type carries no fee or block number, so those rows and their separator
            // lines are hidden.
            blockHighLayout.setVisibility(View.GONE);
            feeLayout.setVisibility(View.GONE);
            feeLineTop.setVisibility(View.GONE);
            highLineTop.setVisibility(View.GONE);
            // Unsuccessful records are grayed. The coinNames[2] and [3] chains show in
            // confirmation. The others show packaging failure when the coin name is "ETC" or the
            // record is no longer pending, and in confirmation otherwise.
            if (!txsData.isSuccess()) {
                statusView.setBackgroundResource(R.drawable.bg_circle_gray);
                statusView.setTextColor(getResources().getColor(R.color.font_888));
                if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain()) || ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {
                    statusView.setText(R.string.in_confirmation);
                } else {
                    if ("ETC".equals(coinName) || !txsData.isPending()) {
                        statusView.setText(R.string.package_failure);
                    } else {
                        statusView.setText(R.string.in_confirmation);
                    }
                }
            }
        }
        // The direction chosen above sets both the icon and the received or sent label.
        if (isReceived) {
            typeIcon.setImageResource(R.mipmap.ic_collection);
            accountTypeView.setText(R.string.detail_received);
        } else {
            typeIcon.setImageResource(R.mipmap.ic_transfer);
            accountTypeView.setText(R.string.detail_sent);
        }
    }

    @Override
    public void onClick(View v) {
        // The three copyable fields copy whatever text initData put in them, including the
        // normalized address where one was shown.
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.tv_account_receiveAddr:
                copyToClipboard(receiveAddrView.getText().toString());
                break;
            case R.id.tv_detail_tranAddr:
                copyToClipboard(tranAddrView.getText().toString());
                break;
            case R.id.tv_detail_orderNum:
                copyToClipboard(orderNumView.getText().toString());
                break;
            case R.id.tv_more_detail:
                // Links for the coinNames[0] and [1] chains use tradeData's transaction id, and
                // the other four use txsData's hash, matching the bean initData filled. A chain
                // matching none leaves the URL empty.
                String broswerUrl = "";
                if (ResourceIds.coinNames[0].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "https://browser.achain.com/#/tradeInfo/" + tradeData.getTx_id();
                } else if (ResourceIds.coinNames[2].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "https://blockchain.info/tx/" + txsData.getHash();
                } else if (ResourceIds.coinNames[4].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "http://gastracker.io/tx/" + txsData.getHash();
                } else if (ResourceIds.coinNames[3].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "https://bccblock.info/tx/" + txsData.getHash();
                } else if (ResourceIds.coinNames[5].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "https://etherchain.org/tx/" + txsData.getHash();
                } else if (ResourceIds.coinNames[1].equals(assetsBean.getBlockChain())) {
                    broswerUrl = "https://chain.so/tx/LTC/" + tradeData.getTx_id();
                }
                // The link goes to whichever app handles ACTION_VIEW for the parsed URI.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(broswerUrl);
                intent.setData(content_url);
                startActivity(intent);
                break;
        }
    }

    /**
     * Puts the text on the system clipboard as a plain-text clip, replacing the current primary
     * clip, then shows a confirmation toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", text);
        cm.setPrimaryClip(mClipData);
        ToastUtils.show(this, getString(R.string.address_has_copy));
    }
}
