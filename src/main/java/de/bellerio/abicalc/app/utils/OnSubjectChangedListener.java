/*
 * Callbacks for a Subject that has changed or should change.
 */
package de.bellerio.abicalc.app.utils;

import de.bellerio.abicalc.app.model.Subject;

public interface OnSubjectChangedListener {

    void onSubjectChanged(Subject sub);

    void onSubjectShouldChange(Subject sub);
}
