/*
 * Maps a subject's category code (art) and number (num) to a German display name, a drawable icon
 * and a calculation type, and filters subject lists into groups of Abitur candidates. The int
 * constants supply the category codes PFLICHT to PROFIL plus ADDITUM, the subject numbers, the
 * BEL_ codes and the type codes. The Pair constants bundle a category with a number for fixed
 * subjects. getName and getIcon share one nested-switch layout, including seminar numbers offset
 * by 100 or 200, while getTyp sorts numbers into type codes. The three choice methods keep only
 * subjects whose belegung is BEL_X and that have an alias, then test that alias.
 */
package de.bellerio.abicalc.app.model;

import android.util.Pair;

import de.bellerio.abicalc.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subjects with their settings. Provides information for the UI and the different calculation modes.
 */
public class SubjectInfo {
    /**
     * Both values are negative, which keeps them apart from the BEL_ codes 0 to 2 below; BEL_X is
     * the only one of this group that the choice methods at the end of this class test.
     */
    public static final int HJL_NO_GRADE = -1;
    public static final int HJL_NO_BEL = -2;
    public static final int BEL_A = 0;
    public static final int BEL_B = 1;
    public static final int BEL_X = 2;

    /**
     * ADDITUM's value 5 is also used as a category code in getName and getIcon, one above PROFIL
     * (4), so it never matches one of the other art cases.
     */
    public static final int NO_ABI = 0;
    public static final int COLLOQIUM = 1;
    public static final int WRITTEN_ABI = 2;
    public static final int ADDITUM = 5;

    /**
     * These numbers double as the num part of PFLICHT subjects and as type codes; e.g. MATHEMATIK
     * 1 gives getName(PFLICHT, 1) = "Mathematik", SPORT 7 gives "Sport", and getTyp returns
     * INFORMATIK 0 and LANGUAGE 2 as types.
     */
    public static final int INFORMATIK = 0;
    public static final int MATHEMATIK = 1;
    public static final int DEUTSCH = 2;
    /**
     * LANGUAGE shares the value 2 with DEUTSCH, just as GSW shares 3 with RELIGIONSLEHRE and
     * SCIENCE shares 4 with GESCHICHTE_SOZIALKUNDE, so a bare int only has a meaning once it is
     * known whether it is a getTyp result or a subject number.
     */
    public static final int LANGUAGE = 2;
    public static final int GESCHICHTE_SOZIALKUNDE = 4;
    public static final int GESCHICHTE = 5;
    public static final int SOZIALKUNDE = 6;
    public static final int SPORT = 7;
    public static final int GESCHICHTE_SPLIT = 10;
    public static final int SOZIALKUNDE_SPLIT = 11;

    // Art
    public static final int PFLICHT = 1;
    /**
     * The category codes 1 to 4, with ADDITUM 5 beside them, are the art argument of getName,
     * getIcon and getTyp and the first element of the Pair constants.
     */
    public static final int WAHLPFLICHT = 2;
    public static final int SEMINAR = 3;
    public static final int PROFIL = 4;

    /**
     * The remaining type codes returned by getTyp, next to INFORMATIK and LANGUAGE; getTyp returns
     * -1 when none of them applies.
     */
    public static final int GSW = 3;
    public static final int RELIGIONSLEHRE = 3;
    public static final int SCIENCE = 4;

    /**
     * Each Pair holds (art, num), with 1 for PFLICHT and 2 for WAHLPFLICHT; e.g. HISTORY (1, 5) is
     * named "Geschichte" by getName and gets GSW from getTyp.
     */
    public static final Pair<Integer, Integer> MATH = new Pair<>(1, 1);
    public static final Pair<Integer, Integer> GERMAN = new Pair<>(1, 2);
    public static final Pair<Integer, Integer> RELIGIOUS_EDUCATION = new Pair<>(1, 3);
    public static final Pair<Integer, Integer> HISTORY = new Pair<>(1, 5);
    public static final Pair<Integer, Integer> SOCIAL_STUDIES = new Pair<>(1, 6);
    public static final Pair<Integer, Integer> PHYSICAL_EDUCATION = new Pair<>(1, 7);

