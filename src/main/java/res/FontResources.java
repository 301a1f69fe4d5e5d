/*
 * Three font ids, each copied from R.font at compile time.
 */
package res;

import com.jalnetor.release.R;

/**
 * Font resource ids.
 */
public abstract class FontResources {
    public static final int primary = R.font.primary;
    public static final int secondary = R.font.secondary;
    public static final int tertiary = R.font.tertiary;
}
