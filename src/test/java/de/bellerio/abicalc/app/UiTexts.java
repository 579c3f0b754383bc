/*
 * Collects texts by walking the view tree depth-first, visiting children in index order. It skips
 * empty texts and whole subtrees under any view that is not visible. joined() puts the same texts
 * on separate lines, ready for contains or startsWith checks.
 */
package de.bellerio.abicalc.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the texts of every shown TextView under a view, in layout order. */
public final class UiTexts {

    private UiTexts() {
    }

    public static List<String> of(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static String joined(View root) {
        return String.join("\n", of(root));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden parent hides its whole subtree, even children that are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so list indexes count only the words actually shown.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
