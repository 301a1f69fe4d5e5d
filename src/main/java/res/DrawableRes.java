/*
 * Each constant copies a generated R.drawable id, so a missing or renamed drawable file fails to
 * compile here.
 */
package res;

import com.jalnetor.release.R;

/**
 * Drawable resource ids, under the names the dialogs use.
 */
public abstract class DrawableRes {
    public static final int gameLogo = R.drawable.game_logo;
    public static final int iconUser = R.drawable.ic_user;
    public static final int iconLock = R.drawable.ic_lock;
    public static final int iconClose = R.drawable.ic_close;
    /**
     * iconVisibilityOn/Off and ic_eye/ic_eye_off hold the same two ids, so replacing either image
     * changes what both pairs show.
     */
    public static final int iconVisibilityOn = R.drawable.ic_eye;
    public static final int iconVisibilityOff = R.drawable.ic_eye_off;
    public static final int ic_eye = R.drawable.ic_eye;
    public static final int ic_eye_off = R.drawable.ic_eye_off;
    /**
     * These snake_case constants keep the resource file's own name.
     */
    public static final int ic_key_round = R.drawable.ic_key_round;
    public static final int ic_calendar = R.drawable.ic_calendar;
    public static final int ic_dropdown = R.drawable.ic_dropdown;
    public static final int ic_identity_card = R.drawable.ic_identity_card;
    public static final int ic_mail = R.drawable.ic_mail;
    public static final int ic_phone = R.drawable.ic_phone;
}
