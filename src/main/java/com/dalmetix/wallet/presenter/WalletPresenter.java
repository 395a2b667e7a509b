/*
 * Loads the wallet's cached asset list, migrates it by stored app version code, then requests fiat
 * prices, and the price success handler then starts one balance request per asset, reporting each
 * step to a WalletView. Every request runs through RequestHelper.applySchedulers and a
 * BaseObserver subclass whose subscription is added to the view's CompositeDisposable. The assets
 * field is the shared state: loadAssets replaces it, the price callback writes prices into it, and
 * balance callbacks write amounts by list index, each time saving the whole list under the
 * "assetsList" preference key. Version checks and announcements are independent requests that only
 * forward their outcome to the view.
 */
package com.dalmetix.wallet.presenter;

import android.text.TextUtils;

import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBalanceBean;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.BaseEntity;
import com.dalmetix.wallet.bean.CheckVersionBean;
import com.dalmetix.wallet.bean.ObjectDataBean;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.common.AppHolder;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.presenter.view.WalletView;
import com.dalmetix.wallet.util.AppInfo;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.NumberUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletPresenter extends BasePresenter {

    /**
     * Receives every result callback and supplies the CompositeDisposable that each request in
     * this class registers its subscription in; it is set once at construction.
     */
    private WalletView view;

    public WalletPresenter(WalletView view) {
        this.view = view;
    }

    /**
     * 检测App 版本
     */
    public void checkAppVersion() {
        // Each outcome maps to one onCheckAppVersion call: success passes the bean with true, a
        // failure entity passes it with false, and an error passes the throwable and whether it
        // was a network error.
        ApiClient.getApiService2().getLatestVersion().compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        handleResult((CheckVersionBean) baseEntity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        handleFallback((CheckVersionBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // Adding the subscription to the view's composite means that disposing or
                        // clearing that composite also cancels this request.
                        view.getCompositeDisposable().add(d);
                    }

                    /**
                     * 成功回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleResult(CheckVersionBean baseEntity) throws Exception {
                        view.onCheckAppVersion(true, baseEntity, null, false);
                    }

                    /**
                     * 异常回调
                     * @param throwable 异常
                     * @param isNetWorkError 是否是网络异常
                     * @throws Exception e
                     */
                    @Override
                    public void handleError(Throwable throwable, boolean isNetWorkError) throws Exception {
                        view.onCheckAppVersion(false, null, throwable, isNetWorkError);
                    }

                    /**
                     * fallback 时在此处回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleFallback(CheckVersionBean baseEntity) throws Exception {
                        view.onCheckAppVersion(false, baseEntity, null, false);
                    }

                });
    }


    /**
     * 获取公告
     */
    public void getAnnouncement(final int type) {
        // The type argument is sent with the request and handed back unchanged as the view's
        // position argument in all three outcomes.
        ApiClient.getApiService2().getActiveLatest(type).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        handleResult((ActiveLatest) baseEntity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        handleFallback((ActiveLatest) baseEntity);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        view.getCompositeDisposable().add(d);
                    }

                    /**
                     * 成功回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleResult(ActiveLatest baseEntity) throws Exception {
                        view.onGetAnnouncement(true, type, baseEntity, null, false);
                    }

                    /**
                     * 异常回调
                     * @param throwable 异常
                     * @param isNetWorkError 是否是网络异常
                     * @throws Exception e
                     */
                    @Override
                    public void handleError(Throwable throwable, boolean isNetWorkError) throws Exception {
                        view.onGetAnnouncement(false, type, null, throwable, isNetWorkError);
                    }

                    /**
                     * fallback 时在此处回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleFallback(ActiveLatest baseEntity) throws Exception {
                        view.onGetAnnouncement(false, type, baseEntity, null, false);
                    }


                });
    }


    /**
     * Replaced by loadAssets, then updated in place by the price and balance callbacks, which
     * address entries by index; it starts empty, so getPrice and fetchBalances see zero assets
     * before the first load.
     */
    private List<AssetsBean.DataBean> assets = new ArrayList<>();

    /**
     * 加载资产列表
     */
    public void loadAssets() {
        // Starts empty so that a missing or unparsable cache still yields a list for
        // resolveAssets.
        List<AssetsBean.DataBean> assetslist = new ArrayList<>();

        String assetsJsonStr = (String) SpUtils.get("assetsList", "");
        if (!TextUtils.isEmpty(assetsJsonStr)) {
            AssetsBean assetsBean = JsonUtil.fromJson(assetsJsonStr, AssetsBean.class);
            if (assetsBean != null) {
                // Defaults to 0 when no version was ever stored, so such a cache goes through both
                // migrations below.
                int appVersionCode = (int) SpUtils.get("appVersionCode", 0);
                // 12 兼容BCC 更名BCH
                if (appVersionCode < 12 && assetsBean.getAssetslist() != null) {
                    // Only the first entry named BCC is renamed; e.g. with stored code 11 a list
                    // [BTC, BCC] becomes [BTC, BCH], while stored code 12 or higher leaves it
                    // unchanged.
                    for (int i = 0; i < assetsBean.getAssetslist().size(); i++) {
                        if (assetsBean.getAssetslist().get(i).getName().equals("BCC")) {
                            assetsBean.getAssetslist().get(i).setName("BCH");
                            break;
                        }
                    }
                }

                // 版本号低于 22 时重新匹配资产列表并保存
                if (appVersionCode < 22 && assetsBean.getAssetslist() != null) {
                    // Stored codes below 22 rematch the list through TokenConfigManager and write
                    // it back at once, so the rewritten list is what the next load reads; e.g.
                    // code 15 skips the rename but still runs this step.
                    assetsBean.setAssetslist(TokenConfigManager.
                            getInstance().matchAssetsByName(assetsBean.getAssetslist()));
                    SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
                }
                // Records the running app's version code in the background, so once it is saved
                // later loads compare against it instead of the old code.
                syncAppVersionCode(appVersionCode);
                // getAssetslist gives an empty list when the stored JSON holds none.
                assetslist.addAll(assetsBean.getAssetslist());
            }
        }

        // Whatever the cache held, the list handed to the view comes from resolveAssets, which
        // receives the possibly empty migrated list.
        assets = TokenConfigManager.getInstance().resolveAssets(assetslist);

        view.onSetAssetsList(assets);
        // Prices are requested right after the list is shown, using the app-wide monetary unit.
        getPrice(BaseApplication.monetaryUnit);

    }


    /**
     * 获取数字货币的法币价格
     */
    public void getPrice(String monetaryUnit) {
        // A new round of price and balance requests starts here, so the counter of finished
        // balance requests starts again; with no assets there is nothing to wait for.
        completedRequests = 0;
        if (completedRequests >= assets.size()) {
            view.onGetPrice(false, null);
        }

        // On success the prices are applied, the list is saved and shown, and only then are
        // balances requested; a JSONException is only printed, so no balances are fetched in that
        // case.
        ApiClient.getApiService2().getPrices(monetaryUnit).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        handleResult((ObjectDataBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        view.getCompositeDisposable().add(d);
                    }

                    protected void handleResult(ObjectDataBean objectDataBean) throws Exception {
                        // The response data is turned back into JSON text so org.json can look up
                        // each asset's price by its name.
                        String price = JsonUtil.toJson(objectDataBean.getData());
                        //请求成功
                        try {
                            JSONObject object = new JSONObject(price);
                            for (int i = 0; i < assets.size(); i++) {
                                // optDouble yields NaN for a missing or non-numeric name; those
                                // and zero prices are skipped so the earlier price stays, e.g.
                                // {"BTC":0} leaves BTC's stored price unchanged.
                                double assetsPrice = object.optDouble(assets.get(i).getName());
                                if (Double.isNaN(assetsPrice) || assetsPrice == 0) {
                                    continue;
                                }
                                assets.get(i).setAssetsPrice(assetsPrice);
                            }
                            AssetsBean assetsBean = new AssetsBean();
                            assetsBean.setAssetslist(assets);
                            // The whole list with its new prices replaces the cached copy, so the
                            // next loadAssets starts from it.
                            SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
                            view.onSetAssetsList(assets);
                            view.onGetPrice(true, null);
                            fetchBalances();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void resetState() {
                        super.resetState();
                        // Whenever the base observer resets its state, the view is also told the
                        // price round ended, with success true and no error.
                        view.onGetPrice(true, null);
                    }
                });
    }


    /**
     * Counts finished balance requests of the current round, including failures, fallbacks and
     * skipped empty addresses.
     */
    private int completedRequests = 0;

    /**
     * Walks the list once and starts one balance request per asset, choosing the source by
     * matching the asset's blockchain against ResourceIds.coinNames: entry 0 uses the stored
     * walletAddress, entry 1 the ltcAddress, and any other chain goes to the token endpoint. The
     * loop index is passed along so each callback updates the matching entry.
     */
    public void fetchBalances() {
        for (int i = 0; i < assets.size(); i++) {
            if (ResourceIds.coinNames[0].equals(assets.get(i).getBlockChain())) {
                String addr = (String) SpUtils.get("walletAddress", "");
                fetchAddressBalance(addr, assets.get(i), i);
            } else if (ResourceIds.coinNames[1].equals(assets.get(i).getBlockChain())) {
                String addr = (String) SpUtils.get("ltcAddress", "");
                // With no stored LTC address no request is sent, but the asset still counts as
                // finished for this round.
                if (!TextUtils.isEmpty(addr)) {
                    fetchAddressBalance(addr, assets.get(i), i);
                } else {
                    completedRequests++;
                }
            } else {
                fetchTokenBalance(assets.get(i), i);
            }
        }
    }

    /**
     * finalI is the asset's position in assets when the request starts; the callback uses it both
     * to update that entry and as the view position.
     */
    private void fetchAddressBalance(String addr, final AssetsBean.DataBean dataBean, final int finalI) {
        ApiClient.getApiService2().getAssetsBalance(addr, dataBean.getName()).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        handleResult((AssetsBalanceBean) baseEntity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        handleFallback((AssetsBalanceBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        view.getCompositeDisposable().add(d);
                    }

                    /**
                     * 成功回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleResult(AssetsBalanceBean baseEntity) throws Exception {
                        // Counted before the balance is read, so the request is finished for the
                        // round even when the balance is empty.
                        completedRequests++;
                        //请求成功
                        if (!TextUtils.isEmpty(baseEntity.getData().getBalance())) {
                            // The balance arrives as text and is stored as a double, e.g. "0.25"
                            // becomes 0.25; the full list is then re-saved and only this one row
                            // is refreshed in the view.
                            assets.get(finalI).setAssetsNum(Double.valueOf(baseEntity.getData().getBalance()));
                            AssetsBean assetsBean = new AssetsBean();
                            assetsBean.setAssetslist(assets);
                            SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
                            view.updateAssetData(assets.get(finalI), finalI);

                        }
                    }

                    /**
                     * 异常回调
                     * @param throwable 异常
                     * @param isNetWorkError 是否是网络异常
                     * @throws Exception e
                     */
                    @Override
                    public void handleError(Throwable throwable, boolean isNetWorkError) throws Exception {
                        // Errors change nothing on the asset; they only count toward the finished
                        // requests.
                        completedRequests++;
                    }

                    /**
                     * fallback 时在此处回调
                     * @param baseEntity Bean
                     * @throws Exception e
                     */
                    protected void handleFallback(AssetsBalanceBean baseEntity) throws Exception {
                        // The base failure handling runs first, then the request is counted.
                        super.handleFailure(baseEntity);
                        completedRequests++;
                    }

                });
    }

    /**
     * Builds a JSON body with the asset name as tokentype plus the address for its chain and posts
     * it to the other API service; chains other than coinNames entries 2 to 5 send only tokentype.
     */
    private void fetchTokenBalance(final AssetsBean.DataBean dataBean, final int finalI) {
        Map<String, String> map = new HashMap<>();
        map.put("tokentype", dataBean.getName());
        if (ResourceIds.coinNames[2].equals(dataBean.getBlockChain()) ||
                ResourceIds.coinNames[3].equals(dataBean.getBlockChain())) {
            // Chains 2 and 3 share the stored btcAddress.
            map.put("address", (String) SpUtils.get("btcAddress", ""));
        } else if (ResourceIds.coinNames[4].equals(dataBean.getBlockChain()) ||
                ResourceIds.coinNames[5].equals(dataBean.getBlockChain())) {
            map.put("address", (String) SpUtils.get("ethAddress", ""));
            // On chain 5 every token except ETH itself also sends its contract id; chain 4 sends
            // only the ETH address.
            if (ResourceIds.coinNames[5].equals(dataBean.getBlockChain()) && !"ETH".equals(dataBean.getName())) {
                map.put("contractaddress", dataBean.getContractId());
            }

        }

        ApiClient.getApiService().getBalance(RequestHelper.createJsonBody(map)).compose(RequestHelper.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void handleSuccess(BaseEntity baseEntity) throws Exception {
                        handleResult((AssetsBalanceBean) baseEntity);
                    }

                    @Override
                    protected void handleFailure(BaseEntity baseEntity) throws Exception {
                        handleFallback((AssetsBalanceBean) baseEntity);
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        view.getCompositeDisposable().add(d);
                    }

                    protected void handleResult(AssetsBalanceBean baseEntity) throws Exception {
                        completedRequests ++;
                        //请求成功
                        if (!TextUtils.isEmpty(baseEntity.getData().getBalance())) {
                            double balance = Double.valueOf(baseEntity.getData().getBalance());
                            if (ResourceIds.coinNames[2].equals(assets.get(finalI).getBlockChain()) ||
                                    ResourceIds.coinNames[3].equals(assets.get(finalI).getBlockChain())) {
                                // Chains 2 and 3 report balances in units of 1e-8, e.g. 150000000
                                // becomes 1.5.
                                balance = NumberUtils.multiply(balance, 1 * 1e-8);
                                assets.get(finalI).setAssetsNum(balance);
                            } else if (ResourceIds.coinNames[5].equals(assets.get(finalI).getBlockChain())
                                    && !"ETH".equals(assets.get(finalI).getName())) {
                                // Non-ETH tokens on chain 5 are divided by ten to the power of the
                                // decimal count that findToken returns for this chain and contract
                                // id, e.g. decimal 6 turns 2500000 into 2.5.
                                balance = NumberUtils.divide(balance, Math.pow(10, TokenConfigManager.
                                        getInstance().findToken(assets.get(finalI).getBlockChain(), assets.get(finalI).getContractId()).getDecimal()), 10);
                                //计算精度
                                LogUtils.d("ethBalance==" + balance);
                                assets.get(finalI).setAssetsNum(balance);
                            } else
                                assets.get(finalI).setAssetsNum(balance);

                            AssetsBean assetsBean = new AssetsBean();
                            assetsBean.setAssetslist(assets);
                            SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
                            view.updateAssetData(assets.get(finalI), finalI);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // This overrides onError itself, not handleError, so any base handling
                        // of errors is skipped for token requests.
                        completedRequests++;
                    }

                    protected void handleFallback(AssetsBalanceBean baseEntity) throws Exception {
                        super.handleFailure(baseEntity);
                        completedRequests++;
                    }
                });
    }

    /**
     * Runs only when the stored code differs from the running app's; the write uses commit on a
     * work thread, and a failed commit calls this method again with the same old code, which
     * submits a fresh task until a commit succeeds.
     */
    private void syncAppVersionCode(final int appVersionCode) {
        if (appVersionCode != AppInfo.getVersionCode()) {
            AppHolder.getThreadPoolManager().getWorkExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    // 保存失败时重试
                    if (!SpUtils.commit("appVersionCode", AppInfo.getVersionCode())) {
                        syncAppVersionCode(appVersionCode);
                    }
                }
            });
        }
    }

}
