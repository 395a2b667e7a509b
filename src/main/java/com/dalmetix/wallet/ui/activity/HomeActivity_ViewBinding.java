/*
 * Connects a HomeActivity to its layout. The constructor finds six views and the settings button
 * by id, stores them in the activity's fields, and sends the button's clicks to
 * target.onViewClicked(). unbind() undoes this by nulling those fields and removing the listener.
 * It works only once per binding, and the binding keeps the target and button view between the two
 * calls.
 */
package com.dalmetix.wallet.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalmetix.wallet.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  private View btnSettingView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // The lookups search the whole window decor view, so the layout must already be inflated into
    // the window or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // If an id is missing or its view has another type, each required lookup throws with the
    // quoted field name instead of leaving the field null.
    target.mViewRecycleAssets = Utils.findRequiredViewAsType(source, R.id.view_recycle_assets, "field 'mViewRecycleAssets'", RecyclerView.class);
    target.mHomeLayout = Utils.findRequiredViewAsType(source, R.id.home_layout, "field 'mHomeLayout'", LinearLayout.class);
    target.mLayoutSwRefresh = Utils.findRequiredViewAsType(source, R.id.layout_sw_refresh, "field 'mLayoutSwRefresh'", SwipeRefreshLayout.class);
    target.mAssetsTopAccountDeac = Utils.findRequiredViewAsType(source, R.id.assets_top_account_deac, "field 'mAssetsTopAccountDeac'", TextView.class);
    target.mAssetsTopAccount = Utils.findRequiredViewAsType(source, R.id.assets_top_account, "field 'mAssetsTopAccount'", TextView.class);
    target.mAssetsTopLayout = Utils.findRequiredViewAsType(source, R.id.assets_top_layout, "field 'mAssetsTopLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_setting, "field 'mBtnSetting' and method 'onViewClicked'");
    target.mBtnSetting = Utils.castView(view, R.id.btn_setting, "field 'mBtnSetting'", ImageButton.class);
    // Kept only so that unbind() can remove the click listener from this same view.
    btnSettingView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so one double
    // tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // Clearing target first makes a second unbind() fail here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewRecycleAssets = null;
    target.mHomeLayout = null;
    target.mLayoutSwRefresh = null;
    target.mAssetsTopAccountDeac = null;
    target.mAssetsTopAccount = null;
    target.mAssetsTopLayout = null;
    target.mBtnSetting = null;

    btnSettingView.setOnClickListener(null);
    btnSettingView = null;
  }
}
