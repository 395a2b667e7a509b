/*
 * Exposes a static suppressLayout hook for a ViewGroup, restricted to the library group; its body
 * performs no work.
 */
package android.support.v7.viewgroup;

import android.support.annotation.RestrictTo;
import android.view.ViewGroup;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ViewGroupUtils {
  private static final boolean DEBUG = false;
  private static final int DURATION = 120;

  public static void suppressLayout(ViewGroup parent) {
  }
}
