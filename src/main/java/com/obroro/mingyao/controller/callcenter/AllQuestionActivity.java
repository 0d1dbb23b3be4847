/*
 * Once views are bound, inflates one item_question per entry in question_titles and fills its
 * answer from question_answers at the same index. A tap on the question toggles the answer.
 */
package com.obroro.mingyao.controller.callcenter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 常见问题：点问题展开或收起答案
 */
@EActivity(R.layout.activity_all_question)
public class AllQuestionActivity extends BaseBackActivity {
    @ViewById(R.id.layout_questions)
    LinearLayout mLayoutQuestions;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // The two arrays are matched by index. answers must have at least as many entries as
        // questions, or answers[i] throws ArrayIndexOutOfBoundsException.
        String[] questions = getResources().getStringArray(R.array.question_titles);
        String[] answers = getResources().getStringArray(R.array.question_answers);
        for (int i = 0; i < questions.length; i++) {
            // attachToRoot is false so the parent's layout params apply but the view is not added
            // yet; the loop adds it explicitly at the end.
            View item = getLayoutInflater().inflate(R.layout.item_question, mLayoutQuestions, false);
            ((TextView) item.findViewById(R.id.tv_question)).setText(questions[i]);
            // Final so each click listener captures the answer view of its own item.
            final TextView answer = (TextView) item.findViewById(R.id.tv_answer);
            answer.setText(answers[i]);
            item.findViewById(R.id.tv_question).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between VISIBLE and GONE, so a hidden answer takes no space. A view
                    // that starts INVISIBLE becomes VISIBLE on the first tap.
                    answer.setVisibility(answer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
            mLayoutQuestions.addView(item);
        }
    }
}
