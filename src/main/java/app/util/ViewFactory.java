package app.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Views built in code for the loading indicator.
 */
public abstract class ViewFactory {

    /** A round spinner whose colour sweeps from clear to the accent colour, so its turning shows. */
    public static ImageView createSpinner(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setGradientType(GradientDrawable.SWEEP_GRADIENT);
        drawable.setColors(new int[]{AppConfig.accentColor & 0x00FFFFFF, AppConfig.accentColor});
        ImageView spinner = new ImageView(context);
        spinner.setImageDrawable(drawable);
        return spinner;
    }

    /** One turn a second around the view's centre, repeated until cleared. */
    public static Animation createSpinAnimation() {
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }
}
