/*
 * Writes a subject's five half-year results into TextViews, coloured by points, grey for prognoses
 * and struck through when the result does not count, and plays a shrink-and-spring highlight when
 * a label's state changes. calcCode packs a value with its prognosis and contribution flags, and
 * the codes are stored on the Subject (code, codeCombined) so the next call can compare them. On
 * the first call for a subject the array is null, so labels are only formatted, not animated.
 * formatAchievement runs either at once or from HighlightAnimation's callback once the label has
 * faded out.
 */
package de.bellerio.abicalc.app.utils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Subject;

public class LabelAnimation {

    /**
     * Sixteen colour ints, indexed by points % 16 in formatAchievement.
     */
    public static final int[] color = {-65536, -60928, -57088, -50176, -43008, -34816, -1599488, -3691264, -5848320,
            -7222528, -8534272, -9846016, -11288796, -12600273, -14043078, -15617210};

    /**
     * Animates the given views and updates their values according to the new
     * arguments
     */
    public static void animateAchievement(final TextView[] txt, final Subject sub) {
        // Preferences come from the first label's context; txt needs indices 0 to 4.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(txt[0].getContext());
        final boolean show_trend = prefs.getBoolean("show_trend", true);
        final boolean show_comma = prefs.getBoolean("show_comma", false);

        boolean animate = true;

        if (sub.code == null) {
            sub.code = new int[5];
            animate = false;
        }

        for (int i = 0; i < 5; i++) {
            final int hj = i;
            final int hjl = sub.hjl[hj];
            float hjl_trend = sub.hjlTrend[hj];
            String hjl_txt;
            if (show_comma) {
                // The trend is cut, not rounded, to one decimal: 11.87 gives 118, then 11.8.
                hjl_txt = "" + (int) (hjl_trend * 10) / 10.0f;
            } else {
                hjl_txt = Integer.toString(hjl);
            }
            if (show_trend && !sub.prognosis[i]) {
                // An up arrow needs the trend plus 0.2, after Utils.round, to exceed the shown
                // value, a down arrow the trend minus 0.2 to fall below it; prognoses get no
                // arrow.
                if (Utils.round(hjl_trend + 0.2f) > hjl) {
                    hjl_txt += "↑";
                } else if (Utils.round(hjl_trend - 0.2f) < hjl) {
                    hjl_txt += "↓";
                }
            }
            final String final_hjl_txt = hjl_txt;
            // The code uses the trend times ten, so a change in its first decimal counts as a
            // change even when the integer result stays the same.
            final int code = calcCode((int) (hjl_trend * 10.0), sub.prognosis[hj], sub.contribution[hj]);

            final TextView label = txt[hj];
            // The new code is stored before the animation starts, so a repeated call with the same
            // state does not animate again.
            if (animate && code != sub.code[hj]) {
                sub.code[hj] = code;
                new HighlightAnimation(label) {
                    @Override
                    public void format() {
                        formatAchievement(label, sub, hj, hjl, final_hjl_txt);
                    }
                };
            } else {
                sub.code[hj] = code;
                formatAchievement(label, sub, hj, hjl, final_hjl_txt);
            }
        }
    }

    public static void animateKombAchievement(final TextView[] txt, final Subject sub) {
        boolean animate = true;

        if (sub.codeCombined == null) {
            sub.codeCombined = new int[5];
            animate = false;
        }

        for (int i = 0; i < 5; i++) {
            final int hj = i;
            final int hjl = sub.hjlCombined[hj];
            // The integer result times ten keeps these codes on the same scale as the trend codes.
            int code = calcCode(hjl * 10, sub.prognosis[hj], sub.contribution[hj]);

            final TextView label = txt[hj];
            if (animate && code != sub.codeCombined[hj]) {
                sub.codeCombined[hj] = code;
                new HighlightAnimation(label) {
                    @Override
                    public void format() {
                        formatAchievement(label, sub, hj, hjl, "" + hjl);
                    }
                };
            } else {
                sub.codeCombined[hj] = code;
                formatAchievement(label, sub, hj, hjl, "" + hjl);
            }
        }
    }

    private static void formatAchievement(TextView txt, Subject sub, int i, int hjl, String hjl_txt) {
        // Empty text for no result (negative) or for a prognosis while prognoses are hidden.
        if (hjl < 0 || (sub.prognosis[i] && LogicManager.hidePrognosis)) {
            txt.setText("");
        } else {
            txt.setText(hjl_txt);
            if (sub.contribution[i]) {
                // The flag is cleared or set each time, since the label keeps its paint flags from
                // earlier calls.
                txt.setPaintFlags(txt.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                txt.setPaintFlags(txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (sub.prognosis[i]) {
                txt.setTextColor(Color.GRAY);
            } else {
                int points = hjl;
                // Double-point subjects are halved to get a proper color
                if (sub.isDoublePoints(i)) {
                    // Example: 26 points become 13, giving color[13].
                    points /= 2;
                }
                // The modulo keeps the index within the 16 entries.
                txt.setTextColor(color[points % 16]);
            }
        }
    }

    /**
     * For non-negative values below 0x2000 the XOR just adds the flag bits, so any change of value
     * or flag gives a different code.
     */
    public static int calcCode(int hjl, boolean prog, boolean einb) {
        // Flag bits for contribution and prognosis on top of the value
        return (hjl ^ (einb ? 0x4000 : 0) ^ (prog ? 0x2000 : 0));
    }

    /**
     * Always animates; there is no stored code to compare.
     */
    public static void animateAbi(TextView label, final String value) {
        new HighlightAnimation(label) {
            @Override
            public void format() {
                label.setText(value);
            }
        };
    }

    /**
     * Fades the label out and shrinks it to half size over 300 ms, applies format(), then springs
     * it back with an overshoot. The view keeps its animator and listener, so the spring-back
     * drops the listener, or its end would start the spring-back again.
     */
    private static abstract class HighlightAnimation implements Animator.AnimatorListener {
        /**
         * Shared by all instances; tension 10 makes the spring-back overshoot strongly.
         */
        private static final OvershootInterpolator mOvershootInterpolator = new OvershootInterpolator(10);
        private TextView label;

        public HighlightAnimation(TextView label) {
            this.label = label;
            // Pivot at the centre so the label shrinks toward its middle.
            ViewHelper.setPivotX(label, label.getWidth() / 2);
            ViewHelper.setPivotY(label, label.getHeight() / 2);
            ViewPropertyAnimator.animate(label)
                    .alpha(0)
                    .setDuration(300)
                    .scaleX(0.5f)
                    .scaleY(0.5f)
                    .setListener(this);
        }

        public abstract void format();

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The text changes while the label is invisible and small.
            format();
            ViewPropertyAnimator.animate(label)
                    .setInterpolator(mOvershootInterpolator)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1)
                    .setListener(null);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled fade, e.g. when another animation starts on the same label, still
            // applies the format and restores the label.
            format();
            ViewPropertyAnimator.animate(label)
                    .setInterpolator(mOvershootInterpolator)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1)
                    .setListener(null);
        }
    }
}
