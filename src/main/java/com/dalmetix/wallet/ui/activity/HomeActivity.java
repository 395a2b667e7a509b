/*
 * Home screen of the wallet, showing the asset list, the total value, an optional announcement and
 * an update prompt. A WalletPresenter does the loading and reports back through the WalletView
 * callbacks, which feed a HomeAssetsAdapter. Each change to the list recomputes the total shown at
 * the top. initData starts the version check and the announcement fetch, and the asset load
 * follows once TokenConfigManager has loaded its config; pull-to-refresh reloads prices. While
 * scrolling, the header cover and the top bar trade visibility by how far the header has moved
 * away.
 */
package com.dalmetix.wallet.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.ActiveLatest;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.CheckVersionBean;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.common.ActivityRouter;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.presenter.WalletPresenter;
import com.dalmetix.wallet.presenter.view.WalletView;
import com.dalmetix.wallet.util.AppInfo;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.util.LogUtils;
import com.dalmetix.wallet.util.NumberUtils;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.service.UpdateService;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.adapter.HomeAssetsAdapter;
import com.dalmetix.wallet.ui.adapter.viewholder.HomeListHolder;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.dialog.PaddingTipsTitleDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class HomeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, WalletView, HomeListHolder.AnnouncementCloseListener, PaddingTipsTitleDialog.DialogButtonListener {


    @BindView(R.id.home_layout)
    LinearLayout mHomeLayout;
    @BindView(R.id.assets_top_account)
    TextView mAssetsTopAccount;
    @BindView(R.id.assets_top_account_deac)
    TextView mAssetsTopAccountDeac;
    @BindView(R.id.btn_setting)
    ImageButton mBtnSetting;
    @BindView(R.id.assets_top_layout)
    RelativeLayout mAssetsTopLayout;
    @BindView(R.id.layout_sw_refresh)
    SwipeRefreshLayout mLayoutSwRefresh;
    @BindView(R.id.view_recycle_assets)
    RecyclerView mViewRecycleAssets;
    /**
     * The total at the top is read from this adapter, so it must exist before updateTotalAssets
     * runs.
     */
    private HomeAssetsAdapter assetsAdapter;
    private WalletPresenter presenter;
    private PaddingTipsTitleDialog updateDialog;
    /**
     * Filled by the version check and passed to UpdateService when the user accepts the update.
     */
    private String apkMd5;
    private String apkUrl;
    private long apkSize;
    /**
     * Id of the announcement fetched last; it is saved as dismissed when the user closes it.
     */
    private int announcementId;

    /**
     * Emits each time the list's layout animation finishes.
     */
    private PublishSubject<Object> layoutAnimationSubject = PublishSubject.create();

    @Override
    public int layoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void initView() {
        ButterKnife.bind(this);
        mLayoutSwRefresh.setOnRefreshListener(this);
        presenter = new WalletPresenter(this);
        mAssetsTopAccountDeac.setText(getString(R.string.total_assets_yuan) + " (" + BaseApplication.monetaryUnit + ")");
        initRecyclerView();
    }

    private void initRecyclerView() {
        assetsAdapter = new HomeAssetsAdapter(this, this);
        mViewRecycleAssets.setAdapter(assetsAdapter);
        // Turning off change animations lets item updates redraw without the default change
        // cross-fade.
        if (mViewRecycleAssets.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) mViewRecycleAssets.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        mViewRecycleAssets.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutAnimationSubject.onNext(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mViewRecycleAssets.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Height of the top bar, refreshed on each scroll-state change; it stays 0 until the
            // first one.
            private int viewHeight;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                viewHeight = mAssetsTopLayout.getHeight();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Acts only while the header holder at position 0 is still bound.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                if (holder instanceof HomeListHolder.HomeHeaderHolder) {
                    HomeListHolder.HomeHeaderHolder homeHeaderHolder = (HomeListHolder.HomeHeaderHolder) holder;
                    // max is how far the header can scroll before only a strip as high as the top
                    // bar remains. For a 600-pixel header and a 150-pixel top bar, max is 450. At
                    // 225 pixels scrolled the cover's alpha is 0.5 and the top bar is hidden; from
                    // 450 on, the cover is cleared and the top bar is fully shown.
                    float max = homeHeaderHolder.itemView.getHeight() - viewHeight;
                    float y = -homeHeaderHolder.itemView.getTop();
                    float alpha = y / max;
                    if ((homeHeaderHolder.itemView.getHeight() - y - viewHeight) <= 0) {
                        homeHeaderHolder.mHomeHeaderCover.setAlpha(0);
                        mAssetsTopLayout.setAlpha(1);
                    } else {
                        homeHeaderHolder.mHomeHeaderCover.setAlpha(alpha);
                        mAssetsTopLayout.setAlpha(0);
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        presenter.checkAppVersion();
        presenter.getAnnouncement(LocaleUtil.getLanguageIndex(this));
        updateTotalAssets();
        // The refresh spinner is turned on here, and in the shown code only onGetPrice turns it
        // off.
        mLayoutSwRefresh.setRefreshing(true);
        // The listener is registered before the config update starts, so the loaded config
        // triggers the asset load.
        TokenConfigManager.getInstance().setListener(new TokenConfigManager.ConfigListener() {
            @Override
            public void onConfigLoaded() {
                refreshAssets();
            }
        });
        TokenConfigManager.getInstance().updateConfig(getApplicationContext());
    }

    @Override
    public void onRefresh() {
        presenter.getPrice(BaseApplication.monetaryUnit);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Besides closing this screen, also closes every other activity the router tracks.
        ActivityRouter.getInstance().finishAllExcept(null);
    }

    private void showUpdateDialog(String title, String content) {
        updateDialog = new PaddingTipsTitleDialog();
        updateDialog.setTitleAndContent(title, content);
        updateDialog.setListener(this);
        updateDialog.setButtonTexts(getString(R.string.cancel), getString(R.string.download_update));
        // If the fragment manager rejects the show, for instance after state has been saved, the
        // prompt is skipped.
        try {
            updateDialog.show(getFragmentManager(), initTag());
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void doPositiveClick() {
        updateDialog.dismiss();
        // With external storage mounted, UpdateService downloads the APK using the size, URL and
        // MD5 from the version check; otherwise a web page is opened in another app.
        if (AppInfo.isExternalStorageMounted()) {
            Intent intent = new Intent(this, UpdateService.class);
            intent.putExtra("Key_Apk_size", apkSize);
            intent.putExtra("Key_Down_Url", apkUrl);
            intent.putExtra("updateApkMd5", apkMd5);
            startService(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("https://www.cryptowallet.example/");
            intent.setData(content_url);
            startActivity(intent);
        }
    }

    @Override
    public void doNegativeClick() {
        updateDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result of RESULT_OK, such as AddAssetsActivity returns after saving, scrolls to the
        // top and reloads the assets.
        if (resultCode == RESULT_OK) {
            mViewRecycleAssets.smoothScrollToPosition(0);
            mLayoutSwRefresh.setRefreshing(true);
            refreshAssets();
        }
    }

    private void refreshAssets() {
        presenter.loadAssets();
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void onCheckAppVersion(boolean isSuccess, CheckVersionBean checkVersion, Throwable throwable, boolean isNet) {
        // A failed check is ignored, so no dialog appears.
        if (isSuccess) {
            dismissProgressBar();
            String newVersionName = checkVersion.getData().getVersionName();

            String[] split = newVersionName.split("\\.");
            String thisVersionName = AppInfo.getVersionName();

            String[] thisVersion = thisVersionName.split("\\.");
            // Compares part by part, a missing part counting as 0. For example, remote 1.3 and
            // local 1.2.5 compare 1 and 1, then 3 beats 2; remote 1.2.5.1 beats local 1.2.5.
            for (int i = 0; i < Math.max(split.length, thisVersion.length); i++) {
                double newVersion = i < split.length ? Double.valueOf(split[i]) : 0;
                double version = i < thisVersion.length ? Double.valueOf(thisVersion[i]) : 0;
                // The first differing part decides: a newer remote part shows the update dialog,
                // and an older one returns without a prompt. Equal versions run through the loop
                // and show nothing.
                if (newVersion > version) {

                    apkMd5 = checkVersion.getData().getMd5();
                    apkUrl = checkVersion.getData().getUrl();
                    apkSize = checkVersion.getData().getFileSize();
                    String desc = getString(R.string.newVersion_download);
                    // Users on a Chinese locale get the Chinese description when it is non-empty.
                    // Otherwise the English one is used when non-empty, and the default string
                    // when both are empty.
                    if (LocaleUtil.getCurrentLocale(this).getLanguage().equals(LocaleUtil.CHINESE.getLanguage()) && !TextUtils.isEmpty(checkVersion.getData().getDesc())) {
                        desc = checkVersion.getData().getDesc();
                    } else if (!TextUtils.isEmpty(checkVersion.getData().getEnDesc())) {
                        desc = checkVersion.getData().getEnDesc();
                    }
                    showUpdateDialog(getString(R.string.update_tips), desc);
                    return;
                } else if (newVersion < version) {
                    return;
                }
            }
        }
    }

    @Override
    public void onGetAnnouncement(boolean isSuccess, int code, ActiveLatest activeBanner, Throwable throwable, boolean isNet) {
        if (isSuccess) {
            // "activeId" holds the id of the announcement the user last closed, or 0 if none.
            int activeId = (int) SpUtils.get("activeId", 0);
            if (activeBanner.getData() != null) {
                announcementId = activeBanner.getData().getId();
                // An announcement is shown only when its id differs from the closed one. When the
                // server returns none, the stored id is cleared so the next announcement shows
                // whatever its id.
                if (announcementId != activeId) {
                    assetsAdapter.setActiveLatest(activeBanner);
                }
            } else if (activeId != 0) {
                SpUtils.remove(this, "activeId");
            }
        }
    }

    @Override
    public void onGetPrice(boolean isSuccess, Throwable throwable) {
        // Only stops the pull-to-refresh spinner; the price data is not read here.
        mLayoutSwRefresh.setRefreshing(false);
    }

    @Override
    public void onSetAssetsList(List<AssetsBean.DataBean> assets) {
        LogUtils.d("onSetAssetsList--" + assets.size());
        // The total is recomputed after each full list replacement and each single-asset update.
        assetsAdapter.setAssets(assets, false);
        updateTotalAssets();
    }

    @Override
    public void updateAssetData(AssetsBean.DataBean assetsData, int count) {
        assetsAdapter.updateAsset(assetsData, count);
        updateTotalAssets();
    }

    private void updateTotalAssets() {
        // The currency label next to this figure is set once in initView.
        mAssetsTopAccount.setText(NumberUtils.formatAmount(assetsAdapter.getTotalValue()));
    }

    @OnClick(R.id.btn_setting)
    public void onViewClicked() {
        intent2Activity(this, SettingListActivity.class);
    }

    @Override
    public void onCloseAnnouncement(ActiveLatest activeLatest) {
        // Stores the id fetched last, so onGetAnnouncement hides the same announcement on later
        // launches.
        SpUtils.put("activeId", announcementId);
        assetsAdapter.setActiveLatest(null);
    }
}
