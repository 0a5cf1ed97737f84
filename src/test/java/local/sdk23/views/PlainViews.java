package local.sdk23.views;

import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Views of a given size without a window, theme or resources: a view group built through the
 * no-argument constructor the sandbox adds, sized with setRight and setBottom. A test that uses
 * it names {@link Properties} in its {@code @SandboxConfig(shadows = …)}.
 */
public final class PlainViews {
    /**
     * Holds only static members; it is never instantiated.
     */
    private PlainViews() {}

    /** System properties with no values, so that android.os.Build initializes in the sandbox. */
    @Implements(SystemProperties.class)
    public static class Properties {
        @Implementation
        protected static String native_get(String key) {
            // Without a default, every key reads "unknown". The other overloads return the
            // caller's default.
            return "unknown";
        }

        @Implementation
        protected static String native_get(String key, String def) {
            return def;
        }

        @Implementation
        protected static int native_get_int(String key, int def) {
            return def;
        }

        @Implementation
        protected static long native_get_long(String key, long def) {
            return def;
        }

        @Implementation
        protected static boolean native_get_boolean(String key, boolean def) {
            return def;
        }
    }

    /** A view group of the given size, laid out right to left or left to right. */
    public static ViewGroup sized(int width, int height, boolean rtl) {
        // ViewGroup's onLayout is abstract; this group has no children to place.
        ViewGroup group = new ViewGroup() {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {}
        };
        // Left and top stay 0, so sized(100, 50, false) gives a group 100 wide and 50 high.
        group.setRight(width);
        group.setBottom(height);
        ApplicationInfo info = new ApplicationInfo();
        info.targetSdkVersion = android.os.Build.VERSION_CODES.M;
        // The flag lets a right-to-left direction take effect rather than resolving to left to
        // right.
        info.flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        // The base context is null, so any context call other than getApplicationInfo fails.
        group.mContext = new ContextWrapper(null) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
        // Set after mContext so that resolving the direction sees the application info.
        group.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return group;
    }
}
