/*
 * Makes the user prove they recorded the mnemonic by tapping its words back in order. The phrase
 * is split into items that carry their original index as id and are shuffled into one list, next
 * to an empty answer list. Tapping a shuffled word toggles it into the answer, and tapping an
 * answer word removes it and clears its mark. Both lists share the same item objects, kept in step
 * by id. On confirm the answer is compared word by word with the phrase; a match either encrypts
 * and stores the phrase for a new wallet or returns to settings.
 */
package com.dalmetix.wallet.ui.activity.backup;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.CourseLableModle;
import com.dalmetix.wallet.common.ActivityRouter;
import com.dalmetix.wallet.ui.activity.HomeActivity;
import com.dalmetix.wallet.ui.activity.setting.SettingListActivity;
import com.dalmetix.wallet.ui.adapter.MnemonicWordAdapter;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.util.CryptoUtils;
import com.dalmetix.wallet.util.Md5Util;
import com.dalmetix.wallet.util.SpUtils;
import com.dalmetix.wallet.util.ToastUtils;
import com.dalmetix.wallet.widget.view.DislocationLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 操作逻辑
 * 1.将助记词分成数组
 * 2.将每个数据单位转为临时对象save到shuffleItems
 * 3.shuffleItems作为数据源交给shuffleAdapter，初始化尺寸
 * 4.shuffleAdapter点击item选中
 */
