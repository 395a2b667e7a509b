/*
 * Lists 29 currency codes, marks the one held in BaseApplication.monetaryUnit, and when the right
 * title button is tapped stores the selected code in memory and in the "forever_spfile" preference
 * file. It then zeroes every cached asset price in the "assetsList" JSON and relaunches the app's
 * launch activity. It reuses the language screen's layout and SelectRecycleAdapter, so both
 * screens share view ids and selection handling.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.AssetsBean;
import com.dalmetix.wallet.bean.SelectBean;
import com.dalmetix.wallet.common.BaseApplication;
import com.dalmetix.wallet.util.JsonUtil;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.ui.adapter.SelectRecycleAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectMonetaryUnitActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    private List<SelectBean> items = new ArrayList<>();
    private String[] units = {
            "AUD", "BRL", "CAD", "CHF", "CNY", "CZK", "DKK", "EUR", "GBP", "HKD",
            "HUF", "IDR", "ILS", "INR", "JPY", "KRW", "MXN", "MYR", "NOK", "NZD",
            "PHP", "PLN", "RUB", "SEK", "SGD", "THB", "TRY", "USD", "ZAR"
    };

    @Override
    public int layoutId() {
        // Reuses the language screen's layout, which supplies the select_rv and title_tv_right ids
        // used below.
        return R.layout.activity_select_language;
    }

    @Override
    public void initView() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.title_ib_left);
        TextView textView = (TextView) findViewById(R.id.tv_user_title);
        textView.setText(R.string.select_monetaryUnit);
        TextView titleRight = (TextView) findViewById(R.id.title_tv_right);
        titleRight.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.select_rv);

        imageButton.setOnClickListener(this);
        titleRight.setOnClickListener(this);
    }

    @Override
    public void initData() {
        loadItems();
        setupRecycler();
    }

    private void loadItems() {

        for (int i = 0; i < units.length; i++) {
            SelectBean selectBean = new SelectBean();
            selectBean.setName(units[i]);

            // The match is an exact, case-sensitive comparison of codes. A unit not in the array
            // leaves every row unselected.
            if (BaseApplication.monetaryUnit.equals(selectBean.getName())) {
                selectBean.setSelect(true);
            }

            items.add(selectBean);

        }
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        SelectRecycleAdapter adapter = new SelectRecycleAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.title_tv_right:
                // The first selected row wins. Setting the static field and the preference
                // together lets the running process use the new unit before the relaunch.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelect()) {
                        BaseApplication.monetaryUnit = items.get(i).getName();
                        // This three-argument put names a separate preference file, while
                        // "assetsList" below uses the two-argument form.
                        SpUtils.put("selectedMonetaryUnit", items.get(i).getName(), "forever_spfile");
                        break;
                    }
                }
                // cached prices belong to the old unit, so reset them
                String assetsJson = (String) SpUtils.get("assetsList", "");
                // Only each asset's price is reset, to 0, and the whole bean is serialized back
                // under the same key. When nothing is cached, this step is skipped.
                if (!TextUtils.isEmpty(assetsJson)) {
                    AssetsBean assetsBean = JsonUtil.fromJson(assetsJson, AssetsBean.class);
                    for (int i = 0; i < assetsBean.getAssetslist().size(); i++) {
                        assetsBean.getAssetslist().get(i).setAssetsPrice(0);
                    }
                    SpUtils.put("assetsList", JsonUtil.toJson(assetsBean));
                }


                // Relaunched with CLEAR_TOP, as on the language screen, so the screens are rebuilt
                // with the new unit.
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);


                break;

            default:
                break;
        }
    }
}
