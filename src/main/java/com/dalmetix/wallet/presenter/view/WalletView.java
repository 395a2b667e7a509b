/*
 * Callbacks WalletPresenter uses to report asset lists, prices, per-asset balance updates, version
 * checks and announcements; as a HasCompositeDisposable it also supplies the composite holding
 * request subscriptions.
 */
package com.dalmetix.wallet.presenter.view;

import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.CheckVersionBean;

import java.util.List;

public interface WalletView extends HasCompositeDisposable {

    void onSetAssetsList(List<AssetsBean.DataBean> datas);

    void onCheckAppVersion(boolean success, CheckVersionBean baseEntity, Throwable e, boolean isNetError);

    /**
     * position is the asset's index in the presenter's asset list.
     */
    void updateAssetData(AssetsBean.DataBean assetsBean, int position);

    void onGetPrice(boolean success, Throwable e);

    /**
     * position carries the type that was passed to getAnnouncement.
     */
    void onGetAnnouncement(boolean success, int position, ActiveLatest baseEntity, Throwable e, boolean isNetError);
}
