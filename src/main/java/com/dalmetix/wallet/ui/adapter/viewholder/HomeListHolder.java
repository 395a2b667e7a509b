/*
 * Builds the rows of the home asset list. createHolder picks a layout and a holder subclass from
 * the adapter's view type, and each subclass binds its views through ButterKnife in its own
 * constructor. Asset rows show one asset's logo, amount, unit price and total value, and open a
 * detail or password screen on tap. The header shows the formatted total, announcement rows show
 * localized text and can be opened or closed, and the footer starts the add-assets screen. Every
 * holder keeps the hosting BaseActivity, which it uses to load images and start activities.
 */
package com.dalmetix.wallet.ui.adapter.viewholder;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.ui.activity.ACTActivity;
import com.dalmetix.wallet.ui.activity.AddAssetsActivity;
import com.dalmetix.wallet.ui.activity.password.PwdActivity;
import com.dalmetix.wallet.ui.activity.setting.WebViewActivity;
import com.dalmetix.wallet.ui.adapter.HomeAssetsAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.squareup.picasso.Picasso;

public class HomeListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Any type other than footer, header or announcement falls to the default branch and becomes
     * an asset row. Views are inflated with attachToRoot false because the RecyclerView attaches
     * item views itself.
     */
    public static HomeListHolder createHolder(BaseActivity activity, ViewGroup parent, int viewType){
        View view;
        HomeListHolder holder;
        switch (viewType){
            case HomeAssetsAdapter.TYPE_FOOTER:
                view = LayoutInflater.from(activity).inflate(R.layout.footer_home_recycle, parent, false);
                holder = new HomeFooterHolder(view,activity);

                break;
            case HomeAssetsAdapter.TYPE_HEADER:
                view = LayoutInflater.from(activity).inflate(R.layout.header_home_recycle, parent, false);
                holder = new HomeHeaderHolder(view,activity);

                break;
            case HomeAssetsAdapter.TYPE_ANNOUNCEMENT:
                view = LayoutInflater.from(activity).inflate(R.layout.item_home_announcement, parent, false);
                holder = new HomeAnnouncementHolder(view,activity);

                break;
            default:
                view = LayoutInflater.from(activity).inflate(R.layout.item_home_recycle, parent, false);
                holder = new HomeAssetHolder(view,activity);

                break;
        }
        return holder;
    }

    /**
     * The context shared by all subclasses for Picasso, intents and the locale lookup. It is set
     * once in the constructor.
     */
    protected BaseActivity activity;

    /**
     * The constructor is private, so holders can only be built as the nested subclasses, which
     * createHolder returns.
     */
    private HomeListHolder(View view,BaseActivity activity) {
        super(view);
        this.activity = activity;
    }

    /**
     * The base handler does nothing. The asset and footer rows replace it, and the announcement
     * row calls it before its own handling.
     */
    @Override
    public void onClick(View view) {

    }

    public static class HomeAssetHolder extends HomeListHolder {
        @BindView(R.id.img_assets)
        ImageView mImgAssets;
        @BindView(R.id.tv_assets_name)
        TextView mTvAssetsName;
        @BindView(R.id.tv_assets_price)
        TextView mTvAssetsPrice;
        @BindView(R.id.tv_assets_account)
        TextView mTvAssetsAccount;
        @BindView(R.id.tv_assets_rmb)
        TextView mTvAssetsRmb;

        /**
         * Holds the bean from the last bind. onClick reads its name and passes it on, so bind must
         * run before the row can be tapped.
         */
        private AssetsBean.DataBean assetData;

        private HomeAssetHolder(View view,BaseActivity activity) {
            super(view,activity);
            ButterKnife.bind(this,view);
            // The whole row is the click target and is routed to onClick below.
            view.setOnClickListener(this);
        }

        public void bind(AssetsBean.DataBean bean) {
            assetData = bean;
            // With a null bean nothing is written, so the views keep whatever they showed before.
            if(assetData != null){
                // Picasso loads the image URL into the logo and shows default_logo if loading
                // fails.
                Picasso.with(activity)
                        .load(assetData.getImage())
                        .error(R.mipmap.default_logo)
                        .into(mImgAssets);

                mTvAssetsName.setText(assetData.getName());
                mTvAssetsAccount.setText(NumberUtils.formatAmount(assetData.getAssetsNum()));
                // The price picks the format. Exactly 0 shows a placeholder, and above 1 uses
                // formatMoney. Anything else, including exactly 1 or a fraction such as 0.0042,
                // goes to formatSmallPrice. Each priced text starts with ≈ and ends with the
                // app-wide monetary unit.
                if(assetData.getAssetsPrice() == 0){
                    mTvAssetsPrice.setText("-- --");
                }else if(assetData.getAssetsPrice() > 1){
                    mTvAssetsPrice.setText("≈" + NumberUtils.formatMoney(assetData.getAssetsPrice()) + " "+ BaseApplication.monetaryUnit);
                }else {
                    mTvAssetsPrice.setText("≈" + NumberUtils.formatSmallPrice(assetData.getAssetsPrice()) + " "+ BaseApplication.monetaryUnit);
                }
                // The total value is price times amount through NumberUtils.multiply; for example,
                // price 2.5 and amount 4 give 10, which is then passed to formatMoney. With price
                // 0 this line still shows the product, not the placeholder.
                mTvAssetsRmb.setText(NumberUtils.formatMoney(NumberUtils.multiply(assetData.getAssetsPrice(), assetData.getAssetsNum())) + " "+ BaseApplication.monetaryUnit);
            }
        }

        @Override
        public void onClick(View view) {
            // Only an LTC asset with no stored ltcAddress preference goes to PwdActivity with the
            // new-asset page flag. Every other asset, including LTC once an address is saved,
            // opens ACTActivity. Both intents carry the bean under customListBean, so the bean
            // must be Parcelable or Serializable.
            if(assetData.getName().equals("LTC") && TextUtils.isEmpty((String) SpUtils.get("ltcAddress",""))){
                //LTC的地址还没有
                Intent intent = new Intent(activity, PwdActivity.class);
                intent.putExtra("customListBean", assetData);
                intent.putExtra("pwd_pagefrom_key", "pwd_pagefrom_newasset");
                activity.startActivity(intent);
            }else {
                Intent intent = new Intent(activity, ACTActivity.class);
                intent.putExtra("customListBean", assetData);
                activity.startActivity(intent);
            }

        }
    }

    public static class HomeHeaderHolder extends HomeListHolder {
        @BindView(R.id.tv_total_desc)
        TextView mTvTotalDesc;
        @BindView(R.id.total_account_num)
        public TextView mTotalAccountNum;
        @BindView(R.id.home_header_cover)
        public TextView mHomeHeaderCover;
        @BindView(R.id.img_close_announcement)
        ImageView mImgCloseAnnouncement;
        @BindView(R.id.tv_announcement)
        TextView mTvAnnouncement;
        @BindView(R.id.layout_announcement)
        RelativeLayout mLayoutAnnouncement;

        private double totalAmount;

        private HomeHeaderHolder(View view,BaseActivity activity) {
            super(view,activity);
            ButterKnife.bind(this,view);
            // The label is written once per holder, so it shows the value of
            // BaseApplication.monetaryUnit when the header was created.
            mTvTotalDesc.setText(view.getResources().getString(R.string.total_assets_yuan)+" ("+BaseApplication.monetaryUnit+")");
        }

        /**
         * The amount goes through formatMoney and then formatDisplay before it is shown; the raw
         * value is kept in totalAmount.
         */
        public void updateTotal(double amount){
            totalAmount = amount;
            mTotalAccountNum.setText(NumberUtils.formatDisplay(NumberUtils.formatMoney(amount)));
        }
    }

    public static class HomeAnnouncementHolder extends HomeListHolder {
        @BindView(R.id.tv_announcement)
        TextView mTvAnnouncement;
        @BindView(R.id.img_close_announcement)
        ImageButton mImgCloseAnnouncement;

        /**
         * bind fills these fields and onClick reads them. An empty url makes a tap on the row do
         * nothing.
         */
        private String url;
        private boolean openInApp;
        private AnnouncementCloseListener closeListener;
        private ActiveLatest announcement;
        private int announcementId;

        private HomeAnnouncementHolder(View view,BaseActivity activity) {
            super(view,activity);
            ButterKnife.bind(this,view);
            // The row and the close button share one onClick, which tells them apart by the view
            // argument.
            view.setOnClickListener(this);
            mImgCloseAnnouncement.setOnClickListener(this);
        }

        /**
         * url and openInApp are only set when the new data has a URL; without one the url is
         * cleared, so a reused holder does not keep the previous announcement's link.
         */
        public void bind(ActiveLatest latest,AnnouncementCloseListener listener){
            this.closeListener = listener;
            this.announcement = latest;
            // A null announcement, or one without data, leaves the previous id, url and text in
            // place. The listener and the announcement reference are still replaced.
            if(announcement != null && announcement.getData() != null){
                announcementId = announcement.getData().getId();
                url = null;
                if(!TextUtils.isEmpty(announcement.getData().getUrl())){
                    url = announcement.getData().getUrl();
                    if(announcement.getData().isOpenInApp()){
                        openInApp = true;
                    }else {
                        openInApp = false;
                    }
                }
                // Language index 1 picks the zh text and any other index picks the en text. Either
                // one falls back to the default content when empty; for example, index 1 with
                // empty zh content shows the default content.
                if(LocaleUtil.getLanguageIndex(activity) == 1){
                    if(TextUtils.isEmpty(announcement.getData().getZhContent())){
                        mTvAnnouncement.setText(announcement.getData().getDefaultContent());
                    }else {
                        mTvAnnouncement.setText(announcement.getData().getZhContent());
                    }
                }else {
                    if(TextUtils.isEmpty(announcement.getData().getEnContent())){
                        mTvAnnouncement.setText(announcement.getData().getDefaultContent());
                    }else {
                        mTvAnnouncement.setText(announcement.getData().getEnContent());
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            // The close button only reports the bound announcement to the listener, and removing
            // the row is up to that listener. With no listener set, the tap is ignored.
            if(view == mImgCloseAnnouncement){
                //关闭公告牌
                if(closeListener != null){
                    closeListener.onCloseAnnouncement(announcement);
                }
            }else if(view == itemView){
                // Tapping does nothing when the bound announcement has no URL.
                if(!TextUtils.isEmpty(url)){
                    //点击公告牌
                    if(openInApp){
                        // When openInApp is true the page opens in WebViewActivity, tagged with
                        // the web_key extra. When it is false, the URL goes to whichever app
                        // handles ACTION_VIEW.
                        Intent intent = new Intent( activity, WebViewActivity.class);
                        intent.putExtra("web_key", "web_active_value");
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                    }else {
                        // If no installed app can handle the URL, startActivity throws
                        // ActivityNotFoundException.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Called with the same ActiveLatest that was last bound, which may be null, so the owner of
     * the list can hide or drop the announcement.
     */
    public interface AnnouncementCloseListener{
        void onCloseAnnouncement(ActiveLatest active);
    }

    public static class HomeFooterHolder extends HomeListHolder {
        @BindView(R.id.layout_addAssets)
        LinearLayout mLayoutAddAssets;

        private HomeFooterHolder(View view,BaseActivity activity) {
            super(view,activity);
            ButterKnife.bind(this,view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Launched with startActivityForResult so the hosting activity hears back when the
            // add-assets screen finishes.
            Intent intent = new Intent(activity, AddAssetsActivity.class);
            // HomeActivity reloads on RESULT_OK from this screen; it does not check the code 1.
            activity.startActivityForResult(intent,1);
        }

        /**
         * This only makes the add-assets layout visible and nothing here hides it. Before show is
         * called, the visibility set in the footer layout applies.
         */
        public void show(){
            mLayoutAddAssets.setVisibility(View.VISIBLE);
        }
    }
}
