/*
 * Attaches the six header views of a HomeHeaderHolder, which are the total-assets labels plus an
 * announcement block, and detaches them on unbind. The holder's constructor binds first and then
 * writes the currency label into mTvTotalDesc. mTvTotalDesc must therefore already be set here, or
 * that line fails.
 */
package com.dalmetix.wallet.ui.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalmetix.wallet.R;

public class HomeListHolder$HomeHeaderHolder_ViewBinding implements Unbinder {
  private HomeListHolder.HomeHeaderHolder target;

  @UiThread
  public HomeListHolder$HomeHeaderHolder_ViewBinding(HomeListHolder.HomeHeaderHolder target,
      View source) {
    this.target = target;

    target.mTvTotalDesc = Utils.findRequiredViewAsType(source, R.id.tv_total_desc, "field 'mTvTotalDesc'", TextView.class);
    target.mTotalAccountNum = Utils.findRequiredViewAsType(source, R.id.total_account_num, "field 'mTotalAccountNum'", TextView.class);
    target.mHomeHeaderCover = Utils.findRequiredViewAsType(source, R.id.home_header_cover, "field 'mHomeHeaderCover'", TextView.class);
    // The header binds its close control as an ImageView, while HomeAnnouncementHolder binds the
    // same id as an ImageButton. Each binding must match the type declared in its own holder
    // class.
    target.mImgCloseAnnouncement = Utils.findRequiredViewAsType(source, R.id.img_close_announcement, "field 'mImgCloseAnnouncement'", ImageView.class);
    target.mTvAnnouncement = Utils.findRequiredViewAsType(source, R.id.tv_announcement, "field 'mTvAnnouncement'", TextView.class);
    target.mLayoutAnnouncement = Utils.findRequiredViewAsType(source, R.id.layout_announcement, "field 'mLayoutAnnouncement'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeListHolder.HomeHeaderHolder target = this.target;
    // Same guard and order as the other bindings: a repeat call throws before any field is
    // touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTotalDesc = null;
    target.mTotalAccountNum = null;
    target.mHomeHeaderCover = null;
    target.mImgCloseAnnouncement = null;
    target.mTvAnnouncement = null;
    target.mLayoutAnnouncement = null;
  }
}