    /**
     * The split variants use numbers 10 and 11; getName gives them the same names as 5 and 6, and
     * getTyp maps all four numbers to GSW.
     */
    public static final Pair<Integer, Integer> HISTORY_SPLITTED = new Pair<>(1, 10);
    public static final Pair<Integer, Integer> SOCIAL_STUDIES_SPLITTED = new Pair<>(1, 11);

    // Foreign Languages
    public static final Pair<Integer, Integer> ENGLISH = new Pair<>(2, 1);
    /**
     * Foreign languages use WAHLPFLICHT numbers 1 to 14, the range that getTyp classifies as
     * LANGUAGE; only four of them have a constant here.
     */
    public static final Pair<Integer, Integer> LATIN = new Pair<>(2, 2);
    public static final Pair<Integer, Integer> FRENCH = new Pair<>(2, 3);
    public static final Pair<Integer, Integer> SPANISH = new Pair<>(2, 4);

    // Science
    public static final Pair<Integer, Integer> PHYSICS = new Pair<>(2, 15);
    /**
     * In getTyp, WAHLPFLICHT 15 to 17 map to SCIENCE, 18 (COMPUTER_SCIENCE) maps to INFORMATIK,
     * and 19 and 20 map to GSW.
     */
    public static final Pair<Integer, Integer> BIOLOGY = new Pair<>(2, 16);
    public static final Pair<Integer, Integer> CHEMISTRY = new Pair<>(2, 17);
    public static final Pair<Integer, Integer> COMPUTER_SCIENCE = new Pair<>(2, 18);
    public static final Pair<Integer, Integer> ECONOMICS_AND_LAW = new Pair<>(2, 19);
    public static final Pair<Integer, Integer> GEOGRAPHY = new Pair<>(2, 20);

    /**
     * Numbers 21 and 22 lie past every range in getTyp's WAHLPFLICHT branch, so both get type -1
     * there.
     */
    public static final Pair<Integer, Integer> ARTS = new Pair<>(2, 21);
    public static final Pair<Integer, Integer> MUSIC = new Pair<>(2, 22);

