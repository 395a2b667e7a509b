/*
 * Lets the user pick which assets appear in the wallet and saves the choice. initData reads the
 * saved list from preferences under "assetsList", expands it through TokenConfigManager into the
 * full candidate list, and only then builds the RecyclerView so the adapter starts with that data.
 * Leaving through the back key or the title back icon saves the checked assets and returns
 * RESULT_OK. With nothing checked, the screen stays open.
 */
package com.dalmetix.wallet.ui.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.blockchain.TokenConfigManager;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.ui.adapter.AddAssetsListAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.view.AddAssetsItemTouchCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Add assets list
 */

public class AddAssetsActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView assetsRecycler;
    private List<AssetsBean.DataBean> assetsList = new ArrayList<>();
    private AddAssetsListAdapter adapter;

    @Override
    public int layoutId() {
        return R.layout.activity_add_assets;
    }

    @Override
    public void initView() {
        ImageButton backImg = (ImageButton) findViewById(R.id.title_ib_left);
        TextView backTitle = (TextView) findViewById(R.id.tv_user_title);
        backTitle.setText(R.string.add_assets);
        assetsRecycler = (RecyclerView) findViewById(R.id.add_assets_rv);
        backImg.setOnClickListener(this);
    }

    /**
     * The adapter works on assetsList itself, and the touch helper routes row gestures through
     * AddAssetsItemTouchCallBack over the same adapter.
     */
    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        assetsRecycler.setLayoutManager(layoutManager);
        adapter = new AddAssetsListAdapter(this, assetsList);
        AddAssetsItemTouchCallBack callBack = new AddAssetsItemTouchCallBack(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callBack);
        touchHelper.attachToRecyclerView(assetsRecycler);
        assetsRecycler.setAdapter(adapter);
    }


    @Override
    public void initData() {
        String assetsListStr = (String) SpUtils.get("assetsList", "");
        // With nothing saved yet, the list stays empty and the adapter is still built.
        if (!TextUtils.isEmpty(assetsListStr)) {
            AssetsBean bean = JsonUtil.fromJson(assetsListStr, AssetsBean.class);
            assetsList.addAll(TokenConfigManager.getInstance().getAllAssets(bean.getAssetslist()));
        }
        initRecycler();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                saveAssets();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        saveAssets();
    }

    private void saveAssets() {
        // At least one asset must stay checked, or a toast is shown and nothing is written. The
        // checked assets replace the whole saved list.
        if (adapter.getCheckedAssets().size() > 0) {
            AssetsBean assetsBean = new AssetsBean();
            assetsBean.setAssetslist(adapter.getCheckedAssets());
            SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtils.show(this, getString(R.string.one_assetes_at_least));
        }
    }
}
