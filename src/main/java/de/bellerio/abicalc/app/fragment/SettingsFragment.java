/*
 * Settings screen that reflects the static state in LogicManager and Achievement and writes
 * changes back to it. onCreate loads the data if the subject list is still null, then builds the
 * preference tree and fills the subject-dependent parts through setOptionsForAbiSubjects and
 * setProfilSubjects. Clicks on preferences start a backup, an import through a file picker (after
 * a storage permission check), or external intents. Preference changes are handled in
 * onSharedPreferenceChanged: each change updates the static state, saves through DataManager and,
 * where subjects change, rebuilds both subject sections. The listener is registered only between
 * onResume and onPause.
 */
package de.bellerio.abicalc.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.michaelflisar.licenses.SupportDialogFragment;
import com.michaelflisar.licenses.dialog.LicensesDialog;
import com.michaelflisar.licenses.licenses.LicenseEntry;
import com.michaelflisar.licenses.licenses.Licenses;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.dialog.AbiSubjectTypPicker;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;
import de.bellerio.abicalc.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code for backup; onRequestPermissionsResult runs the backup when this code is
     * granted.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Request code for import; when granted, the file picker is opened instead of a backup.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private AbiSubjectTypPicker sprache, weiteres, gw;
    private ListPreference prognosis;
    private PreferenceCategory profil;
    /**
     * Dialog preference clicked last; its key and dialog state are saved so the dialog can be
     * reopened after recreation.
     */
    private SupportDialogFragment lastOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both subject sections iterate LogicManager.subjectList, so it has to be loaded before
        // they are built.
        if (LogicManager.subjectList == null) {
            DataManager.get().load();
        }
        // The host has to be an AppCompatActivity with a support action bar, or the cast or the
        // calls below fail.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.preferences);
        sprache = (AbiSubjectTypPicker) findPreference("pref_sprache");
        gw = (AbiSubjectTypPicker) getPreferenceScreen().findPreference("pref_gw");
        weiteres = (AbiSubjectTypPicker) getPreferenceScreen().findPreference("pref_5abi");
        CheckBoxPreference prog = (CheckBoxPreference) getPreferenceScreen().findPreference("create_prognosis");
        prognosis = (ListPreference) getPreferenceScreen().findPreference("create_prognosis_with");
        CheckBoxPreference hide_prognosis = (CheckBoxPreference) getPreferenceScreen().findPreference("hide_prognosis");
        profil = (PreferenceCategory) getPreferenceScreen().findPreference("pref_profil");
        LicensesDialog licences = (LicensesDialog) getPreferenceScreen().findPreference("pref_licence");
        licence(licences);
        Preference version = getPreferenceScreen().findPreference("pref_version");
        String versionName = Utils.getAppVersionInfo(getActivity()).versionName;
        version.setSummary("Version " + versionName);
        prog.setChecked(LogicManager.createPrognosis);
        prognosis.setSummary(Achievement.prognosis + " Punkte");
        // List index counts down from 15: a prognosis of 15 is index 0 and a prognosis of 9 is
        // index 6.
        prognosis.setValueIndex(15 - Achievement.prognosis);
        hide_prognosis.setChecked(LogicManager.hidePrognosis);

        // Gives each picker a reference back to this fragment.
        sprache.pref = this;
        weiteres.pref = this;
        gw.pref = this;
        setOptionsForAbiSubjects();
        setProfilSubjects();

        // The key written by onSaveInstanceState names the dialog preference that was showing; it
        // is looked up and reopened with its saved state.
        if (savedInstanceState != null) {
            String key = savedInstanceState.getString("last");
            lastOpened = (SupportDialogFragment) findPreference(key);
            if (lastOpened != null) {
                lastOpened.show(savedInstanceState);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Super runs first and its result is returned unchanged; the key checks below only add
        // side effects.
        boolean ret = super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof SupportDialogFragment) {
            lastOpened = (SupportDialogFragment) preference;
        }

        if (preference.getKey().equals("pref_import")) {
            // Import uses the read request code, so a granted permission leads to the file picker
            // and not to a backup.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                showFilePicker();
            }
        } else if (preference.getKey().equals("pref_backup")) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // Permission already held, so the backup runs at once.
                DataManager.Backup(getActivity());
            }
        } else if (preference.getKey().equals("pref_rate")) {
            rate();
        } else if (preference.getKey().equals("pref_share")) {
            share();
        } else if (preference.getKey().equals("pref_contact")) {
            contact();
        } else if (preference.getKey().equals("pref_donate")) {
            donate();
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each code resumes the action that waited for permission; a denial or an empty result
        // array does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    DataManager.Backup(getActivity());
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showFilePicker();

                }
                return;
            }
        }
    }

    /**
     * Registers the library license entries shown by the license dialog preference.
     */
    private void licence(LicensesDialog licences) {
        Licenses.init(getActivity());
        List<LicenseEntry> list = new ArrayList<>();
        list.add(Licenses.createLicense("TechFreak", "1.0", "WizardPager", ""));
        list.add(Licenses.createLicense("soarcn", "1.1", "UndoBar", "Copyright 2011, 2014 Liao Kai"));
        list.add(Licenses.createLicense("amlcurran", "1.0", "ShowcaseView", ""));
        list.add(Licenses.createLicense("JakeWharton", "2.4.0", "NineOldAndroids", "Copyright 2012 Jake Wharton"));
        list.add(Licenses.createLicense("iPaulPro", "", "aFileChooser", "Copyright (C) 2011 - 2013 Paul Burke"));
        list.add(Licenses.createLicense("MichaelFlisar", "1.0", "LicensesDialog", "Copyright 2013 Michael Flisar"));
        list.add(Licenses.createLicense("makovkastar", "1.0.6", "FloatingActionButton", "Copyright (c) 2014 Oleksandr Melnykov"));
        licences.setLicences(list);
    }

    private void donate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_donate)
                .setTitle("Unterstützen")
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    private void contact() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:feedback@mail.example"));
        // Without an app that handles mailto, a short toast is shown instead of crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "Keine E-Mail-App gefunden", Toast.LENGTH_SHORT).show();
        }
    }

    private void share() {
        String appPackageName = getActivity().getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The store link is built from this app's package name.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Schau dir mal die App an. Damit kann ich meine Punkte vom Abi einfach verwalten. http://play.google.com/store/apps/details?id=" + appPackageName);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void rate() {
        String appPackageName = getActivity().getPackageName();
        // Tries the market scheme first and falls back to the web store link when no app handles
        // it.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void showFilePicker() {
        Intent target = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(
                target, "Wähle eine Datei");
        // Request code 1 is the one onActivityResult checks for an import.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Only a successful pick reaches DataManager.Import; the activity is finished when
                // the import reports success. Super is called for every request code.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    if (DataManager.Import(getActivity(), uri)) {
                        getActivity().finish();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the profile section from scratch. There is one list entry for each subject that has
     * no fixed assignment and is not an Abitur subject, plus a trailing "add" entry. The key
     * suffix is the subject's index in subjectList, which onSharedPreferenceChanged parses back,
     * so the section has to be rebuilt whenever the list changes.
     */
    public void setProfilSubjects() {
        profil.removeAll();
        for (Subject sub : LogicManager.subjectList) {
            if (!sub.hasFixedBel() && sub.getAbitur() == SubjectInfo.NO_ABI) {
                ListPreference lp = new ListPreference(getActivity());
                lp.setKey("pref_profil_" + LogicManager.subjectList.indexOf(sub));
                lp.setTitle(sub.toString());
                // Profile subjects use their assignment value directly as the entry index; other
                // subjects map BEL_A to index 0 and every other value to index 1.
                if (sub.getArt() == SubjectInfo.PROFIL) {
                    lp.setEntries(R.array.belegung_pro);
                    lp.setEntryValues(R.array.belegung_val_pro);
                    lp.setValueIndex(sub.getBelegung());
                } else {
                    lp.setEntries(R.array.belegung);
                    lp.setEntryValues(R.array.belegung_val);
                    lp.setValueIndex(sub.getBelegung() == SubjectInfo.BEL_A ? 0 : 1);
                }
                lp.setDialogTitle("Belegung");
                // Overwrites the value chosen by setValueIndex with the assignment as a string;
                // that string is what the change handler parses.
                lp.setValue("" + sub.getBelegung());
                setProfilSummary(lp, sub.getBelegung());
                profil.addPreference(lp);
            }
        }
        ListPreference lp = new ListPreference(getActivity());
        lp.setKey("pref_new_profil");
        lp.setTitle("Profilfach hinzufügen");
        // Entries cover numbers 1 to 53, with names from SubjectInfo.getName(4, i); the entry
        // value is the number, which the pref_new_profil branch parses.
        String[] profs = new String[53];
        String[] vals = new String[53];
        for (int i = 1; i < 54; ++i) {
            profs[i - 1] = SubjectInfo.getName(4, i);
            vals[i - 1] = "" + i;
        }
        lp.setEntries(profs);
        lp.setEntryValues(vals);
        lp.setValueIndex(0);
        lp.setDialogTitle("Neues Profilfach");
        profil.addPreference(lp);
    }

    /**
     * Fills the three Abitur pickers. The first language marked for the Abitur sets the language
     * summary and is taken out of the "other" list. For the gsw list, the first marked subject
     * wins unless a later one matches isTyp(1, 11), which then replaces it. The first remaining
     * marked subject sets the other summary. Any ADDITUM subject changes which lists are offered.
     */
    public void setOptionsForAbiSubjects() {
        ArrayList<Subject> langItems = SubjectInfo.getLanguageAbiturChoices(LogicManager.subjectList);
        ArrayList<Subject> gswItems = SubjectInfo.getGswAbiturChoices(LogicManager.subjectList);
        ArrayList<Subject> otherItems = SubjectInfo.getOtherAbiturChoices(LogicManager.subjectList);
        boolean additum = false, spAdd = false;

        for (Subject language : langItems) {
            if (language.getAbitur() != SubjectInfo.NO_ABI) {
                otherItems.remove(language);
                sprache.setSummary(language.toSplitString() + " (" + language.getAbiturTypeText() + ")");
                break;
            }
        }
        Subject gabi = null;
        for (Subject gsw : gswItems) {
            if (gsw.getAbitur() != SubjectInfo.NO_ABI) {
                // Once gabi is set, only a subject matching isTyp(1, 11) can replace it, so the
                // last such match ends up in the summary.
                if (gabi == null || gsw.isTyp(1, 11)) {
                    otherItems.remove(gsw);
                    gabi = gsw;
                    gw.setSummary(gsw.toSplitString() + " (" + gsw.getAbiturTypeText() + ")");
                }
            }
        }
        for (Subject sub : otherItems) {
            if (sub.getAbitur() != SubjectInfo.NO_ABI) {
                weiteres.setSummary(sub.toSplitString() + " (" + sub.getAbiturTypeText() + ")");
                break;
            }
        }

        // Check for additum subjects
        for (Subject sub : LogicManager.subjectList) {
            if (sub.getArt() == SubjectInfo.ADDITUM) {
                additum = true;
                if (sub.getNum() == 3) {
                    spAdd = true;
                }
            }
        }
        // With an ADDITUM number 3, the other list becomes the subjects matching isTyp(1, 7), and
        // PROFIL numbers 46 and 53 are dropped from the gsw list. With any other additum, type
        // choice is switched off and the other picker gets a null list.
        if (additum) {
            if (spAdd) {
                otherItems = new ArrayList<>();
                for (Subject sub : LogicManager.subjectList) {
                    if (sub.isTyp(1, 7)) {
                        otherItems.add(sub);
                        // Set for each match, so the summary shows the last matching subject.
                        weiteres.setSummary(sub.toSplitString() + " (" + sub.getAbiturTypeText() + ")");
                    }
                    if (sub.getArt() == SubjectInfo.PROFIL) {
                        if (sub.getNum() == 46 || sub.getNum() == 53) {
                            gswItems.remove(sub);
                        }
                    }
                }
                weiteres.setList(otherItems);
            } else {
                sprache.setHasTypChoice(false);
                gw.setHasTypChoice(false);
                weiteres.setList(null);
            }
        } else {
            weiteres.setList(otherItems);
        }
        sprache.setList(langItems);
        gw.setList(gswItems);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // An empty key stands for "no dialog to restore"; only a dialog that is actually showing
        // saves its state and its key.
        if (lastOpened == null) {
            b.putString("last", "");
        } else if (lastOpened.isShowing()) {
            lastOpened.onSaveDialogInstanceState(b);
            b.putString("last", lastOpened.getKey());
        } else {
            b.putString("last", "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register a listener for changes in SharedPreferences
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister the listener for changes in SharedPreferences
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch copies the new value into static state, forces a recalculation and saves.
        if (key.equals("create_prognosis")) {
            LogicManager.createPrognosis = sharedPreferences.getBoolean("create_prognosis", true);
            LogicManager.forceReCalc();
            DataManager.get().save();
        } else if (key.equals("create_prognosis_with")) {
            // The list stores its value as a string, so it is parsed; "9" is used when it is
            // missing.
            Achievement.prognosis = Integer.parseInt(sharedPreferences.getString("create_prognosis_with", "9"));
            prognosis.setSummary(Achievement.prognosis + " Punkte");
            LogicManager.forceReCalc();
            DataManager.get().save();
        } else if (key.equals("hide_prognosis")) {
            LogicManager.hidePrognosis = sharedPreferences.getBoolean("hide_prognosis", false);
            LogicManager.forceReCalc();
            DataManager.get().save();
        } else if (key.startsWith("pref_profil_")) {
            ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);
            // "-2" marks a missing value. Removing the key below fires this listener again; that
            // call gets -2 and is ignored.
            String val = sharedPreferences.getString(key, "-2");
            int bel = Integer.parseInt(val);
            // Drops the 12-character "pref_profil_" prefix, e.g. "pref_profil_5" gives index 5.
            int ind = Integer.parseInt(key.substring(12));
            if (bel != -2) {
                // Value -1 deletes the subject. The removed object is kept for the undo action,
                // which appends it at the end of the list rather than at its old index.
                if (bel == -1) {
                    sharedPreferences.edit().remove(key).commit();
                    final Subject sub = LogicManager.subjectList.get(ind);
                    LogicManager.subjectList.remove(ind);

                    Snackbar.make(getActivity().getWindow().getDecorView(), sub.toString() + " wurde gelöscht", Snackbar.LENGTH_LONG)
                            .setAction("Rückgängig", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LogicManager.subjectList.add(sub);
                                    DataManager.get().save();
                                    setProfilSubjects();
                                    setOptionsForAbiSubjects();
                                }
                            }).show();

                    // Removal shifts the indices of later subjects, so the keys are rebuilt.
                    setProfilSubjects();
                } else {
                    setProfilSummary(lp, bel);
                    LogicManager.subjectList.get(ind).setBelegung(bel);
                }
                setOptionsForAbiSubjects();
                DataManager.get().save();
            }
        } else if (key.equals("pref_new_profil")) {
            int num = Integer.parseInt(sharedPreferences.getString("pref_new_profil", "0"));
            // The new subject starts with assignment BEL_B and is saved before both sections are
            // rebuilt.
            Subject sub = new Subject(4, num, 0, false);
            sub.setBelegung(SubjectInfo.BEL_B);
            LogicManager.subjectList.add(sub);
            DataManager.get().save();
            setProfilSubjects();
            setOptionsForAbiSubjects();
        }
    }

    /**
     * Sets a summary only for values 0, 1 and 2; any other value leaves the current summary
     * unchanged.
     */
    private void setProfilSummary(ListPreference lp, int val) {
        switch (val) {
            case 0:
                lp.setSummary("Belegung nur in Q11");
                break;
            case 1:
                lp.setSummary("Belegung nur in Q12");
                break;
            case 2:
                lp.setSummary("Belegung in Q11 und Q12");
                break;
        }
    }
}
