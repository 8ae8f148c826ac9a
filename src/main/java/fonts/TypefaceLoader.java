/*
 * Loads a typeface for a font request and reports either the typeface or an int status. A typeface
 * already cached under cacheKey is returned at once. Otherwise d_2.a fetches font entries, their
 * statuses are folded into one code, and only a fully successful set is built into a typeface and
 * cached. The static cache, executor, lock and pending-request map are shared by every caller.
 */
package fonts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import l.f_2;
import l.h_2;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TypefaceLoader {
    public static final f_2<String, Typeface> typefaceCache;
    public static final ExecutorService executor;
    public static final Object lock;
    public static final h_2<String, ArrayList<e0.a_2<TypefaceResult>>> pendingRequests;

    static {
        typefaceCache = new f_2<>(16);
        n_2 threadFactory = new n_2("fonts-androidx", 10);
        // With core size 0, maximum 1 and an unbounded queue, at most one named worker runs tasks
        // in order; it is created on demand and ends after 10 s idle.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 10000L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), threadFactory);
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
        lock = new Object();
        pendingRequests = new h_2<>();
    }

    public static TypefaceResult loadTypeface(String cacheKey, Context context, e_2 request, int style) {
        Typeface typeface = typefaceCache.a(cacheKey);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        } else {
            k_2 result;
            try {
                result = d_2.a(context, request, null);
            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException from the fetch gives status -1 and leaves the cache
                // untouched.
                return new TypefaceResult(-1);
            }

            int statusCode = result.a;
            int fontRequestStatus = 1;
            // Fetch code 0 with no entries gives 1, fetch code 1 gives -2 and any other fetch code
            // gives -3. With entries, the first nonzero entry status decides, negative statuses
            // become -3, and all zeros give 0.
            if (statusCode == 0) {
                l_2[] fontInfo = result.b;
                if (fontInfo != null && fontInfo.length != 0) {
                    int length = fontInfo.length;
                    int index = 0;

                    while(true) {
                        if (index >= length) {
                            fontRequestStatus = 0;
                            break;
                        }

                        // For example, entry statuses [0, 2, -5] stop at index 1 and give 2, [0,
                        // -4] gives -3, and [0, 0] runs past the end and gives 0.
                        fontRequestStatus = fontInfo[index].e;
                        if (fontRequestStatus != 0) {
                            if (fontRequestStatus < 0) {
                                fontRequestStatus = -3;
                            }
                            break;
                        }

                        ++index;
                    }
                } else {
                    fontRequestStatus = 1;
                }
            } else {
                fontRequestStatus = statusCode == 1 ? -2 : -3;
            }

            if (fontRequestStatus != 0) {
                return new TypefaceResult(fontRequestStatus);
            } else {
                // Only an all-zero set reaches this point; a null build result gives -3 and
                // nothing is cached.
                Typeface typeface2 = y.d_2.a.b(context, null, result.b, style);
                if (typeface2 != null) {
                    typefaceCache.b(cacheKey, typeface2);
                    return new TypefaceResult(typeface2);
                } else {
                    return new TypefaceResult(-3);
                }
            }
        }
    }

    /**
     * Status 0 always comes with a typeface, while the int constructor leaves typeface null.
     */
    public static final class TypefaceResult {
        public final Typeface typeface;
        public final int status;

        @SuppressLint("WrongConstant")
        public TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.status = 0;
        }

        public TypefaceResult(int status) {
            this.typeface = null;
            this.status = status;
        }
    }
}
