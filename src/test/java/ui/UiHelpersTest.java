/*
 * Exercises the app's static UI helpers on real Robolectric contexts and views, feeding inputs
 * whose answers can be worked out by hand. savedStateHelpers calls the d_2 methods in order. The
 * other tests cover colour and alpha animation, interpolator endpoints, font loading through
 * FontProvider, the swipe delegate and the OTA version property. setUp gives every test a plain
 * resumed Activity to use as context.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ProviderInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.savedstate.d_2;

import com.google.android.material.behavior.SwipeDismissBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.animation.ArgbEvaluator;
import app.animation.ChildrenAlphaProperty;
import app.animation.Interpolators;
import app.update.TestPackages;
import device.FontProvider;
import fonts.TypefaceLoader;
import fonts.e_2;
import ota.info.OtaInfo;
import shadow.ShadowOption;
import shape.AlternateStrategy;
import shape.DefaultStrategy;
import shape.ShapeBackgroundDrawable;
import swipe.SwipeDismissDelegate;

/** The UI helper calls on real Android objects. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void savedStateHelpers() throws Exception {
        File file = File.createTempFile("pkg", ".zip", activity.getCacheDir());
        // Starting from no permissions at all means the rwxr-xr-x checked afterwards comes from
        // the call, not from the temp file's defaults.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("---------"));
        assertTrue(d_2.a(file));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        assertFalse(d_2.a(new File(file.getParent(), "missing")));

        assertTrue(d_2.b(1) instanceof AlternateStrategy);
        assertTrue(d_2.b(0) instanceof DefaultStrategy);
        // (0, 0) and (3, 4) give 5, the long side of a 3-4-5 triangle.
        assertEquals(5f, d_2.c(0, 0, 3, 4), 0f);

        TypedArray expected = activity.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        // The expected colour comes from the theme with the same fallback of 1, so the check holds
        // whether or not the theme sets colorAccent. layout_width resolves to nothing here, so the
        // default 7 comes back.
        assertEquals(expected.getColor(0, 1), d_2.d(activity, android.R.attr.colorAccent, 1));
        assertEquals(7, d_2.d(activity, android.R.attr.layout_width, 7));
        TextView view = new TextView(activity);
        assertEquals(expected.getColor(0, 1), d_2.e(view, android.R.attr.colorAccent));
        expected.recycle();
        // An attribute that does not resolve must throw IllegalArgumentException, and the message
        // must name the view's class.
        try {
            d_2.e(view, android.R.attr.layout_width);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("android.widget.TextView"));
        }

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setTitle("Updates");
        // This Toolbar extends the platform one, which adds its title as a TextView child. The
        // lookup finds that child by its text and gives null for text that no child shows.
        assertEquals("Updates", d_2.f(toolbar, "Updates").getText().toString());
        assertNull(d_2.f(toolbar, "Other"));

        // The zip holds a.txt and META-INF/m. Only the named entry's lines come back, without
        // their newlines, and an absent entry gives an empty list.
        byte[] zip = TestPackages.zip(TestPackages.entries("a.txt", "no", "META-INF/m", "k=v\nx=y\n"));
        assertEquals(Arrays.asList("k=v", "x=y"), d_2.g(new ByteArrayInputStream(zip), "META-INF/m"));
        assertTrue(d_2.g(new ByteArrayInputStream(zip), "absent").isEmpty());

        assertFalse(d_2.h());
        SystemProperties.set("ro.virtual_ab.enabled", "true");
        assertTrue(d_2.h());

        // Black at alpha 128, halved to 64, over white.
        assertEquals(0xFFBFBFBF, d_2.i(0xFFFFFFFF, 0x80000000, 0.5f));
        // 10 + (20 − 10) × 0.25 = 12.5, the same figure Interpolators.lerp gives below.
        assertEquals(12.5f, d_2.j(10, 20, 0.25f), 0f);
        // "a=b=c" splits at its first '=' only, and "plain" has no '=' and is dropped, which
        // leaves a and d. A null list gives null rather than an empty map.
        Map<String, String> map = d_2.k(Arrays.asList("a=b=c", "plain", "d=e"));
        assertEquals("b=c", map.get("a"));
        assertEquals(2, map.size());
        assertNull(d_2.k(null));

        ValueAnimator first = ValueAnimator.ofInt(0, 1).setDuration(200);
        first.setStartDelay(100);
        List<Animator> animators = new ArrayList<>(Arrays.asList(first, ValueAnimator.ofInt(0, 1).setDuration(250)));
        d_2.l(new AnimatorSet(), animators);
        // The first animator's duration becomes 300: its 100 ms delay plus its 200 ms, which also
        // ends later than the second animator's 250.
        assertEquals(300, animators.get(0).getDuration());

        ShapeBackgroundDrawable background = new ShapeBackgroundDrawable();
        FrameLayout outer = new FrameLayout(activity);
        FrameLayout inner = new FrameLayout(activity);
        View child = new View(activity);
        outer.addView(inner);
        inner.addView(child);
        outer.setElevation(2);
        inner.setElevation(3);
        child.setBackground(background);
        final int[] refreshes = {0};
        // View.setBackground makes the view the drawable's callback, so this counter is installed
        // after it to receive the invalidations itself.
        background.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) {
                refreshes[0]++;
            }

            public void scheduleDrawable(Drawable who, Runnable what, long when) { }

            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        d_2.m(child, 4f);
        // Setting the same elevation twice refreshes only once, so an unchanged value causes no
        // invalidation.
        d_2.m(child, 4f);
        assertEquals(4f, background.state.elevation, 0f);
        assertEquals(1, refreshes[0]);
        d_2.n(child, background);
        assertEquals(0f, background.state.parentElevation, 0f);
        background.state.shadowOption = new ShadowOption();
        background.state.shadowOption.enabled = true;
        // Without a shadow option parentElevation stayed 0. With one enabled it becomes 5, the
        // outer 2 plus the inner 3.
        d_2.n(child, background);
        assertEquals(5f, background.state.parentElevation, 0f);
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void animationHelpers() {
        // Black to white at 0.5 gives 0xBA (186), which is 255 × 0.5^(1/2.2), not the plain middle
        // 0x80. The alpha on the next line does mix straight: 0 to 255 gives 0x80.
        assertEquals(0xFFBABABA, ArgbEvaluator.instance.evaluate(0.5f, 0xFF000000, 0xFFFFFFFF));
        assertEquals(0x80000000, ArgbEvaluator.instance.evaluate(0.5f, 0x00000000, 0xFF000000));

        FrameLayout group = new FrameLayout(activity);
        group.addView(new View(activity));
        group.addView(new View(activity));
        // With the children at their default alpha the property reads 1. A set reaches every
        // child, and the read afterwards matches it.
        assertEquals(1f, ChildrenAlphaProperty.childrenAlpha.get(group), 0f);
        ChildrenAlphaProperty.childrenAlpha.set(group, 0.3f);
        assertEquals(0.3f, ChildrenAlphaProperty.childrenAlpha.get(group), 0f);
        assertEquals(0.3f, group.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.3f, group.getChildAt(1).getAlpha(), 0f);

        for (TimeInterpolator interpolator : new TimeInterpolator[]{Interpolators.linearInterpolator,
                Interpolators.emphasizedInterpolator, Interpolators.standardInterpolator,
                Interpolators.accelerateInterpolator, Interpolators.decelerateInterpolator}) {
            assertEquals(0f, interpolator.getInterpolation(0f), 0.01f);
            assertEquals(1f, interpolator.getInterpolation(1f), 0.01f);
        }
        // Easing out runs ahead of linear time at the middle; accelerating runs behind it.
        assertTrue(Interpolators.standardInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(Interpolators.emphasizedInterpolator.getInterpolation(0.5f) > 0.5f);
        assertTrue(Interpolators.accelerateInterpolator.getInterpolation(0.5f) < 0.5f);
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0f);
    }

    @Test
    public void typefaceFromFontProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.fonts";
        info.packageName = "com.example.fonts";
        info.name = FontProvider.class.getName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
        // The ProviderInfo registered above lets the package manager resolve test.fonts to
        // com.example.fonts. create(info) attaches FontProvider under that authority so the font
        // request reaches it.
        Robolectric.buildContentProvider(FontProvider.class).create(info);

        TypefaceLoader.TypefaceResult loaded = TypefaceLoader.loadTypeface("mono",
                activity, new e_2("test.fonts", "com.example.fonts", "DejaVuSansMono-Oblique"), 0);
        assertEquals(0, loaded.status);
        assertNotNull(loaded.typeface);
        // Cached by key: the request is not sent again.
        assertSame(loaded.typeface, TypefaceLoader.loadTypeface("mono",
                activity, new e_2("no.such.fonts", "com.example.fonts", "DejaVuSansMono-Oblique"), 0).typeface);

        // Each call uses a new key so the cache cannot answer. The expected codes are -1 when no
        // provider has the authority and -2 when the provider's package differs from the one
        // requested. 1 and 3 are the provider's font-not-found and malformed-query codes, for a
        // missing name and an empty one.
        assertEquals(-1, TypefaceLoader.loadTypeface("a", activity, new e_2("no.such.fonts", "x", "f"), 0).status);
        assertEquals(-2, TypefaceLoader.loadTypeface("b", activity, new e_2("test.fonts", "other", "f"), 0).status);
        assertEquals(1, TypefaceLoader.loadTypeface("c", activity, new e_2("test.fonts", "com.example.fonts", "Absent"), 0).status);
        assertEquals(3, TypefaceLoader.loadTypeface("d", activity, new e_2("test.fonts", "com.example.fonts", ""), 0).status);
    }

    @Test
    public void swipeDismissMovesTheViewAsideAndHidesIt() {
        SwipeDismissBehavior behavior = new SwipeDismissBehavior();
        SwipeDismissDelegate delegate = new SwipeDismissDelegate(behavior);
        View view = new View(activity);
        view.layout(0, 0, 300, 40);

        List<View> dismissed = new ArrayList<>();
        // A method reference to List.add fits the single-method listener and records each
        // dismissed view.
        behavior.listener = dismissed::add;

        // With c at 1 the test expects the 300-wide view to move a full width left, fade to 0 and
        // reach the listener. With c at 0 the left edge goes back to 0, and in right-to-left
        // layout c at 0 gives -300 again.
        behavior.c = 1;
        assertTrue(delegate.a(view, null));
        assertEquals(-300, view.getLeft());
        assertEquals(0f, view.getAlpha(), 0f);
        assertEquals(Arrays.asList(view), dismissed);

        behavior.c = 0;
        delegate.a(view, null);
        assertEquals(0, view.getLeft());

        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        delegate.a(view, null);
        assertEquals(-300, view.getLeft());
    }

    @Test
    public void otaVersionProperty() {
        // An unset property gives the empty string, not null, and a set value comes back
        // unchanged.
        assertEquals("", OtaInfo.getOtaVersion());
        SystemProperties.set("ro.build.version.ota", "PFX_11.A_0002_202301010000");
        assertEquals("PFX_11.A_0002_202301010000", OtaInfo.getOtaVersion());
    }
}
