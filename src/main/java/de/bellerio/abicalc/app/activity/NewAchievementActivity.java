/*
 * Shows a form for creating or editing one Achievement of a Subject taken from
 * LogicManager.subjectList, drawn as a dimmed floating window on large screens. onCreate reads a
 * subject index and an optional achievement index from the intent, fills the fields from the
 * achievement, the subject's prognosis or a saved Bundle, and wires buttons to choice, grade and
 * date dialogs whose callbacks update subInd, typInd, points and cal. setSubject, setTyp and
 * setDate redraw the buttons from those fields, and setDate also clamps cal into the subject's
 * allowed range. save checks the input, writes the achievement into the chosen subject, persists
 * through DataManager and sets the result; the delete button removes the achievement and returns
 * it with RESULT_FIRST_USER.
 */
package de.bellerio.abicalc.app.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import de.bellerio.abicalc.app.R;
import de.bellerio.abicalc.app.dialog.GradeSelectDialog;
import de.bellerio.abicalc.app.fragment.DatePickerFragment;
import de.bellerio.abicalc.app.manager.DataManager;
import de.bellerio.abicalc.app.manager.DateManager;
import de.bellerio.abicalc.app.manager.LogicManager;
import de.bellerio.abicalc.app.model.Achievement;
import de.bellerio.abicalc.app.model.Subject;
import de.bellerio.abicalc.app.model.SubjectInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The two listener interfaces are how the grade dialog and the date picker hand their values back,
 * through onGradeChanged and onDateSet.
 */
