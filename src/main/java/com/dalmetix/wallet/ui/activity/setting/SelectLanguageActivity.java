/*
 * Lists the two supported languages, marks the one whose code matches the current locale, and when
 * the right title button is tapped applies the selected language through LocaleUtil and relaunches
 * the app's launch activity. languageNames and languageLocales are parallel arrays read by index.
 * The SelectBean list built in loadItems is the same list the adapter shows and onClick reads
 * back.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.SelectBean;
import com.dalmetix.wallet.util.LocaleUtil;
import com.dalmetix.wallet.ui.adapter.SelectRecycleAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    /**
     * Filled once by loadItems and handed unchanged to SelectRecycleAdapter; onClick reads
     * isSelect from these same objects.
     */
    private List<SelectBean> items = new ArrayList<>();

    private String[] languageNames = {
            "简体中文","English"
    };

    /**
     * Entries are language codes from getLanguage(), so matching ignores region and variant. Index
     * 0 must stay Chinese, because onClick tests against languageLocales[0].
     */
    private String[] languageLocales = {
            LocaleUtil.CHINESE.getLanguage(), LocaleUtil.ENGLISH.getLanguage()
    };

    @Override
    public int layoutId() {
        return R.layout.activity_select_language;
    }

    @Override
    public void initView() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.title_ib_left);
        TextView textView = (TextView) findViewById(R.id.tv_user_title);
        textView.setText(R.string.select_language);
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
        Locale currentLocale = LocaleUtil.getCurrentLocale(this);
        for (int i = 0; i < languageNames.length; i++) {
            SelectBean selectBean = new SelectBean();
            selectBean.setName(languageNames[i]);
            selectBean.setLocale(languageLocales[i]);

            // If the current language matches neither code, no item starts selected.
            if (currentLocale.getLanguage().equals(selectBean.getLocale())) {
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
                // The first selected item wins. Its code is compared with index 0, and any other
                // selection sets English. If nothing is selected, no locale is set, but the app
                // still relaunches.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelect()) {
                        if (items.get(i).getLocale().equals(languageLocales[0])) {
                            LocaleUtil.setLocale(this, LocaleUtil.CHINESE);
                        } else {
                            LocaleUtil.setLocale(this, LocaleUtil.ENGLISH);
                        }
                        break;
                    }
                }
                // restart the app so the new language takes effect
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity is already in the task, the
                // activities above it are finished, so the screens are rebuilt under the new
                // locale.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;

            default:
                break;
        }
    }
}
