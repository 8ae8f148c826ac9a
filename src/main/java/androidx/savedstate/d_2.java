/*
 * Static helpers that do not share state, grouped in one class. Some work on files and system
 * settings: setting a file to mode 755, reading the lines of one entry in a zip stream, turning
 * key=value lines into a map, and reading the virtual A/B property. Others support views and
 * animation: picking a strategy, resolving theme attributes, compositing colors, pushing elevation
 * into a ShapeBackgroundDrawable, finding a toolbar title view, interpolating, and padding an
 * AnimatorSet. The list that g returns has the type that k accepts, so zip-entry lines can be
 * parsed into key/value pairs in two calls.
 */
package androidx.savedstate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import shadow.ShadowOption;
import shape.AlternateStrategy;
import shape.DefaultStrategy;
import shape.ShapeBackgroundDrawable;
import strategy.Strategy;
import theme.ThemeAttributes;
import util.ColorMath;
import strings.StringUtil;

public class d_2 {

  /**
   * Returns false when the file is missing, its absolute path is empty, or setting permissions
   * throws IOException; otherwise it returns true after the change.
   */
  public static boolean a(File file) {
    //更改权限
    PosixFilePermission[] posixFilePermission = new PosixFilePermission[7];
    // These seven flags give owner read/write/execute and read/execute to group and others, which
    // is mode 755.
    posixFilePermission[0] = PosixFilePermission.OWNER_READ;
    posixFilePermission[1] = PosixFilePermission.OWNER_WRITE;
    posixFilePermission[2] = PosixFilePermission.OWNER_EXECUTE;
    posixFilePermission[3] = PosixFilePermission.GROUP_READ;
    posixFilePermission[4] = PosixFilePermission.GROUP_EXECUTE;
    posixFilePermission[5] = PosixFilePermission.OTHERS_READ;
    posixFilePermission[6] = PosixFilePermission.OTHERS_EXECUTE;

    if (!file.exists()) {
      Log.d("ABUpdateUtils", "file " + file.getName() + " not exists");
      return  false;
    }
    String dir = file.getAbsolutePath();
    if (TextUtils.isEmpty(dir)) {
      Log.d("ABUpdateUtils", "dir is empty!");
      return  false;
    }

    File file_top = new File(dir);
    if (!file_top.exists()) {
      Log.d("ABUpdateUtils", StringUtil.concat("file ", dir, " not exists"));
      return false;
    }

    try {
      Set<PosixFilePermission> perms = new HashSet<>();
      Path path = Paths.get(dir);
      for (int i = 0; i < posixFilePermission.length; i++) {
        perms.add(posixFilePermission[i]);
      }
      //把表示权限权限的set集合添加路径中，目的是改变该file文件权限
      Files.setPosixFilePermissions(path, perms);
      Log.d("ABUpdateUtils", "change permission success :" + dir);
    } catch (IOException e) {
      Log.d("ABUpdateUtils", "change permission failed !");
      e.printStackTrace();
      return false;
    }


    return true;
  }

  /**
   * Code 1 gives an AlternateStrategy, while 0 and every other value fall through to a
   * DefaultStrategy; each call creates a new instance.
   */
  public static Strategy b(int arrivePresetStrategy) {
    switch (arrivePresetStrategy) {
      case 1:
        return new AlternateStrategy();
      case 0:
      default:
        return new DefaultStrategy();
    }
  }

  public static int e(View view, int attr) {
    // Resolves the attribute against the view's own context and passes the view's canonical class
    // name along to ThemeAttributes.
    return ThemeAttributes.resolveInt(view.getContext(), attr, view.getClass().getCanonicalName());
  }


  public static int i(int baseColor, int colorAlpha, float alphaMultiplier) {
    // Only the overlay's alpha is scaled before compositing over baseColor; for example, alpha 200
    // with multiplier 0.5 becomes Math.round(100.0) = 100.
    int multipliedColorAlpha =
      ColorMath.setAlpha(colorAlpha, Math.round(Color.alpha(colorAlpha) * alphaMultiplier));
    return ColorMath.composite(multipliedColorAlpha, baseColor);
  }

