/*
 * Shows the main menu as a ListView. Each row's name comes from the menu_item_name string array
 * and its icon from ResourceIds.menuIcons at the same index. onItemClick dispatches by row
 * position to the matching screen, to a plain-text share chooser, or to a web view. The title's
 * right icon opens login or the account screen, depending on LoginCache. Both the dispatch in
 * onItemClick and the badge rule in SettingAdapter are keyed to positions, so they depend on the
 * order of the string array.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.SettingItem;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.ui.activity.red_packet.RedPacketAdminActivity;
import com.dalmetix.wallet.ui.activity.user.AccountActivity;
import com.dalmetix.wallet.ui.activity.user.LoginActivity;
import com.dalmetix.wallet.ui.activity.user.LoginCache;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.view.SettingItemView;

import java.util.ArrayList;
import java.util.List;

public class SettingListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;


    @Override
    public int layoutId() {
        return R.layout.activity_settinglist;
    }

    @Override
    public void initView() {
        ImageButton back = (ImageButton) findViewById(R.id.title_ib_left);

        ImageView user = (ImageView) findViewById(R.id.title_icon_right);
        user.setImageResource(R.mipmap.ic_nav_zh_nor);
        user.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.tv_user_title);

        title.setText(R.string.menu);
        listView = (ListView) findViewById(R.id.lv_setting);
        listView.setOnItemClickListener(this);

        back.setOnClickListener(this);
        user.setOnClickListener(this);
    }

    @Override
    public void initData() {
        loadItems();
        SettingAdapter adapter = new SettingAdapter(items);
        listView.setAdapter(adapter);
    }

    /**
     * Shared with SettingAdapter by reference. loadItems clears it first, so a repeated initData
     * does not duplicate rows.
     */
    List<SettingItem> items = new ArrayList<>();

    private void loadItems() {
        items.clear();
        String[] itemName = getResources().getStringArray(R.array.menu_item_name);
        for (int i = 0; i < itemName.length; i++) {
            SettingItem settingItem = new SettingItem();
            settingItem.itemName = itemName[i];
            // menuIcons must have at least as many entries as the name array, or this index throws
            // ArrayIndexOutOfBoundsException.
            settingItem.itemIcon = ResourceIds.menuIcons[i];
            items.add(settingItem);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Positions follow menu_item_name's order. Only position 0 needs a login, and a position
        // above 7 does nothing.
        switch (position) {
            case 0:
                if (LoginCache.isNotLoggedIn()) {
                    intent2Activity(this, LoginActivity.class);
                } else {
                    intent2Activity(this, RedPacketAdminActivity.class);
                }
                break;
            case 1:

                intent2Activity(this, RedeemActivity.class);
                break;
            case 2:
                intent2Activity(this, WalletToolsActivity.class);
                break;
            case 3:
                intent2Activity(this, SystemSettingActivity.class);
                break;
            case 4:
                intent2Activity(this, JionUsActivity.class);
                break;
            case 5:
                String content = getString(R.string.kcash_share);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                // The share text goes through the system chooser, titled with the share string.
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
                break;
            case 6:
                // Passes the extra key "web_key" with "web_help_value" to choose the page to load.
                intent2Activity(this, WebViewActivity.class, "web_key", "web_help_value");
                break;
            case 7:
                intent2Activity(this, AboutUsActivity.class);
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_ib_left:
                finish();
                break;
            case R.id.title_icon_right:
                if (LoginCache.isNotLoggedIn()) {
                    intent2Activity(this, LoginActivity.class);
                } else {
                    intent2Activity(this, AccountActivity.class);
                }
                break;

            default:
                break;
        }
    }

    /**
     * getItem returns null and getItemId returns 0, so callers get neither; onItemClick uses only
     * the position.
     */
    class SettingAdapter extends BaseAdapter {

        List<SettingItem> items;
        /**
         * The holder is kept as a field but reassigned at the start of each getView, so no value
         * carries over between rows.
         */
        ViewHolder holder = null;

        public SettingAdapter(List<SettingItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when there is nothing to recycle. Its child views
            // are cached in a ViewHolder stored as the view's tag, and a recycled view's holder is
            // taken back from that tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = View.inflate(SettingListActivity.this, R.layout.lv_item_settings, null);
                holder.itemView = (SettingItemView) convertView.findViewById(R.id.lv_siv_item);
                holder.badge = (TextView) convertView.findViewById(R.id.lv_mine_itembg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.itemView.setTitle(items.get(position).itemName);
            holder.itemView.setItemIcon(items.get(position).itemIcon);
            // The non-short-circuit | gives the same result as || here. The badge TextView shows
            // at positions 1 and 3. Every other row hides it and also calls hideBadge on the item
            // view, which matters because recycled views may carry the badge over from another
            // row.
            boolean showBadge = position == 1 | position == 3;
            if (showBadge) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
                holder.itemView.hideBadge();
            }

            return convertView;
        }

    }

    /**
     * Caches the two child views of a row so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        SettingItemView itemView;
        TextView badge;
    }


}
