/*
 * Screen that records one reading of a control at a given hour and hands it back to its activity
 * as a result. Ordinary controls get a numeric entry (two fields for blood pressure, one
 * otherwise) or a visual-scale seek bar, plus an observations box. Test controls instead load a
 * Test and show one ViewPager page per group of questions, and the user can only move forward once
 * the current page is fully answered. Answers are written straight into the model objects (each
 * check's value and each question's valueSelected), so pages the pager rebuilds show them again.
 * itemSelected tracks the current page, and onClickSaveButton packs value, comment, hour, control
 * and time into an Intent, sets RESULT_OK and finishes the activity.
 */
package com.seldalor.fragment.today;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.db.IncontrolManager;
import com.seldalor.fragment.BaseView;
import com.seldalor.model.Control;
import com.seldalor.model.Hour;
import com.seldalor.model.Incontrol;
import com.seldalor.model.test.Check;
import com.seldalor.model.test.GroupTest;
import com.seldalor.model.test.Question;
import com.seldalor.model.test.QuestionCheck;
import com.seldalor.model.test.QuestionValue;
import com.seldalor.model.test.Test;
import com.seldalor.model.test.Value;
import com.dormedor.aam.util.Log;
import com.ixvario.commons.adapter.ViewPagerAdapter;
import com.ixvario.commons.db.DBManager;
import com.ixvario.commons.util.DateFormatUtils;
import com.ixvario.commons.util.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class ControlCheckView extends BaseView {

    private final static String CLASSTAG = ControlCheckView.class.getSimpleName();

    // ATTRIBUTES
    protected Control control;
    /**
     * Read from the arguments and returned unchanged in the result intent under the same key.
     */
    protected Hour hour;
    /**
     * Epoch milliseconds from the arguments; it drives the hour label and is returned in the
     * result under "time".
     */
    protected long time;

    // VIEWS
    protected TextView dateView;
    protected TextView hourView;
    protected TextView nameView;
    /**
     * Single-field numeric container; shown for numeric controls other than pressure.
     */
    protected View numericContainerView;
    /**
     * Two-field container, shown only for numeric pressure controls.
     */
    protected View numericComposedContainerView;
    /**
     * Bound only for numeric non-pressure controls; the save listener reads it only in that case.
     */
    protected EditText valueView;
    /**
     * Bound only for pressure controls, together with value2View; the save listener joins the two.
     */
    protected EditText value1View;
    protected EditText value2View;
    protected View evaContainerView;
    /**
     * Visual scale for non-numeric visual controls; its progress plus one becomes the saved value.
     */
    protected SeekBar evaValue;
    protected EditText comment;
    /**
     * Exists only in the test layout; it stays hidden until the last page is complete.
     */
    protected View sendTest;
    /**
     * Exists only in the ordinary layout.
     */
    protected Button saveButton;

    protected ViewPager viewPager;
    protected LinearLayout dotsContainer;
    protected View leftNavigator;
    protected View rightNavigator;
    /**
     * Same list the pager adapter was built from, so index i is pager position i; checkGroupTest
     * and the save listener both read answers from it.
     */
    protected List<GroupTest> groupTests;
    /**
     * Kept in step with the pager by next, previous and onPageSelected. It is restored from
     * "currentIndex" in onCreate and applied after the adapter is set.
     */
    protected int itemSelected = 0;
    // set while restoring a previously checked answer, so the restore does not auto-advance
    protected boolean flag;

    @Override
    protected int getViewLayout() {
        // Relies on handleArguments having filled control; a null control falls back to the
        // ordinary layout.
        return ((control != null) && (control.type == Control.TYPE_TEST)) ? R.layout.today_control_test_check_view : R.layout.today_control_check_view;
    }

    @Override
    protected void handleArguments() {
        // Without arguments, control and hour stay null and time stays 0.
        if (getArguments() != null) {
            control = getArguments().getParcelable("control");
            hour = getArguments().getParcelable("hour");
            time = getArguments().getLong("time");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(CLASSTAG, "PAGER: onSaveInstanceState - currendIndex: " + itemSelected);
        // Saving the page index lets a recreated screen reopen on the same page; onCreate reads it
        // back and fillAdapter applies it.
        outState.putInt("currentIndex", itemSelected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            itemSelected = savedInstanceState.getInt("currentIndex");
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        if (view != null) {
            // GET TIME INFORMATION
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            // The label is built from the time argument with two-digit padding, so 9:05 becomes
            // "09.05h".
            int hourValue = cal.get(Calendar.HOUR_OF_DAY);
            int minuteValue = cal.get(Calendar.MINUTE);
            String hourString = ((hourValue < 10) ? "0" + hourValue : Integer.toString(hourValue)) +
                    "." + ((minuteValue < 10) ? "0" + minuteValue : Integer.toString(minuteValue))
                    + "h";
            String controlString = control.writeToListItem(getResources()).getTitle();
            // DATE
            dateView = (TextView) view.findViewById(R.id.date);
            // The date label uses the device's current date, not the time argument.
            dateView.setText(DateFormatUtils.dateToString(Calendar.getInstance(Locale.getDefault()).getTime(), "dd-MMM-yyyy"));
            // TIME
            hourView = (TextView) view.findViewById(R.id.hour);
            hourView.setText(hourString);
            // TYPE
            nameView = (TextView) view.findViewById(R.id.control_type);
            if (control.type == Control.TYPE_TEST) {
                nameView.setText(getResources().getString(R.string.test_check_subtitle));
            } else {
                nameView.setText(getResources().getString(R.string.controls_follow).toUpperCase(Locale.getDefault()) + " " + controlString);
            }

            // The test branch only wires navigation; pages are built later by fillAdapter once the
            // test type is known.
            if ((control != null) && (control.type == Control.TYPE_TEST)) {
                dotsContainer = (LinearLayout) view.findViewById(R.id.dots_container);
                leftNavigator = view.findViewById(R.id.left);
                rightNavigator = view.findViewById(R.id.right);

                sendTest = view.findViewById(R.id.btn_enviar);
                // Send and both arrows start hidden; onPageSelected and the answer listeners
                // reveal them as pages are completed.
                sendTest.setVisibility(View.INVISIBLE);
                sendTest.setOnClickListener(onClickSaveButton);

                leftNavigator.setVisibility(View.INVISIBLE);
                leftNavigator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previous();
                    }
                });
                rightNavigator.setVisibility(View.INVISIBLE);
                rightNavigator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        next();
                    }
                });

                viewPager = (ViewPager) view.findViewById(R.id.view_pager);
                // Only drops a touch listener; swiping still changes pages, which is why
                // onPageSelected also updates itemSelected.
                viewPager.setOnTouchListener(null);

            } else {
                saveButton = (Button) view.findViewById(R.id.btn_guardar);
                saveButton.setOnClickListener(onClickSaveButton);

                // NUMERIC
                numericComposedContainerView = view.findViewById(R.id.numeric_composed_container);
                numericContainerView = view.findViewById(R.id.numeric_container);
                // VISUAL
                evaContainerView = view.findViewById(R.id.eva_container);
                evaValue = (SeekBar) view.findViewById(R.id.eva);
                // Exercise controls use the same large scale drawable as the test sliders.
                if (control.type == Control.TYPE_EJERCICIO) {
                    evaValue.setBackgroundResource(R.drawable.escala_eva_big_test);
                }
                evaValue.setProgress(0);
                evaValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.d(CLASSTAG, progress + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                comment = (EditText) view.findViewById(R.id.input_observations);
                // Numeric wins over visual; a control that is neither leaves each container at its
                // layout's default visibility.
                if (control.numeric) {
                    if (control.type == Control.TYPE_PRESION) {
                        numericContainerView.setVisibility(View.GONE);
                        numericComposedContainerView.setVisibility(View.VISIBLE);
                        value1View = (EditText) view.findViewById(R.id.value_1);
                        ((TextView) view.findViewById(R.id.measure_1)).setText(control.measure);
                        value2View = (EditText) view.findViewById(R.id.value_2);
                        ((TextView) view.findViewById(R.id.measure_2)).setText(control.measure);
                    } else {
                        numericContainerView.setVisibility(View.VISIBLE);
                        numericComposedContainerView.setVisibility(View.GONE);
                        valueView = (EditText) view.findViewById(R.id.value);
                        valueView.setHint("0.0");
                        ((TextView) view.findViewById(R.id.measure)).setText(control.measure);
                    }
                    evaContainerView.setVisibility(View.GONE);
                } else if (control.visual) {
                    numericContainerView.setVisibility(View.GONE);
                    numericComposedContainerView.setVisibility(View.GONE);
                    evaContainerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Moves forward only when the current page passes checkGroupTest. On the last page it reveals
     * the send button instead of moving.
     */
    protected void next() {
        if (checkGroupTest()) {
            // With 4 pages, indexes 0 to 2 advance and index 3 is the last page.
            if (itemSelected < viewPager.getAdapter().getCount() - 1) {
                itemSelected++;
                viewPager.setCurrentItem(itemSelected, true);
                drawDots();
            } else {
                sendTest.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Going back needs no check, so the user can always return to earlier pages.
     */
    protected void previous() {
        if (itemSelected > 0) {
            itemSelected--;
            viewPager.setCurrentItem(itemSelected, true);
            drawDots();
            // The send button is hidden because the page shown is no longer the last.
            sendTest.setVisibility(View.GONE);
        }
    }

    // Intro pages (id 0) always pass; otherwise every question on the current page must be answered
    protected boolean checkGroupTest() {
        // A page's type is judged by its first question, and every other question on it is cast to
        // that same type. For example, a check page with two questions where only the first has a
        // checked option returns false.
        GroupTest groupTest = groupTests.get(itemSelected);
        if(groupTest.id == 0) {
            return true;
        }
        if (!groupTest.questions.isEmpty() && groupTest.questions.get(0) instanceof QuestionValue) {
            for (Question question : groupTest.questions) {
                QuestionValue qValue = (QuestionValue) question;
                if (qValue.valueSelected == null) {
                    return false;
                }
            }
            return true;
        } else
        if (!groupTest.questions.isEmpty() && groupTest.questions.get(0) instanceof QuestionCheck) {
            for (Question question : groupTest.questions) {
                QuestionCheck qCheck = (QuestionCheck) question;
                boolean find = false;
                for (Check check : qCheck.checks) {
                    if (check.value) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    return false;
                }
            }
            return true;
        }
        // A non-intro page with no questions, or whose first question is of another type, never
        // passes, so its arrows and send button stay hidden.
        return false;
    }

    /**
     * Rebuilds the page indicator from scratch, one dot per adapter page, with the dot at
     * itemSelected drawn as selected.
     */
    protected void drawDots() {
        if (dotsContainer != null) {
            dotsContainer.removeAllViews();
            Drawable dot = getResources().getDrawable(R.drawable.dot_default);
            Drawable dotSelected = getResources().getDrawable(R.drawable.dot_select);
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 2dp gap between dots is converted to pixels for the screen's density.
                lp.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0);
                ImageView dotImage = new ImageView(getActivity());
                dotImage.setLayoutParams(lp);
                if (i == itemSelected) {
                    dotImage.setImageDrawable(dotSelected);
                } else {
                    dotImage.setImageDrawable(dot);
                }
                dotsContainer.addView(dotImage);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ((control != null) && (control.type == Control.TYPE_TEST)) {
            // Only test controls load data here; the cast requires the hosting activity to be
            // ExpertViewActivity.
            IncontrolManager incontrolManager = new IncontrolManager(((ExpertViewActivity)getActivity()).getOpenHelper());
            incontrolManager.findAllByType(Control.TYPE_TEST, new DBManager.DBFindAllCallbacks<Incontrol>() {
                @Override
                public void dataFound(List<Incontrol> incontrols) {
                    // The lookup answers through a callback, so this guards against a screen
                    // already detached from its activity.
                    if (getActivity() != null) {
                        // With no stored test results the first-time test is shown; otherwise the
                        // common test.
                        if ((incontrols == null) || (incontrols.isEmpty())) {
                            fillAdapter(new Test(Test.TypeTest.FIRST_TEST));
                        } else {
                            fillAdapter(new Test(Test.TypeTest.COMMON_TEST));
                        }
                    }
                }
            });
        }
    }

    protected void fillAdapter(Test test) {
        if (viewPager != null) {
            // groupTests must be set before any listener or page builder below runs, since they
            // all index into it.
            groupTests = test.groupsTest;
            // The listener is attached before the adapter so that page changes driven by the
            // adapter also update arrows and dots.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // A swipe changes the page without next() or previous().
                    itemSelected = position;
                    drawDots();
                    if (position > 0) {
                        leftNavigator.setVisibility(View.VISIBLE);
                    } else {
                        leftNavigator.setVisibility(View.INVISIBLE);
                    }

                    // On the last page the right arrow is hidden and send appears only if that
                    // page is complete. On other pages send is hidden and the right arrow follows
                    // completeness.
                    if (position == (groupTests.size() - 1)) {
                        rightNavigator.setVisibility(View.INVISIBLE);
                        if (checkGroupTest()) {
                            sendTest.setVisibility(View.VISIBLE);
                        } else {
                            sendTest.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        sendTest.setVisibility(View.INVISIBLE);
                        if (checkGroupTest()) {
                            rightNavigator.setVisibility(View.VISIBLE);
                        } else {
                            rightNavigator.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            viewPager.setAdapter(new ViewPagerAdapter<>(test.groupsTest, new ViewPagerAdapter.ViewPagerAdapterCallbacks<GroupTest>() {

                @Override
                public View onInflateView(ViewPagerAdapter<GroupTest> adapter, int position) {
                    // Each page is built in code from its GroupTest: an HTML info text, then one
                    // block per question.
                    GroupTest groupTest = adapter.getItems().get(position);
                    int padding = getResources().getDimensionPixelSize(R.dimen.form_padding_left);
                    ScrollView sv = new ScrollView(getActivity());
                    sv.setPadding(padding, padding, padding, padding);
                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.VERTICAL);
                    TextView info = new TextView(getActivity());
                    info.setTextAppearance(getActivity(), R.style.font_type_27);
                    info.setText(Html.fromHtml(groupTest.info));
                    ll.addView(info);

                    // Intro pages (id 0) get a Continue button that calls next and a Finish button
                    // that saves at once; both share one LayoutParams.
                    if(groupTest.id == 0) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.tutorial_margin), 0, getResources().getDimensionPixelSize(R.dimen.tutorial_margin), getResources().getDimensionPixelSize(R.dimen.form_margintop));

                        Button continueButton = new Button(getActivity());
                        continueButton.setLayoutParams(lp);
                        continueButton.setTextAppearance(getActivity(), R.style.font_type_4);
                        continueButton.setBackgroundResource(R.drawable.btn_generic);
                        continueButton.setText("Continuar");
                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                next();
                            }
                        });
                        ll.addView(continueButton);

                        Button finalizeButton = new Button(getActivity());
                        finalizeButton.setLayoutParams(lp);
                        finalizeButton.setTextAppearance(getActivity(), R.style.font_type_4);
                        finalizeButton.setBackgroundResource(R.drawable.btn_generic);
                        finalizeButton.setText("Finalizar");
                        finalizeButton.setOnClickListener(onClickSaveButton);
                        ll.addView(finalizeButton);
                    }

                    for (final Question question : groupTest.questions) {
                        TextView questionTextView = new TextView(getActivity());
                        questionTextView.setTextAppearance(getActivity(),R.style.font_type_26);
                        questionTextView.setText(Html.fromHtml(question.info));
                        ll.addView(questionTextView);
                        if (question instanceof QuestionCheck) {
                            QuestionCheck questionCheck = (QuestionCheck) question;

                            RadioGroup rg = new RadioGroup(getActivity());
                            // Exactly two options are laid out side by side; any other count is
                            // stacked vertically.
                            if (!questionCheck.checks.isEmpty() && (questionCheck.checks.size() == 2)) {
                                rg.setOrientation(RadioGroup.HORIZONTAL);
                            } else {
                                rg.setOrientation(RadioGroup.VERTICAL);
                            }
                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.test_margin));
                            rg.setLayoutParams(params);
                            // 0 means nothing to restore, so a checked option whose id is 0 is not
                            // shown as checked again.
                            int idToCheck = 0;
                            // flag is a shared field, reset for every check question before its
                            // stored answer is looked up.
                            flag = false;
                            for (final Check check : questionCheck.checks) {
                                RadioButton rb = new RadioButton(getActivity());
                                rb.setId(check.id);
                                rb.setTextAppearance(getActivity(), R.style.font_type_23);
                                rb.setText(Html.fromHtml(check.info));
                                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // The answer is stored in the model first, so the
                                        // checkGroupTest call below already sees it.
                                        check.value = isChecked;
                                        // Restoring a stored answer fires this listener with flag
                                        // set; it only clears flag. Otherwise, when the page has
                                        // just become complete, the pager advances on its own.
                                        if (flag || !checkGroupTest()) {
                                            flag = false;
                                        } else {
                                            next();
                                        }

                                    }
                                });
                                if (check.value) {
                                    flag = true;
                                    idToCheck = rb.getId();
                                }
                                rg.addView(rb);
                            }

                            if (idToCheck != 0) {
                                // check fires the checked button's listener, which sees flag and
                                // clears it instead of calling next.
                                rg.check(idToCheck);
                            }
                            ll.addView(rg);

                        } else if(question instanceof QuestionValue) {
                            final QuestionValue questionValue = (QuestionValue) question;
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.eva_big_width), getResources().getDimensionPixelSize(R.dimen.eva_big_height));
                            SeekBar seekBar = new SeekBar(getActivity());
                            seekBar.setLayoutParams(lp);
                            // Progress runs from 0 to 9, ten positions, and progress indexes
                            // values directly, so values needs at least ten entries.
                            seekBar.setMax(9);
                            // The thumb stays transparent until the question has an answer, so an
                            // unanswered slider shows no position.
                            if (questionValue.valueSelected != null) {
                                seekBar.setThumb(getResources().getDrawable(R.drawable.seleccion_eva));
                            } else {
                                seekBar.setThumb(getResources().getDrawable(R.drawable.transparent_bar));
                            }
                            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.transparent_bar));
                            seekBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.escala_eva_big_test));
                            // An unanswered question starts at 0, which is the default progress,
                            // so no change event records an answer.
                            seekBar.setProgress((questionValue.valueSelected != null) ? questionValue.valueSelected.value : 0);
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    Log.d(CLASSTAG, "");
                                    // The thumb is shown as soon as the user first touches an
                                    // unanswered slider.
                                    if (questionValue.valueSelected == null) {
                                        seekBar.setThumb(getResources().getDrawable(R.drawable.seleccion_eva));
                                    }
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    Log.d(CLASSTAG, progress + "");
                                    // The answer is the Value object at the progress index; for
                                    // example, progress 4 stores values.get(4).
                                    questionValue.valueSelected = questionValue.values.get(progress);

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    Log.d(CLASSTAG, "");
                                    // Dragging never advances. Like onPageSelected, it toggles
                                    // send on the last page and the right arrow on the others.
                                    View shown = (itemSelected == groupTests.size() - 1) ? sendTest : rightNavigator;
                                    if (checkGroupTest()) {
                                        shown.setVisibility(View.VISIBLE);
                                    } else {
                                        shown.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });

                            ll.addView(seekBar);
                        }
                    }

                    sv.addView(ll);

                    return sv;
                }


                @Override
                public void onInitView(ViewPagerAdapter<GroupTest> adapter, View view, int position) {
                    // Each newly built page redraws the dots so the indicator matches the
                    // adapter's page count.
                    drawDots();
                }

                @Override
                public void onLoadView(ViewPagerAdapter<GroupTest> adapter, View view, int position) {
                }

                @Override
                public void onDestroyView(ViewPagerAdapter<GroupTest> adapter, View view, int position) {
                }

                @Override
                public String onTitleView(ViewPagerAdapter<GroupTest> adapter, int position) {
                    // Pages have no titles.
                    return null;
                }

            }));
            // Applies the page index restored in onCreate; on a fresh screen it is 0.
            viewPager.setCurrentItem(itemSelected);
        }
    }

    public View.OnClickListener onClickSaveButton = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Stays "0.0" for controls that are neither numeric nor visual, including a
            // non-numeric test.
            String value = "0.0";
            if (control.numeric) {
                if (control.type == Control.TYPE_PRESION) {
                    // Pressure joins both fields with a dash, so "120" and "80" give "120-80".
                    value = value1View.getText().toString() + "-" + value2View.getText().toString();
                } else if (control.type == Control.TYPE_TEST) {
                    value = "0";
                } else {
                    if (Utils.hasValue(valueView.getText().toString())) {
                        value = valueView.getText().toString();
                    } else {
                        value = "0.0";
                    }
                }
            } else if (control.visual) {
                // Progress is zero-based, so progress 4 is saved as "5.0".
                value = Float.toString(evaValue.getProgress() + 1.0f);
            }
            Intent intent = new Intent();
            // hour, control and time go back unchanged so the caller can match the result to the
            // reading it asked for.
            intent.putExtra("hour", hour);
            intent.putExtra("control", control);
            intent.putExtra("time", time);
            if (control.type == Control.TYPE_TEST) {
                // each answered question is sent as [questionId, 1-based option index]
                JSONArray jsonQuestions = new JSONArray();
                for (GroupTest groupTest : groupTests) {
                    for (Question question : groupTest.questions) {
                        JSONArray tupla = new JSONArray();
                        tupla.put(question.id);
                        if (question instanceof QuestionCheck) {
                            // Only the first checked option is sent, with 1-based position;
                            // checking the third option of question 12 gives [12, 3].
                            int i = 1;
                            for (Check qcheck : ((QuestionCheck)question).checks){
                                if (qcheck.value) {
                                    tupla.put(i);
                                    break;
                                }
                                i++;
                            }
                        } else if (question instanceof QuestionValue) {
                            int i = 1;
                            for (Value qvalue : ((QuestionValue)question).values) {
                                // The selected value is found by identity in values. If
                                // valueSelected is values.get(4), its tuple gets 5.
                                if (qvalue == ((QuestionValue)question).valueSelected) {
                                    tupla.put(i);
                                }
                                i++;
                            }
                        }
                        // Unanswered questions produce a one-element tuple and are left out, so
                        // Finish on the intro page with nothing answered sends "[]".
                        if (tupla.length() == 2) {
                            jsonQuestions.put(tupla);
                        }
                    }
                }
                intent.putExtra("comment", jsonQuestions.toString());
            } else {
                // Ordinary controls send the observations text, or an empty string when the layout
                // has no observations box.
                intent.putExtra("comment", (comment != null) ? comment.getText().toString() : "");
            }
            intent.putExtra("value", value);
            // The result reaches whoever started the hosting activity, and this screen closes with
            // it.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

}