  /**
   * Stores the value as the drawable's elevation. Other background types are ignored.
   */
  public static void m(View view, float elevation) {
    Drawable background = view.getBackground();
    if (background instanceof ShapeBackgroundDrawable) {
      ShapeBackgroundDrawable backgroundDrawable = (ShapeBackgroundDrawable) background;
      ShapeBackgroundDrawable.State shapeDrawableState = backgroundDrawable.state;
      // The refresh runs only when the stored value actually changes, so setting the same
      // elevation again costs nothing.
      if (shapeDrawableState.elevation != elevation) {
        shapeDrawableState.elevation = elevation;
        backgroundDrawable.refreshState();
      }
    }
  }
  /**
   * Does nothing unless the drawable has a shadow option that is enabled. Otherwise it adds up the
   * elevation of every View ancestor, stopping at the first parent that is not a View or is null.
   * For example, ancestors with elevations 4 and 2 store 6 as parentElevation.
   */
  public static void n(View view, ShapeBackgroundDrawable backgroundDrawable) {
    ShadowOption drawableShadowOption = backgroundDrawable.state.shadowOption;

    boolean hasDrawableShadow = drawableShadowOption != null && drawableShadowOption.enabled;
    if (!hasDrawableShadow) {
      return;
    }

    float combinedElevation = 0;
    ViewParent parent = view.getParent();
    while (parent instanceof View) {
      View parentView = (View) parent;
      combinedElevation += parentView.getElevation();
      parent = parentView.getParent();
    }

    ShapeBackgroundDrawable.State shapeDrawableState = backgroundDrawable.state;
    if (shapeDrawableState.parentElevation != combinedElevation) {
      shapeDrawableState.parentElevation = combinedElevation;
      backgroundDrawable.refreshState();
    }
  }
  public static float c(float x1, float y1, float x2, float y2) {
    // Euclidean distance between two points; for example, (0,0) to (3,4) gives 5.
    return (float) Math.hypot(x2 - x1, y2 - y1);
  }

  public static int d(Context context, int attrResId, int fallback) {
    TypedValue value = ThemeAttributes.resolve(context, attrResId);
    if (value != null) {
      // Returns the raw data word of the resolved value without checking its type, and returns
      // fallback only when resolution gives null.
      return value.data;
    }
    return fallback;
  }
  /**
   * Searches only the toolbar's direct children and returns the first TextView whose text equals
   * the title; TextUtils.equals treats two nulls as equal. Returns null when no child matches.
   */
  public static TextView f(Toolbar toolbar, CharSequence title) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (!(child instanceof TextView)) {
        continue;
      }
      TextView candidate = (TextView) child;
      if (TextUtils.equals(candidate.getText(), title)) {
        return candidate;
      }
    }
    return null;
  }



  /**
   * Only the first entry whose name matches is read. The list stays empty when no entry matches,
   * and an IOException partway through keeps the lines read so far. Closing the try resource also
   * closes the supplied input stream.
   */
  public static List<String> g(InputStream inputStream, String targetEntryName) {
    List<String> resultList = new ArrayList<>();

    try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
      ZipEntry entry;
      while ((entry = zipInputStream.getNextEntry()) != null) {
        if (targetEntryName.equals(entry.getName())) {
          // ZipInputStream reports end of stream at the end of the current entry, so the Scanner
          // sees only this entry's lines.
          Scanner s = new Scanner(zipInputStream);
          while (s.hasNextLine()) {
            String line = s.nextLine();
            Log.d("ABUpdateUtils", "getZipFileContentInputStream line = " + line);

            resultList.add(line);
          }
          // Closing the Scanner also closes the zip stream beneath it, so no later entry could be
          // read; the break that follows is therefore needed.
          s.close();

          // 目标文件已找到并处理，退出循环
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return resultList;
  }


  /**
   * 是否支持动态虚拟分区
   * ro.virtual_ab.enabled=true
   */
  public static boolean h() {
    // Defaults to false when the property is not set.
    boolean support = SystemProperties.getBoolean("ro.virtual_ab.enabled", false) ;
    Log.d("ABUpdateUtils", "isSupportABUpdate support = " + support);

    return support;
  }

  public static float j(float startValue, float endValue, float amount) {
    // Returns startValue at amount 0 and endValue at 1; amount is not clamped. For example, 10 to
    // 20 at 0.25 gives 12.5.
    return amount * endValue + (1.0F - amount) * startValue;
  }

  public static Map<String, String> k(List<String> list) {
    if (list == null) {
      // A null list gives null rather than an empty map.
      return  null;
    }

    Map<String, String> map = new HashMap<>();
    for (String line : list) {
      // The line is split at its first '=', so "a=b=c" gives key "a" and value "b=c". Lines
      // without '=' are skipped, and a repeated key keeps the last value.
      if (line.contains("=")) {
        int index = line.indexOf("=");
        String key = line.substring(0, index);
        String value = line.substring(index + 1);

        map.put(key, value);
      }

    }
    return map;
  }


  /**
   * The total is the largest start delay plus duration; for example, (delay 0, 300 ms) and (delay
   * 100, 300 ms) give 400. The padding animator is added to the caller's list, so that list must
   * be modifiable.
   */
  public static void l(AnimatorSet animatorSet, List<Animator> animators) {
    long totalDuration = 0;
    int size = animators.size();
    for (int index = 0; index < size; index++) {
      Animator animator = animators.get(index);
      long delay = animator.getStartDelay();
      long duration = animator.getDuration();
      totalDuration = Math.max(totalDuration, delay + duration);
    }

    // Creates a value animator that does nothing but waits for the total duration, so that this
    // animator set will play the child animators together and wait for the total duration.
    Animator delayAnimator = ValueAnimator.ofInt(0, 0);
    delayAnimator.setDuration(totalDuration);
    animators.add(0, delayAnimator);
    animatorSet.playTogether(animators);
  }

}
