/*
 * Builds the setup wizard's page sequence: the constructor hands the context to
 * AbstractWizardModel, and onNewRootPageList publishes that context and returns seven pages in
 * order, from year through Abitur, each given this model.
 */
package de.bellerio.abicalc.app.model;

import android.content.Context;

import de.bellerio.abicalc.app.activity.SetupActivity;
import de.bellerio.abicalc.app.fragment.PageAbitur;
import de.bellerio.abicalc.app.fragment.PageConfig;
import de.bellerio.abicalc.app.fragment.PageDecision;
import de.bellerio.abicalc.app.fragment.PageFaculty;
import de.bellerio.abicalc.app.fragment.PageForeignLang;
import de.bellerio.abicalc.app.fragment.PageProfil;
import de.bellerio.abicalc.app.fragment.PageYear;
import de.bellerio.abicalc.app.wizard.model.AbstractWizardModel;
import de.bellerio.abicalc.app.wizard.model.PageList;

/**
 * Specifies all pages in the wizard.
 */
public class WizardModel extends AbstractWizardModel {

    public WizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        // Assigned before any page is constructed, so SetupActivity.context is already set while
        // the page constructors run; each new root list overwrites it.
        SetupActivity.context = mContext;
        return new PageList(
                new PageYear(this),
                new PageFaculty(this),
                new PageForeignLang(this),
                new PageDecision(this),
                new PageProfil(this),
                new PageConfig(this),
                new PageAbitur(this)
        );
    }
}