    /**
     * Returns the German display name for category art and number num, or "" when no case matches;
     * e.g. getName(WAHLPFLICHT, 16) is "Biologie".
     */
    public static String getName(int art, int num) {
        // Unmatched numbers fall through to the following categories
        switch (art) {
            case PFLICHT:
                switch (num) {
                    // PFLICHT 10 and 11 are the split numbers and share the names of 5 and 6,
                    // while 4 names the combined subject.
                    case 10:
                    case 5:
                        return "Geschichte";
                    case 11:
                    case 6:
                        return "Sozialkunde";
                    case 4:
                        return "Geschichte + Sozialkunde";
                    case 1:
                        return "Mathematik";
                    case 2:
                        return "Deutsch";
                    case 3:
                        return "Religionslehre";
                    case 7:
                        return "Sport";
                }
            // Reached directly for WAHLPFLICHT or by leaving the PFLICHT switch without a match;
            // numbers 1 to 14 name languages and 15 to 22 name the other elective subjects.
            case WAHLPFLICHT:
                switch (num) {

                    case 1:
                        return "Englisch";
                    case 2:
                        return "Latein";
                    case 3:
                        return "Französisch";
                    case 4:
                        return "Spanisch";
                    case 5:
                        return "Italienisch";
                    case 6:
                        return "Russisch";
                    case 7:
                        return "Griechisch";
                    case 8:
                        return "Chinesisch";
                    case 9:
                        return "Japanisch";
                    case 10:
                        return "Polnisch";
                    case 11:
                        return "Portugiesisch";
                    case 12:
                        return "Tschechisch";
                    case 13:
                        return "Türkisch";
                    case 14:
                        return "Neugriechisch";
                    case 15:
                        return "Physik";
                    case 16:
                        return "Biologie";
                    case 17:
                        return "Chemie";
                    case 18:
                        return "Informatik";
                    case 19:
                        return "Wirtschaft und Recht";
                    case 20:
                        return "Geographie";
                    case 21:
                        return "Kunst";
                    case 22:
                        return "Musik";
                }
            // Seminar base numbers run from 1 to 29 but are not listed in order; numbers above 100
            // are handled by the default branch.
            case SEMINAR:
                switch (num) {
                    case 1:
                        return "Biologie";
                    case 2:
                        return "Chemie";
                    case 3:
                        return "Chinesisch";
                    case 4:
                        return "Deutsch";
                    case 5:
                        return "Englisch";
                    case 6:
                        return "Ethik";
                    case 7:
                        return "Französisch";
                    case 23:
                        return "Russisch";
                    case 8:
                        return "Geschichte";
                    case 9:
                        return "Geographie";
                    case 22:
                        return "Religionslehre";
                    case 10:
                        return "Griechisch";
                    case 11:
                        return "Informatik";
                    case 24:
                        return "Sozialkunde";
                    case 25:
                        return "Spanisch";
                    case 26:
                        return "Sport";
                    case 27:
                        return "Tschechisch";
                    case 28:
                        return "Türkisch";
                    case 21:
                        return "Portugiesisch";
                    case 29:
                        return "Wirtschaft und Recht";
                    case 12:
                        return "Italienisch";
                    case 13:
                        return "Japanisch";
                    case 14:
                        return "Kunst";
                    case 15:
                        return "Latein";
                    case 16:
                        return "Mathematik";
                    case 17:
                        return "Musik";
                    case 18:
                        return "Neugriechisch";
                    case 19:
                        return "Physik";
                    case 20:
                        return "Polnisch";
                    default:
                        // The 200 test must come first because every P-Seminar number is also
                        // above 100; e.g. 205 gives "P-Seminar ( Englisch )" through
                        // getName(SEMINAR, 5), while 105 gives "W-Seminar ( Englisch )".
                        if (num > 200)
                            return "P-Seminar ( " + getName(SEMINAR, num - 200) + " )";
                        if (num > 100)
                            return "W-Seminar ( " + getName(SEMINAR, num - 100) + " )";
                }
            // PROFIL numbers 1 to 54 name profile subjects; an unmatched number falls on into the
            // ADDITUM switch.
            case PROFIL:
                switch (num) {
                    case 1:
                        return "Angewandte Informatik";
                    case 2:
                        return "Angewandte Mathematik";
                    case 3:
                        return "Archäologie";
                    case 4:
                        return "Architektur";
                    case 5:
                        return "Astrophysik";
                    case 6:
                        return "Biologie";
                    case 7:
                        return "Biologisch-chemisches Praktikum";
                    case 8:
                        return "Biophysik";
                    case 9:
                        return "Chemie";
                    case 10:
                        return "Chemische Analyse";
                    case 11:
                        return "Chinesisch";
                    case 12:
                        return "Darstellendes Spiel";
                    case 13:
                        return "Englisch";
                    case 14:
                        return "Film- und Mediendesign";
                    case 15:
                        return "Fotographie";
                    case 16:
                        return "Französisch";
                    case 17:
                        return "Fremdsprachige Konversation";
                    case 18:
                        return "Geographie";
                    case 19:
                        return "Geologie";
                    case 20:
                        return "Griechisch";
                    case 21:
                        return "Hebräisch";
                    case 22:
                        return "Informatik";
                    case 23:
                        return "Informationstechnologie";
                    case 24:
                        return "Instrumentalensemble";
                    case 25:
                        return "Italienisch";
                    case 26:
                        return "Japanisch";
                    case 27:
                        return "Kunst";
                    case 28:
                        return "Kunstgeschichte";
                    case 29:
                        return "Latein";
                    case 30:
                        return "Linguistik";
                    case 31:
                        return "Literatur";
                    case 32:
                        return "Mineralogie";
                    case 33:
                        return "Musik";
                    case 34:
                        return "Neugriechisch";
                    case 35:
                        return "Niederländisch";
                    case 36:
                        return "Pädagogik";
                    case 37:
                        return "Philosophie";
                    case 38:
                        return "Physik";
                    case 39:
                        return "Polnisch";
                    case 40:
                        return "Portugiesisch";
                    case 41:
                        return "Produktdesign";
                    case 42:
                        return "Psychologie";
                    case 43:
                        return "Reine Mathematik";
                    case 44:
                        return "Rhetorik";
                    case 45:
                        return "Russisch";
                    case 46:
                        return "Sozialwissenschaftliche Arbeitsfelder";
                    case 47:
                        return "Spanisch";
                    case 48:
                        return "Tschechisch";
                    case 49:
                        return "Türkisch";
                    case 50:
                        return "Vokalensemble";
                    case 51:
                        return "Wirtschaft und Recht";
                    case 52:
                        return "Wirtschaftsenglisch";
                    case 53:
                        return "Wirtschaftsinformatik";
                    case 54:
                        return "Medienkunde";
                }
            // ADDITUM has only three numbers; any other number leaves the outer switch and reaches
            // the empty-string return.
            case ADDITUM:
                switch (num) {
                    case 1:
                        return "Bildnerische Praxis";
                    case 2:
                        return "Instrument/Gesang";
                    case 3:
                        return "Sporttheorie";
                }

        }

        // Reached when art matches none of the five cases, or when no case from the entered
        // category onward matches num.
        return "";
    }

