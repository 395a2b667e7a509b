/*
 * Fills the five view fields of a HomeAssetHolder from its row view, and empties them on unbind.
 * HomeAssetHolder.bind writes the logo, name, amount, price and total into these fields, so it can
 * only run between construction and unbind.
 */
package com.dalmetix.wallet.ui.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalmetix.wallet.R;

public class HomeListHolder$HomeAssetHolder_ViewBinding implements Unbinder {
  private HomeListHolder.HomeAssetHolder target;

  @UiThread
  public HomeListHolder$HomeAssetHolder_ViewBinding(HomeListHolder.HomeAssetHolder target,
      View source) {
    this.target = target;

    // Each lookup pairs an id in the asset row layout with the holder field it fills. The
    // ImageView found here is the target that Picasso loads the asset logo into.
    target.mImgAssets = Utils.findRequiredViewAsType(source, R.id.img_assets, "field 'mImgAssets'", ImageView.class);
    target.mTvAssetsName = Utils.findRequiredViewAsType(source, R.id.tv_assets_name, "field 'mTvAssetsName'", TextView.class);
    target.mTvAssetsPrice = Utils.findRequiredViewAsType(source, R.id.tv_assets_price, "field 'mTvAssetsPrice'", TextView.class);
    target.mTvAssetsAccount = Utils.findRequiredViewAsType(source, R.id.tv_assets_account, "field 'mTvAssetsAccount'", TextView.class);
    target.mTvAssetsRmb = Utils.findRequiredViewAsType(source, R.id.tv_assets_rmb, "field 'mTvAssetsRmb'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeListHolder.HomeAssetHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind hit the check above. The nulling
    // that follows drops the holder's references to the row's views.
    this.target = null;

    target.mImgAssets = null;
    target.mTvAssetsName = null;
    target.mTvAssetsPrice = null;
    target.mTvAssetsAccount = null;
    target.mTvAssetsRmb = null;
  }
}
