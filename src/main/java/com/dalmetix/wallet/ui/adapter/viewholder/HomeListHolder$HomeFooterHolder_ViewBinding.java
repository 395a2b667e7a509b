/*
 * Gives a HomeFooterHolder its add-assets layout, which HomeFooterHolder.show makes visible, and
 * releases it on unbind.
 */
package com.dalmetix.wallet.ui.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalmetix.wallet.R;

public class HomeListHolder$HomeFooterHolder_ViewBinding implements Unbinder {
  private HomeListHolder.HomeFooterHolder target;

  @UiThread
  public HomeListHolder$HomeFooterHolder_ViewBinding(HomeListHolder.HomeFooterHolder target,
      View source) {
    this.target = target;

    // Only one view is looked up for the footer; the click that opens the add-assets screen is set
    // on the whole row, not on this layout.
    target.mLayoutAddAssets = Utils.findRequiredViewAsType(source, R.id.layout_addAssets, "field 'mLayoutAddAssets'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeListHolder.HomeFooterHolder target = this.target;
    // Calling unbind twice throws; the single bound view is released only on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutAddAssets = null;
  }
}
