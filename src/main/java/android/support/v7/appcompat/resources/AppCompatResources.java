package android.support.v7.appcompat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * A class for accessing an application's resources while providing support for older versions of
 * the platform.
 */
public final class AppCompatResources {

  private static final String TAG = "AppCompatResources";
  /**
   * Per-thread scratch TypedValue reused by isColorValue, so lookups don't allocate and threads
   * never share one instance.
   */
  private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
  /**
   * Contexts are held weakly, so a context's entries go away once the context is collected. Each
   * SparseArray maps a resource id to its entry. Every access goes through CACHE_LOCK.
   */
  private static final WeakHashMap<Context, SparseArray<CacheEntry>> CACHE =
      new WeakHashMap<>(0);
  private static final Object CACHE_LOCK = new Object();

  private AppCompatResources() {
  }

  /**
   * Loads a {@link ColorStateList} from a resource. On API 23 and above this delegates to
   * {@link Context#getColorStateList(int)}; below that, XML color state lists are inflated and
   * cached per context, and anything else is left to the framework.
   *
   * @return Returns a {@link ColorStateList}.
   */
  public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getColorStateList(resId);
    }
    // A cached list is returned only if it was stored under a configuration equal to the current
    // one.
    final ColorStateList tintList = getCachedColorStateList(context, resId);
    if (tintList != null) {
      return tintList;
    }
    // If this isn't a color int, attempt to inflate it as a ColorStateList
    final ColorStateList colorStateList = inflateColorStateList(context, resId);
    if (colorStateList != null) {
      cacheColorStateList(context, resId, colorStateList);
      return colorStateList;
    }
    // Reached for plain color values and for XML that failed to inflate.
    return ContextCompat.getColorStateList(context, resId);
  }

  /**
   * Returns the drawable for {@code resId}.
   */
  @Nullable
  public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
    return AppCompatDrawableManager.get().getDrawable(context, resId);
  }

  @Nullable
  private static ColorStateList inflateColorStateList(Context context, int resId) {
    // A plain color value is not an XML file. Returning null sends the caller to the framework
    // path.
    if (isColorValue(context, resId)) {
      return null;
    }
    final Resources r = context.getResources();
    final XmlResourceParser parser = r.getXml(resId);
    try {
      //noinspection ConstantConditions
      return ColorStateListInflater
          .inflate(r, parser, context.getTheme());
    } catch (Exception e) {
      Log.e(TAG, "Failed to inflate ColorStateList, leaving it to the framework", e);
    } finally {
      parser.close();
    }
    return null;
  }

  @Nullable
  private static ColorStateList getCachedColorStateList(
      @NonNull Context context, @ColorRes int resId) {
    synchronized (CACHE_LOCK) {
      final SparseArray<CacheEntry> entries = CACHE.get(context);
      if (entries != null && entries.size() > 0) {
        final CacheEntry entry = entries.get(resId);
        if (entry != null) {
          if (entry.configuration.equals(
              context.getResources().getConfiguration())) {
            // If the Configuration for the given entry is the same as the current Configuration,
            // we can use the cached value...
            return entry.colorStateList;
          } else {
            // Configuration mismatch. Remove the current entry so we can add an updated value
            // later on
            entries.remove(resId);
          }
        }
      }
    }
    return null;
  }

  private static void cacheColorStateList(
      @NonNull Context context, @ColorRes int resId, @NonNull ColorStateList value) {
    synchronized (CACHE_LOCK) {
      SparseArray<CacheEntry> entries = CACHE.get(context);
      if (entries == null) {
        entries = new SparseArray<>();
        CACHE.put(context, entries);
      }
      // Stores the configuration in effect now, so a later configuration change invalidates this
      // entry.
      entries.append(resId, new CacheEntry(value, context.getResources().getConfiguration()));
    }
  }

  private static boolean isColorValue(@NonNull Context context, @ColorRes int resId) {
    final Resources resources = context.getResources();
    final TypedValue value = getTypedValue();
    // resolveRefs is true, so a reference to another color resource is followed to its final type.
    resources.getValue(resId, value, true);
    return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
        && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
  }

  @NonNull
  private static TypedValue getTypedValue() {
    TypedValue tv = TYPED_VALUE.get();
    if (tv == null) {
      tv = new TypedValue();
      TYPED_VALUE.set(tv);
    }
    return tv;
  }

  /**
   * Pairs an inflated list with the configuration it was inflated under.
   */
  private static class CacheEntry {

    final ColorStateList colorStateList;

    final Configuration configuration;

    CacheEntry(@NonNull ColorStateList colorStateList,
               @NonNull Configuration configuration) {
      this.colorStateList = colorStateList;
      this.configuration = configuration;
    }
  }
}