public class CheckMnemonicWordActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView shuffleRecy;
    private RecyclerView selectRecy;

    /**
     * Holds one item per word; after bindShuffledAdapter its order is random, but each item's id
     * still records the word's position in the phrase.
     */
    private List<CourseLableModle> shuffleItems = new ArrayList<>();
    /**
     * Words in the order the user tapped them; the confirm check reads this order.
     */
    private List<CourseLableModle> selectedItems = new ArrayList<>();
    private MnemonicWordAdapter shuffleAdapter;
    private MnemonicWordAdapter selectAdapter;

    private String sourceKey;
    private String mnemonicWord;
    private String[] mnemonicWords;
    private String password;

    @Override
    public int layoutId() {
        return R.layout.activity_check_mnemonicword;
    }

    @Override
    public void initView() {

        ImageButton mReturnBtn = (ImageButton) findViewById(R.id.title_ib_left);
        mReturnBtn.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.tv_user_title);
        titleView.setText(getString(R.string.wallet_backup));

        selectRecy = (RecyclerView) findViewById(R.id.recycler_select_mnemonicWord);
        shuffleRecy = (RecyclerView) findViewById(R.id.recycler_check_mnemonicWord);
        Button mNextBtn = (Button) findViewById(R.id.btn_mnemonicWord_sure);
        mNextBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        sourceKey = getIntent().getStringExtra("mnemonicword_key");
        mnemonicWord = getIntent().getStringExtra("mnemonicWord");

        password = getIntent().getStringExtra("password");
        // Splits on single spaces, so "apple banana cherry" yields three items with ids 0, 1 and
        // 2; the id, not the text, identifies an item, so a word that appears twice still gives
        // two distinct items.
        mnemonicWords = mnemonicWord.split(" ");

        for (int i = 0; i < mnemonicWords.length; i++) {
            CourseLableModle modle = new CourseLableModle();
            modle.setText(mnemonicWords[i]);
            modle.setId(i);
            shuffleItems.add(modle);
        }

        // The select adapter is bound first because the shuffle listener calls
        // selectAdapter.notifyDataSetChanged, and the shuffling happens inside bindShuffledAdapter
        // just before its adapter is built.
        initRecycler(selectRecy);
        bindSelectedAdapter(selectRecy);

        initRecycler(shuffleRecy);
        bindShuffledAdapter(shuffleRecy);

    }

    /**
     * 把item加入被选列表移出选择列表并通知添加
     *
     * @param recyclerView
     */
    private void bindShuffledAdapter(RecyclerView recyclerView) {
        // Shuffles shuffleItems in place, so the adapter built next shows the random order and the
        // later id lookups scan this same list.
        Collections.shuffle(shuffleItems);//打乱数组
        shuffleAdapter = new MnemonicWordAdapter(shuffleItems, false);
        recyclerView.setAdapter(shuffleAdapter);
        shuffleAdapter.setOnItemSelectListener(new MnemonicWordAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(CourseLableModle item, int position) {
                // Copies the tapped item's selected flag onto the entry with the same id, then
                // adds or removes that item in selectedItems, so each new tap appends a word to
                // the end of the answer.
                for (int i = 0; i < shuffleItems.size(); i++) {
                    if (shuffleItems.get(i).getId() == item.getId()) {
                        shuffleItems.get(i).setSelected(item.isSelected());
                    }
                }
                if (item.isSelected()) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }
                // Setting a fresh layout manager before notifying makes RecyclerView lay the
                // answer row out again after each change.
                selectRecy.setLayoutManager(new DislocationLayoutManager());
                selectAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 把item加入选择列表并通知移出被选列表
     *
     * @param recyclerView
     */
    private void bindSelectedAdapter(RecyclerView recyclerView) {
        selectAdapter = new MnemonicWordAdapter(selectedItems, true);
        recyclerView.setAdapter(selectAdapter);
        selectAdapter.setOnItemSelectListener(new MnemonicWordAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(CourseLableModle item, int position) {
                // Removing a word from the answer shifts the later words left; the matching
                // shuffled entry is then unmarked by id and redrawn so the word can be tapped
                // again.
                selectedItems.remove(item);
                selectRecy.setLayoutManager(new DislocationLayoutManager());
                selectAdapter.notifyDataSetChanged();
                for (int i = 0; i < shuffleItems.size(); i++) {
                    if (shuffleItems.get(i).getId() == item.getId()) {
                        shuffleItems.get(i).setSelected(false);
                    }
                }
                shuffleAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initRecycler(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        setDislocationLayout(recyclerView);
    }

    private void setDislocationLayout(RecyclerView recyclerView) {
        DislocationLayoutManager manager = new DislocationLayoutManager();
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mnemonicWord_sure:
                boolean checkSucc = true;
                // The answer needs one entry per word, matching position by position: with phrase
                // "a b c", tapping c, a, b fails at index 0. Since only the text is compared, two
                // equal words may be picked in either order.
                if (selectedItems.size() != mnemonicWords.length) {
                    checkSucc = false;
                } else {
                    for (int i = 0; i < mnemonicWords.length; i++) {
                        String word = selectedItems.get(i).getText();
                        if (!mnemonicWords[i].equals(word)) {
                            checkSucc = false;
                        }
                    }
                }
                if (checkSucc) {
                    if (sourceKey.equals("mnemonicword_from_create")) {
                        try {
                            // For a new wallet the phrase is encrypted with the password; an empty
                            // result counts as failure and nothing is stored.
                            String encryptMnemonicWord = CryptoUtils.encryptString(password, mnemonicWord);
                            if (TextUtils.isEmpty(encryptMnemonicWord)) {
                                ToastUtils.show(this, getString(R.string.mnemonic_encrypt_fail));
                            } else {
                                //本地保存
                                boolean savedSucc = SpUtils.put("mnemonicWord", encryptMnemonicWord);
                                // The encrypted phrase and an MD5 of the plaintext go under
                                // separate keys, and both puts must report success before moving
                                // on to HomeActivity; any exception from encryption or storage
                                // shows the save-failure message.
                                boolean md5Succ = SpUtils.put("md5_mnemonicWord", Md5Util.md5String(mnemonicWord));///md5加密存储
                                if (savedSucc && md5Succ) {
                                    ToastUtils.show(this, getString(R.string.mnemonic_pass_to_save));
                                    intent2Activity(this, HomeActivity.class);
                                } else {
                                    ToastUtils.show(this, getString(R.string.mnemonic_save_fail));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.show(this, getString(R.string.mnemonic_save_fail));
                        }
                    } else {
                        // In the settings flow nothing is stored again; instead
                        // SettingListActivity is handed to ActivityRouter.finishAllExcept.
                        ToastUtils.show(this, getString(R.string.mnemonic_pass_to_save));
                        ActivityRouter.getInstance().finishAllExcept(SettingListActivity.class);
                    }
                } else {
                    ToastUtils.show(this, getString(R.string.mnemonic_check_fail));
                }
                break;
            case R.id.title_ib_left:
                finish();
                break;
        }

    }
}
