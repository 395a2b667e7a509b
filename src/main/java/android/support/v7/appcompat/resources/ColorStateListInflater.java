/*
 * Turns a color state list XML resource into a ColorStateList. inflate moves the parser to the
 * first element, parseRootTag requires that element to be a selector, and parseSelector reads each
 * direct item child in document order, collecting one color and one state spec per item. Item
 * attributes are resolved through the theme when one is given.
 */
package android.support.v7.appcompat.resources;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ColorStateListInflater {
  private static final int OPAQUE_RED = 0xFFFF0000;

  @NonNull
  public static ColorStateList inflate(
      @NonNull final Resources resources, @NonNull final XmlPullParser parser,
      @Nullable final Resources.Theme theme) throws XmlPullParserException, IOException {
    // The attribute set is backed by the parser, so it reports the attributes of whichever tag the
    // parser is positioned on when it is read.
    final AttributeSet attrs = Xml.asAttributeSet(parser);
    int type;
    // Skips the XML prolog, whitespace and comments until the first element or the end of input.
    while ((type = parser.next()) != XmlPullParser.START_TAG
        && type != XmlPullParser.END_DOCUMENT) {
    }
    // Reaching the end with no element means an empty document; AppCompatResources catches the
    // exception, logs it and falls back to the framework.
    if (type != XmlPullParser.START_TAG) {
      throw new XmlPullParserException("No start tag found");
    }

    return parseRootTag(resources, parser, attrs, theme);
  }

  @NonNull
  private static ColorStateList parseRootTag(
      @NonNull final Resources resources, @NonNull final XmlPullParser parser,
      @NonNull final AttributeSet attrs, @Nullable final Resources.Theme theme)
      throws XmlPullParserException, IOException {
    final String name = parser.getName();
    if (!name.equals("selector")) {
      throw new XmlPullParserException(parser.getPositionDescription()
          + ": invalid color state list tag " + name);
    }
    return parseSelector(resources, parser, attrs, theme);
  }

  private static ColorStateList parseSelector(
      @NonNull final Resources resources, @NonNull final XmlPullParser parser,
      @NonNull final AttributeSet attrs, @Nullable final Resources.Theme theme)
      throws XmlPullParserException, IOException {
    // Items are direct children one level below the selector: a selector at depth 1 has its items
    // at depth 2.
    final int innerDepth = parser.getDepth() + 1;
    int[][] stateSpecs = new int[20][];
    int[] colors = new int[stateSpecs.length];
    int listSize = 0;
    int type;
    int depth;
    // Runs until the end of input or the selector's own closing tag, the only END_TAG found below
    // innerDepth.
    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
        && ((depth = parser.getDepth()) >= innerDepth
            || type != XmlPullParser.END_TAG)) {
      if (type != XmlPullParser.START_TAG || depth > innerDepth
          || !parser.getName().equals("item")) {
        continue;
      }
      TypedArray a =
          obtainAttributes(
              resources, theme, attrs,
              R.styleable.ColorStateListItem);
      final int baseColor =
          a.getColor(
              R.styleable
                  .ColorStateListItem_android_color,
              Color.MAGENTA);
      float alphaMod = 1.0f;
      // The framework alpha attribute wins over the library one; with neither, a factor of 1.0
      // keeps the color's own alpha.
      if (a.hasValue(
              R.styleable
                  .ColorStateListItem_android_alpha)) {
        alphaMod =
            a.getFloat(
                R.styleable
                    .ColorStateListItem_android_alpha,
                1.0f);
      } else if (a.hasValue(
          R.styleable
              .ColorStateListItem_alpha)) {
        alphaMod =
            a.getFloat(
                R.styleable
                    .ColorStateListItem_alpha,
                1.0f);
      }
      a.recycle();
      int numAttrs = 0;
      final int j = attrs.getAttributeCount();
      int[] stateSpec = new int[j];
      // Every attribute other than color and the two alphas counts as a state: a true value stores
      // the state id and a false one its negation, so state_pressed true and state_enabled false
      // give {pressed, -enabled}.
      for (int i = 0; i < j; i++) {
        final int stateResId = attrs.getAttributeNameResource(i);
        switch (stateResId) {
          case android.R.attr.color:
          case android.R.attr.alpha:
          case R.attr.alpha:
            break;
          default:
            stateSpec[numAttrs++] =
                attrs.getAttributeBooleanValue(i, false)
                    ? stateResId : -stateResId;
        }
      }
      // An item with only a color gets an empty spec, which ColorStateList treats as matching
      // every state, so items after it are never reached.
      stateSpec = StateSet.trimStateSet(stateSpec, numAttrs);

      // Apply alpha modulation
      final int color = modulateAlpha(baseColor, alphaMod);

      colors = GrowingArrayUtils.append(colors, listSize, color);
      stateSpecs = GrowingArrayUtils.append(stateSpecs, listSize, stateSpec);

      listSize++;
    }

    final int[] colorElements = new int[listSize];
    final int[][] stateSpecElements = new int[listSize][];
    System.arraycopy(colors, 0, colorElements, 0, listSize);
    System.arraycopy(stateSpecs, 0, stateSpecElements, 0, listSize);
    return new ColorStateList(stateSpecElements, colorElements);
  }

  private static TypedArray obtainAttributes(
      final Resources resources, final Resources.Theme theme, final AttributeSet set, final int[] attrs) {
    // Resources.obtainAttributes cannot resolve theme attribute references, while the theme path
    // can.
    return theme == null
        ? resources.obtainAttributes(
        set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
  }

  private static int modulateAlpha(final int color, final float alphaMod) {
    // Scales the existing alpha: 0x80FF0000 with a factor of 0.5 gives round(128 * 0.5) = 64, i.e.
    // 0x40FF0000.
    final int alpha = Math.round(Color.alpha(color) * alphaMod);
    return ColorUtils.setAlphaComponent(color, alpha);
  }

  private ColorStateListInflater() {
  }
}
