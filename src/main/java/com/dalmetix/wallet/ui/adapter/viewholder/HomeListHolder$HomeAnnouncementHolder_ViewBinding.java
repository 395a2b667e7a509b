/*
 * Connects a HomeAnnouncementHolder to its views. The constructor finds the announcement text and
 * close button in the row view and stores them in the holder's fields. unbind clears those fields
 * again.
 */
package com.dalmetix.wallet.ui.adapter.viewholder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dalmetix.wallet.R;

public class HomeListHolder$HomeAnnouncementHolder_ViewBinding implements Unbinder {
  private HomeListHolder.HomeAnnouncementHolder target;

  @UiThread
  public HomeListHolder$HomeAnnouncementHolder_ViewBinding(
      HomeListHolder.HomeAnnouncementHolder target, View source) {
    this.target = target;

    // A required lookup fails here, at holder creation, if the row layout lacks this id or the
    // view has another type; the quoted name is what the error message reports.
    target.mTvAnnouncement = Utils.findRequiredViewAsType(source, R.id.tv_announcement, "field 'mTvAnnouncement'", TextView.class);
    target.mImgCloseAnnouncement = Utils.findRequiredViewAsType(source, R.id.img_close_announcement, "field 'mImgCloseAnnouncement'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeListHolder.HomeAnnouncementHolder target = this.target;
    // Because target is nulled on the first call, a second unbind throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvAnnouncement = null;
    target.mImgCloseAnnouncement = null;
  }
}