public class NewAchievementActivity extends AppCompatActivity implements GradeSelectDialog.GradeChangedListener,
        DatePickerDialog.OnDateSetListener {
    /**
     * Intent extra holding an index into LogicManager.subjectList; it defaults to 0 when absent.
     */
    public static final String EXTRA_SUBJECT = "subject";
    /**
     * Result key for the Subject that received a newly created achievement.
     */
    public static final String RESULT_SUBJECT = "result_subject";
    /**
     * Intent extra holding an index into the subject's achievement list; -1 or absent means a new
     * achievement is created.
     */
    public static final String EXTRA_ACHIEVEMENT = "achievement";
    /**
     * Keys for the saved instance state; SUBJECT shares the value of EXTRA_SUBJECT, but the two
     * are read from different Bundles.
     */
    private static final String SUBJECT = "subject";
    private static final String DATE = "date";
    private static final String POINTS = "points";
    private static final String TOPIC = "topic";
    private static final String TYP = "typ";
    private static final String CUSTOM = "custom";

    private Button subject;
    private Button typ;
    private EditText custom;
    private EditText topic;
    private Button grade;
    private Button date;
    private ImageButton moreButton;
    /**
     * Subject the activity was opened for; save replaces it with the chosen subject when the user
     * switched subjects.
     */
    private Subject sub;
    /**
     * Achievement being edited, or null in create mode and after it has been moved to another
     * subject in save.
     */
    private Achievement achievement;

    private Calendar cal;
    private int points;
    /**
     * Index of the currently chosen subject; it may differ from sub until save runs.
     */
    private int subInd = 0;
    /**
     * Index into the current subject's getTypChoices list, or -1 while the free-text custom type
     * field is shown.
     */
    private int typInd = 0;
    /**
     * Achievement index from the intent, later used by deleteAchievement to remove the entry.
     */
    private int aid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is canceled, so leaving through back, up or a failed save reports no
        // change.
        setResult(RESULT_CANCELED, null);
        setContentView(R.layout.activity_new_achievement);
        setDialogStyle();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        subject = (Button) findViewById(R.id.new_subject);
        typ = (Button) findViewById(R.id.new_typ);
        custom = (EditText) findViewById(R.id.new_custom);
        topic = (EditText) findViewById(R.id.new_topic);
        moreButton = (ImageButton) findViewById(R.id.imageButton);
        grade = (Button) findViewById(R.id.new_points);
        date = (Button) findViewById(R.id.new_date);
        Button delete = (Button) findViewById(R.id.delete);
        View deleteDiv = findViewById(R.id.divider);

        int id = this.getIntent().getIntExtra(EXTRA_SUBJECT, 0);
        aid = this.getIntent().getIntExtra(EXTRA_ACHIEVEMENT, -1);
        sub = LogicManager.subjectList.get(id);

        if (aid == -1) {
            achievement = null;
            cal = new GregorianCalendar();
            setTitle(R.string.new_achievement);
            delete.setVisibility(View.GONE);
            deleteDiv.setVisibility(View.GONE);
        } else {
            achievement = sub.getAchievements().get(aid);
            // A clone is edited, so changing the date does not touch the stored achievement until
            // save copies it back.
            cal = (Calendar) achievement.getDate().clone();
            setTitle(R.string.edit);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAchievement();
                }
            });
        }
        // Only a fresh start reads the achievement or prognosis; after recreation the saved Bundle
        // restores the user's unsaved edits instead.
        if (savedInstanceState == null) {
            subInd = id;
            if (achievement != null) {
                points = achievement.getPoints();
                topic.setText(achievement.getTopic());
                String c = achievement.getCustom();
                // An empty custom string marks a built-in type; any text switches the form to
                // custom mode with typInd -1.
                if (c.equals("")) {
                    int t = achievement.getTyp();
                    // stored type indices above 5 are shifted by two for subjects of art 3
                    if (t > Achievement.BIG && sub.getArt() == SubjectInfo.SEMINAR)
                        t -= 2;
                    typInd = t;
                } else {
                    typInd = -1;
                }
                custom.setText(c);
            } else {
                typInd = 0;
                // A new achievement starts at the subject's prognosis points.
                points = sub.getPrognosis();
            }
        } else {
            subInd = savedInstanceState.getInt(SUBJECT);
            cal = (Calendar) savedInstanceState.getSerializable(DATE);
            points = savedInstanceState.getInt(POINTS);
            topic.setText(savedInstanceState.getCharSequence(TOPIC));
            typInd = savedInstanceState.getInt(TYP);
            custom.setText(savedInstanceState.getCharSequence(CUSTOM));
        }
        // setSubject clamps typInd to the chosen subject's choice list before setTyp indexes into
        // that list.
        setSubject();
        setTyp();
        setDate();

        subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSingleChoiceDialog(LogicManager.subjectList, subInd, R.string.subject, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // setSubject re-clamps typInd and the date, because the new subject may
                        // have fewer type choices or a different Belegung.
                        subInd = which;
                        setSubject();
                        dialog.dismiss();
                        return true;
                    }
                });
            }
        });

        grade.setText("" + points);
        grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGradeDialog();
            }
        });

        typ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Subject sub = LogicManager.subjectList.get(subInd);
                // Choices are built per subject and also take the edited achievement, so the list
                // can differ between edit and create mode.
                ArrayList<String> list = sub.getTypChoices(achievement);
                showSingleChoiceDialog(list, typInd, R.string.typ, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        typInd = which;
                        setTyp();
                        dialog.dismiss();
                        return true;
                    }
                });
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the list type and custom text; returning to the list always
                // selects choice 0, and the views change only when the animation finishes.
                if (typInd == -1) {
                    typInd = 0;
                } else {
                    typInd = -1;
                }
                animateMore();
            }
        });
    }

    /**
     * Rotates the button 90 degrees over 250 ms, then resets it to 0 and calls setTyp; cancel does
     * the same so the fields are never left stale.
     */
    private void animateMore() {
        ViewPropertyAnimator.animate(moreButton).rotation(90).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewHelper.setRotation(moreButton, 0);
                setTyp();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ViewHelper.setRotation(moreButton, 0);
                setTyp();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_achievement_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes without saving, so the result stays canceled.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                // The form stays open when save fails, leaving its message dialog on screen.
                if (save()) {
                    finish();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Example: typInd 6 and a new subject with 5 choices gives typInd 4. A typInd of -1 is never
     * changed, since it is always below the length.
     */
    private void setSubject() {
        Subject sub = LogicManager.subjectList.get(subInd);
        int choicesLen = sub.getTypChoices(achievement).size();
        if (typInd >= choicesLen) {
            typInd = choicesLen - 1;
        }
        subject.setText(sub.toString());
        setTyp();
        setDate();
    }

    private void setTyp() {
        if (typInd == -1) {
            moreButton.setImageResource(R.drawable.ic_more_vert_grey600_24dp);
            typ.setVisibility(View.GONE);
            custom.setVisibility(View.VISIBLE);
        } else {
            moreButton.setImageResource(R.drawable.ic_more_horiz_grey600_24dp);
            typ.setVisibility(View.VISIBLE);
            ArrayList<String> typChoices = LogicManager.subjectList.get(subInd).getTypChoices(achievement);
            typ.setText(typChoices.get(typInd));
            custom.setVisibility(View.GONE);
        }
    }

    /**
     * The current points go into the arguments under "grade" so the dialog can start on them.
     */
    private void showGradeDialog() {
        Bundle arguments = new Bundle();
        arguments.putInt("grade", points);
        GradeSelectDialog grade = new GradeSelectDialog();
        grade.setArguments(arguments);
        grade.show(getSupportFragmentManager(), "fragment_grade_select");
    }

    @Override
    public void onGradeChanged(int g) {
        points = g;
        grade.setText("" + points);
    }

    private void setDialogStyle() {
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Example: at density 2.0 the window is 900 by 960 px; only if the screen is larger in
        // both directions does it shrink to that size and dim what is behind it by half.
        final int width = (int) (450 * metrics.density);
        final int height = (int) (480 * metrics.density);
        boolean isOnlyHalfScreen = metrics.widthPixels > width && metrics.heightPixels > height;
        if (isOnlyHalfScreen) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.alpha = 1.0f;
            params.dimAmount = 0.5f;
            this.getWindow().setAttributes(params);
            this.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SUBJECT, subInd);
        outState.putSerializable(DATE, cal);
        outState.putInt(POINTS, points);
        outState.putCharSequence(TOPIC, topic.getText());
        outState.putInt(TYP, typInd);
        outState.putCharSequence(CUSTOM, custom.getText());
    }

    /**
     * Returns true only when the achievement was written and persisted; any check that fails shows
     * a dialog and returns false.
     */
    public boolean save() {
        boolean succ = false;
        Subject sub1 = LogicManager.subjectList.get(subInd);
        // The date must be valid for the Belegung of the chosen subject, not of the subject the
        // activity was opened for.
        if (!DateManager.isValid(cal, sub1.getBelegung())) {
            Notify("Ungültig!", "Das eingegebene Datum ist ungültig!");
        } else {
            String c = "";
            String thema = topic.getEditableText().toString();
            if (typInd == -1) {
                c = custom.getEditableText().toString();
                if (c.equals("")) {
                    Notify("Ungültig!", "Sie haben keinen Notentyp eingegeben!");
                    return succ;
                }
                // A custom achievement is stored as type 0 with its text in custom, which is how
                // onCreate recognises it again.
                typInd = 0;
            }
            // Reverses the shift made when loading. For art 3 subjects, choice 5 is stored as 7,
            // or as 8 when sub1 already has a Seminararbeit. Choice 6 becomes 8 or 9.
            if (typInd >= 5 && sub1.getArt() == SubjectInfo.SEMINAR) {
                typInd += 2;
                if (sub1.exists(Achievement.SEMINARARBEIT, achievement))
                    typInd++;
            }
            // A BIG type may exist only once per half year, which DateManager.getHJ derives from
            // the chosen date.
            if (typInd == Achievement.BIG && sub1.existsKlausurIn(DateManager.getHJ(cal), achievement)) {
                Notify("Doppelte Klausur!", "Sie haben in diesem Halbjahr bereits eine Klausur eingetragen!");
            } else {
                // Compares references: true only when the user picked a different subject than the
                // one the activity was opened with.
                if (sub != sub1) {
                    // A moved achievement is removed from the old subject and then created anew in
                    // the target, so the next branch treats it as new.
                    if (achievement != null) {
                        sub.removeAchievement(achievement);
                        achievement = null;
                    }
                    sub = sub1;
                }
                if (achievement == null) {
                    Achievement a = new Achievement(points, typInd, cal);
                    a.setCustom(c);
                    a.setTopic(thema);
                    sub.addAchievement(a);
                    Intent intent = new Intent();
                    // Only creation (including a move) hands the target subject back to the
                    // caller; an in-place edit only calls achievementChanged.
                    intent.putExtra(RESULT_SUBJECT, sub);
                    setResult(RESULT_OK, intent);
                } else {
                    achievement.setTyp(typInd);
                    achievement.setPoints(points);
                    achievement.setDate(cal);
                    achievement.setCustom(c);
                    achievement.setTopic(thema);
                    sub.achievementChanged();
                }
                // Persists after both the create and the edit path.
                DataManager.get().save();
                succ = true;
            }
        }
        return succ;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the day fields are replaced; setDate then clamps the result into the subject's
        // range.
        cal.set(year, monthOfYear, dayOfMonth);
        setDate();
    }

    private void showDateDialog() {
        Subject sub = LogicManager.subjectList.get(subInd);
        int bel = sub.getBelegung();

        // BEL_A allows Q11_1 to Q12_1, BEL_B allows Q12_1 to ABITUR, and any other value allows
        // Q11_1 to ABITUR.
        Calendar min = DateManager.beg_hj[DateManager.Q11_1];
        Calendar max = DateManager.beg_hj[DateManager.ABITUR];
        if (bel == SubjectInfo.BEL_A) {
            max = DateManager.beg_hj[DateManager.Q12_1];
        } else if (bel == SubjectInfo.BEL_B) {
            min = DateManager.beg_hj[DateManager.Q12_1];
        }

        Bundle bundle = new Bundle();
        // Bounds go to the picker as epoch milliseconds, while the current date goes as the
        // Calendar itself.
        bundle.putLong("min_date", min.getTimeInMillis());
        bundle.putLong("max_date", max.getTimeInMillis());
        bundle.putSerializable("current_date", cal);
        DatePickerFragment datePickerDialog = new DatePickerFragment();
        datePickerDialog.setArguments(bundle);
        datePickerDialog.show(getSupportFragmentManager(), "datepicker");
    }

    /**
     * Shows a single-button dialog; callers use it for validation messages.
     */
    public void Notify(String title, String msg) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(msg)
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * Every item is turned into text with toString, so both the Subject list and String lists
     * work; the callbacks dismiss the dialog themselves.
     */
    private void showSingleChoiceDialog(ArrayList<?> list, int selectedItem, int title, MaterialDialog.ListCallbackSingleChoice callBack) {
        CharSequence[] arr = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); ++i)
            arr[i] = list.get(i).toString();
        new MaterialDialog.Builder(this)
                .title(title)
                .items(arr)
                .itemsCallbackSingleChoice(selectedItem, callBack)
                .positiveText(R.string.choose)
                .show();
    }

    /**
     * Clamps cal into the range for the chosen subject's Belegung. The upper bound is the day
     * before Q12_1 or ABITUR begins, so picking the picker's maximum date moves it back one day.
     * Out-of-range dates are replaced with clones so the beg_hj entries are never modified.
     */
    private void setDate() {
        Subject sub = LogicManager.subjectList.get(subInd);
        int bel = sub.getBelegung();
        if (bel == SubjectInfo.BEL_A) {
            if (cal.after(DateManager.beg_hj[DateManager.Q12_1])) {
                cal = (Calendar) DateManager.beg_hj[DateManager.Q12_1].clone();
                cal.add(Calendar.DATE, -1);
            }
        } else {
            if (cal.after(DateManager.beg_hj[DateManager.ABITUR])) {
                cal = (Calendar) DateManager.beg_hj[DateManager.ABITUR].clone();
                cal.add(Calendar.DATE, -1);
            }
        }

        // Under BEL_B the lower bound is the start of Q12_1 itself, so unlike the upper bound no
        // day is subtracted.
        if (bel == SubjectInfo.BEL_B) {
            if (cal.before(DateManager.beg_hj[DateManager.Q12_1])) {
                cal = (Calendar) DateManager.beg_hj[DateManager.Q12_1].clone();
            }
        } else {
            if (cal.before(DateManager.beg_hj[DateManager.Q11_1])) {
                cal = (Calendar) DateManager.beg_hj[DateManager.Q11_1].clone();
            }
        }
        // Calendar months start at 0, hence the +1; for example day 5, month index 2 and year y
        // display as "5. 3. y".
        date.setText(String.format("%d. %d. %d",
                cal.get(Calendar.DATE),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR)));
    }

    /**
     * Works only in edit mode, since aid is -1 for a new achievement. After confirmation the
     * achievement is removed by index from the original subject, whatever subject is currently
     * selected.
     */
    private void deleteAchievement() {
        if (aid >= 0) {
            new MaterialDialog.Builder(this)
                    .content(R.string.really_delete)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            Achievement a = sub.getAchievements().get(aid);
                            sub.removeAchievement(aid);
                            DataManager.get().save();

                            ArrayList<Achievement> ach = new ArrayList<>();
                            ach.add(a);
                            Intent resultIntent = new Intent();
                            // The removed achievement is returned in a one-element list under
                            // "achievements" with RESULT_FIRST_USER, which callers can tell apart
                            // from RESULT_OK.
                            resultIntent.putExtra("achievements", ach);
                            setResult(RESULT_FIRST_USER, resultIntent);
                            finish();
                        }
                    })
                    .show();

        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly; the result is whatever was last set, which is canceled unless a save
        // or delete already set it.
        finish();
    }
}
