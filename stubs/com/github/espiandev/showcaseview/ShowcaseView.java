/*
 * Small working stand-in, written for this project, for a library that no registry serves.
 * It holds only the members this app calls.
 */
package com.github.espiandev.showcaseview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * First-start tutorial overlay. Added to a FrameLayout it covers the screen with a dark veil and
 * a short hint and takes every touch. A tap removes it and tells the listener, once.
 */
public class ShowcaseView extends FrameLayout {
    private OnShowcaseEventListener listener;

    public interface OnShowcaseEventListener {
        void onShowcaseViewHide(ShowcaseView showcaseView);
    }

    public ShowcaseView(Context context) {
        super(context);
        setBackgroundColor(0xCC000000);

        TextView hint = new TextView(context);
        hint.setText("Willkommen! Über das Menü links wählst du deine Fächer, mit + trägst du Noten ein. Tippe, um fortzufahren.");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        hint.setGravity(Gravity.CENTER);
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        hint.setPadding(pad, pad, pad, pad);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Clickable, so the overlay consumes all touches and nothing below reacts.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener l) {
        listener = l;
    }

    private void hide() {
        // A second tap queued before the first was handled finds the view already gone.
        if (getVisibility() == GONE) {
            return;
        }
        setVisibility(GONE);
        ((ViewGroup) getParent()).removeView(this);
        listener.onShowcaseViewHide(this);
    }
}
