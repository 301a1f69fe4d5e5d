/*
 * Slide-down and slide-up animation ids, copied from R.anim at compile time.
 */
package res;

import com.jalnetor.release.R;

/**
 * Animation resource ids.
 */
public abstract class AnimationRes {
    public static final int slideDown = R.anim.slide_down;
    public static final int slideUp = R.anim.slide_up;
}