    /**
     * Returns the drawable resource ID for the same art and num codes as getName, using the same
     * fall-through layout; several subjects share an icon, e.g. Latin (2) and Italian (5) both use
     * R.drawable.colosseum, and 6, 10, 11 and 12 use R.drawable.language.
     */
    public static int getIcon(int art, int num) {
        // Unmatched numbers fall through to the following categories
        switch (art) {
            case PFLICHT:
                switch (num) {
                    // The combined subject 4 shares the history icon with 5 and with the split
                    // number 10.
                    case 5:
                    case 4:
                    case 10:
                        return R.drawable.history;
                    case 11:
                    case 6:
                        return R.drawable.social_studies;
                    case 1:
                        return R.drawable.math;
                    case 2:
                        return R.drawable.german;
                    case 3:
                        return R.drawable.religion;
                    case 7:
                        return R.drawable.sports;
                }
            case WAHLPFLICHT:
                switch (num) {

                    case 1:
                        return R.drawable.english;
                    case 2:
                        return R.drawable.colosseum;
                    case 3:
                        return R.drawable.frensh;
                    case 4:
                        return R.drawable.spanish;
                    case 5:
                        return R.drawable.colosseum;
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                        return R.drawable.language;
                    case 7:
                        return R.drawable.greek;
                    case 8:
                        return R.drawable.chinese;
                    case 9:
                        return R.drawable.japanise;
                    case 13:
                        return R.drawable.turkey;
                    case 14:
                        return R.drawable.greek;
                    case 15:
                        return R.drawable.physics;
                    case 16:
                        return R.drawable.biology;
                    case 17:
                        return R.drawable.chemistry;
                    case 18:
                        return R.drawable.computer;
                    case 19:
                        return R.drawable.law;
                    case 20:
                        return R.drawable.geography;
                    case 21:
                        return R.drawable.arts;
                    case 22:
                        return R.drawable.music;
                }
            // Seminar icons follow the base subject; Ethik (6) shares the religion icon with
            // Religionslehre (22).
            case SEMINAR:
                switch (num) {
                    case 1:
                        return R.drawable.biology;
                    case 2:
                        return R.drawable.chemistry;
                    case 3:
                        return R.drawable.chinese;
                    case 4:
                        return R.drawable.german;
                    case 5:
                        return R.drawable.english;
                    case 6:
                    case 22:
                        return R.drawable.religion;
                    case 7:
                        return R.drawable.frensh;
                    case 8:
                        return R.drawable.history;
                    case 9:
                        return R.drawable.geography;
                    case 11:
                        return R.drawable.computer;
                    case 12:
                        return R.drawable.colosseum;
                    case 13:
                        return R.drawable.japanise;
                    case 14:
                        return R.drawable.arts;
                    case 15:
                        return R.drawable.colosseum;
                    case 16:
                        return R.drawable.math;
                    case 17:
                        return R.drawable.music;
                    case 10:
                    case 18:
                        return R.drawable.greek;
                    case 19:
                        return R.drawable.physics;
                    case 20:
                    case 21:
                    case 23:
                    case 27:
                        return R.drawable.language;
                    case 24:
                        return R.drawable.social_studies;
                    case 25:
                        return R.drawable.spanish;
                    case 26:
                        return R.drawable.sports;
                    case 28:
                        return R.drawable.turkey;
                    case 29:
                        return R.drawable.law;
                    default:
                        // Numbers above 200 or 100 recurse with the offset removed, so a W- or
                        // P-Seminar shows its subject's icon; e.g. 116 and 216 both resolve to
                        // getIcon(SEMINAR, 16), which is R.drawable.math.
                        if (num > 200)
                            return getIcon(SEMINAR, num - 200);
                        if (num > 100)
                            return getIcon(SEMINAR, num - 100);
                }
            // Profile subjects mostly reuse subject icons; e.g. Physik (38) and Biophysik (8)
            // share R.drawable.physics, and Geographie (18), Geologie (19) and Mineralogie (32)
            // use the geography icon.
            case PROFIL:
                switch (num) {
                    case 1:
                    case 22:
                        return R.drawable.computer;
                    case 2:
                        return R.drawable.math;
                    case 3:
                        return R.drawable.archeology;
                    case 4:
                        return R.drawable.architecture;
                    case 5:
                        return R.drawable.astro_physics;
                    case 6:
                        return R.drawable.biology;
                    case 7:
                        return R.drawable.bio_chem_pract;
                    case 38:
                    case 8:
                        return R.drawable.physics;
                    case 9:
                    case 10:
                        return R.drawable.chemistry;
                    case 11:
                        return R.drawable.chinese;
                    case 12:
                        return R.drawable.theatre_masks;
                    case 13:
                        return R.drawable.english;
                    case 14:
                        return R.drawable.film_media;
                    case 15:
                        return R.drawable.camera;
                    case 16:
                        return R.drawable.frensh;
                    case 17:
                    case 39:
                    case 35:
                    case 40:
                    case 45:
                    case 21:
                        return R.drawable.language;
                    case 18:
                    case 19:
                    case 32:
                        return R.drawable.geography;
                    case 20:
                    case 34:
                        return R.drawable.greek;
                    case 23:
                        return R.drawable.computer;
                    case 24:
                        return R.drawable.instrumental;
                    case 25:
                        return R.drawable.colosseum;
                    case 26:
                        return R.drawable.japanise;
                    case 27:
                    case 28:
                        return R.drawable.arts;
                    case 29:
                        return R.drawable.colosseum;
                    case 30:
                    case 31:
                        return R.drawable.german;
                    case 33:
                        return R.drawable.music;
                    case 36:
                        return R.drawable.paedagogic;
                    case 44:
                    case 37:
                        return R.drawable.language;
                    case 41:
                        return R.drawable.product_design;
                    case 42:
                        return R.drawable.brain_filled;
                    case 43:
                        return R.drawable.math;
                    case 46:
                        return R.drawable.mind_map;
                    case 47:
                        return R.drawable.spanish;
                    case 48:
                        return R.drawable.language;
                    case 49:
                        return R.drawable.turkey;
                    case 50:
                        return R.drawable.choir;
                    case 51:
                    case 52:
                        return R.drawable.law;
                    case 53:
                        return R.drawable.computer;
                }
            case ADDITUM:
                switch (num) {
                    case 1:
                        return R.drawable.arts;
                    case 2:
                        return R.drawable.music;
                    case 3:
                        return R.drawable.sports;
                }
        }
        // 0 means no match; Android never assigns 0 as a resource ID, so it cannot be confused
        // with a real drawable.
        return 0;
    }

