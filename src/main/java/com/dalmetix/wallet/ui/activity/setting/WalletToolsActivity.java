/*
 * Lists the wallet tool actions named in a string array, each with a matching icon, and opens the
 * screen for whichever row is tapped. initView finds the title, list and back button and wires
 * both listeners. initData then builds settingItems and binds it through the inner adapter, which
 * reads that same list by reference. The back button finishes the activity.
 */
package com.dalmetix.wallet.ui.activity.setting;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.wallet.R;
import com.dalmetix.wallet.bean.SettingItem;
import com.dalmetix.wallet.common.constants.ResourceIds;
import com.dalmetix.wallet.ui.activity.TipsActivity;
import com.dalmetix.wallet.ui.activity.password.PwdActivity;
import com.dalmetix.wallet.ui.base.BaseActivity;
import com.dalmetix.wallet.widget.view.SettingItemView;

import java.util.ArrayList;
import java.util.List;

public class WalletToolsActivity extends BaseActivity implements OnClickListener, OnItemClickListener {

	private ListView listView;
	/**
	 * Rebuilt by loadSettingItems, which clears it first, so a repeated call does not duplicate
	 * any rows.
	 */
	List<SettingItem> settingItems = new ArrayList<SettingItem>();

	@Override
	public int layoutId() {
		return R.layout.activity_settinglist;
	}

	@Override
	public void initView() {
		ImageButton returnBtn = (ImageButton) findViewById(R.id.title_ib_left);
		TextView titleText = (TextView) findViewById(R.id.tv_user_title);
		titleText.setText(R.string.wallet_tools);
		listView = (ListView)findViewById(R.id.lv_setting);
		listView.setOnItemClickListener(this);
		returnBtn.setOnClickListener(this);
	}

	@Override
	public void initData() {
		loadSettingItems();
		WalletToolsAdapter settingAdapter = new WalletToolsAdapter(settingItems);
		listView.setAdapter(settingAdapter);
	}

	private void loadSettingItems(){
		settingItems.clear();
		String[] settingItemString = getResources().getStringArray(R.array.walletTools_item_name);
		for (int i = 0; i < settingItemString.length; i++) {
			SettingItem settingItem = new SettingItem();
			settingItem.itemName = settingItemString[i];
			// Each icon comes from securityMenuIcons at the same index as its name. That array
			// must be at least as long as walletTools_item_name, or the loop throws
			// ArrayIndexOutOfBoundsException.
			settingItem.itemIcon = ResourceIds.securityMenuIcons[i];
			settingItems.add(settingItem);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Rows 0 and 1 both open PwdActivity and differ only in the pwd_pagefrom_key value: backup
		// for row 0, private-key export for row 1. Row 2 opens TipsActivity with
		// tips_delete_wallet, and other positions are ignored.
		switch (position) {
		case 0:
			intent2Activity(this, PwdActivity.class, "pwd_pagefrom_key", "pwd_pagefrom_backup");
			break;
		case 1:
			intent2Activity(this, PwdActivity.class, "pwd_pagefrom_key", "pwd_pagefrom_export_privatekey");
			break;
		case 2:
			intent2Activity(this, TipsActivity.class, "tips_pagefrom_key", "tips_delete_wallet");
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.title_ib_left:
				finish();
				break;
			default:
				break;
		}
	}

	class WalletToolsViewHolder{
		SettingItemView settingItemView;
		TextView itemBackground;
	}

	class WalletToolsAdapter extends BaseAdapter{

		List<SettingItem> items;
		/**
		 * Reassigned on every getView call, so it only ever refers to the holder of the row just
		 * bound.
		 */
		WalletToolsViewHolder holder = null;
		public WalletToolsAdapter(List settings) {
			this.items = settings;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// These are placeholder results. onItemClick works from the position alone, never from
			// the item or its id.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				holder = new WalletToolsViewHolder();
				convertView = View.inflate(WalletToolsActivity.this, R.layout.lv_item_settings, null);
				holder.settingItemView = (SettingItemView) convertView.findViewById(R.id.lv_siv_item);
				holder.itemBackground = (TextView) convertView.findViewById(R.id.lv_mine_itembg);
				// Storing the holder in the tag lets a recycled row skip the findViewById lookups.
				convertView.setTag(holder);
			}else{
				holder = (WalletToolsViewHolder) convertView.getTag();
			}
			holder.settingItemView.setTitle(items.get(position).itemName);
			holder.settingItemView.setItemIcon(items.get(position).itemIcon);
			holder.itemBackground.setVisibility(View.GONE);
			holder.settingItemView.refreshView();

			return convertView;
		}

	}
}