    /**
     * Returns the type, where in calculation this Subject will be added.
     */
    public static int getTyp(int art, int num) {
        // Unlike getName and getIcon, each outer case ends in break, so an unmatched number
        // returns -1 instead of falling into the next category; SEMINAR, ADDITUM and any other art
        // also give -1.
        switch (art) {
            case SubjectInfo.PFLICHT:
                switch (num) {
                    // The history and social studies numbers, including the combined 4 and the
                    // splits 10 and 11, and Religionslehre 3 all count as GSW.
                    case 10:
                    case 11:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return SubjectInfo.GSW;
                    case 7:
                        return SubjectInfo.INFORMATIK;
                }
                break;
            case SubjectInfo.PROFIL:
                switch (num) {
                    // Physik 38, Biologie 6 and Chemie 9 count as SCIENCE, and 46 and 53 count as
                    // GSW; every other profile number gets -1.
                    case 38:
                    case 6:
                    case 9:
                        return SubjectInfo.SCIENCE;
                    case 46:
                    case 53:
                        return SubjectInfo.GSW;
                }
                break;
            case SubjectInfo.WAHLPFLICHT:
                // Each test only sees numbers the earlier ones rejected, so the chain splits the
                // range into 14 and below LANGUAGE, 15 to 17 SCIENCE, 18 INFORMATIK and 19 to 20
                // GSW; e.g. 19 fails <= 14, <= 17 and == 18 and then returns GSW, while 21 and 22
                // reach the break.
                if (num <= 14)
                    return SubjectInfo.LANGUAGE;
                else if (num <= 17)
                    return SubjectInfo.SCIENCE;
                else if (num == 18)
                    return SubjectInfo.INFORMATIK;
                else if (num <= 20)
                    return SubjectInfo.GSW;
                break;
        }
        return -1;
    }

    /**
     * Collects, in input order, the subjects with belegung BEL_X whose alias exists and reports
     * type LANGUAGE; returns a new list, leaves items unchanged, and gives an empty list for empty
     * input.
     */
    public static ArrayList<Subject> getLanguageAbiturChoices(List<Subject> items) {
        ArrayList<Subject> languageItems = new ArrayList<>();
        for (Subject s : items) {
            // The alias null check must come before getTyp: && short-circuits, so a subject
            // without an alias is skipped instead of throwing a NullPointerException.
            if (s.getBelegung() == BEL_X && s.getAlias() != null && s.getAlias().getTyp() == SubjectInfo.LANGUAGE) {
                languageItems.add(s);
            }
        }
        return languageItems;
    }

    /**
     * Uses the same filter as getLanguageAbiturChoices, with GSW as the required alias type, and
     * again returns a new list in input order.
     */
    public static ArrayList<Subject> getGswAbiturChoices(List<Subject> items) {
        ArrayList<Subject> gswItems = new ArrayList<>();
        for (Subject s : items) {
            if (s.getBelegung() == BEL_X && s.getAlias() != null && s.getAlias().getTyp() == SubjectInfo.GSW) {
                gswItems.add(s);
            }
        }
        return gswItems;
    }

    /**
     * Keeps BEL_X subjects whose alias is a WAHLPFLICHT subject other than numbers 19 and 20, or
     * passes isTyp(PFLICHT, SPORT); unlike the other two methods, it tests category and number
     * rather than the alias type.
     */
    public static ArrayList<Subject> getOtherAbiturChoices(List<Subject> items) {
        ArrayList<Subject> otherItems = new ArrayList<>();
        for (Subject s : items) {
            // Fetched once, so the null check and every later test use the same alias reference.
            Subject alias = s.getAlias();
            // && binds tighter than ||, so this reads BEL_X && alias != null && ((WAHLPFLICHT and
            // num not 19 or 20) || Sport), and the null check still guards both branches; e.g.
            // WAHLPFLICHT 15 (Physik) or 1 (Englisch) is kept, while 19 and 20, which getTyp files
            // as GSW, are not.
            if (s.getBelegung() == BEL_X && alias != null && (alias.getArt() == SubjectInfo.WAHLPFLICHT &&
                    alias.getNum() != 19 && alias.getNum() != 20 ||
                    alias.isTyp(SubjectInfo.PFLICHT, SubjectInfo.SPORT))) {
                otherItems.add(s);
            }
        }
        return otherItems;
    }
}
