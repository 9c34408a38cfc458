/*
 * Shows a list of question-and-answer rows in a RecyclerView, where tapping a row expands or
 * collapses its answer with an animation. The constructor copies each Faq into a private FaqItem
 * that also records whether the row is open, so the state stays with the data rather than with a
 * recycled view. Binding sets the texts, resets the answer height and replays the stored state
 * with zero duration. A tap flips the flag and animates over 250 ms. The animation moves the
 * answer size and the arrow rotation as side effects inside a TypeEvaluator.
 */
package br.com.fenrofen.rbt.main.help.faq;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

import com.fenrofen.lib.ui.views.ExpendableTextView;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One entry per question, in input order. The open/closed flag lives here and not in the
     * holder, because holders are reused for other positions.
     */
    private ArrayList<FaqItem> faqs = new ArrayList<FaqItem>();

    /**
     * Only question and answer are copied, so every row starts closed. An empty list gives an
     * adapter with zero rows.
     */
    public FaqAdapter(ArrayList<Faq> questions) {
        for (int i = 0; i < questions.size() ; i++) {
            FaqItem faqItem = new FaqItem();
            faqItem.answer = questions.get(i).getAnswer();
            faqItem.question = questions.get(i).getQuestion();
            faqs.add(faqItem);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbt_help_faq_item,
                parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((ItemViewHolder)holder).onBindViewHolder(faqs.get(position));
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvQuestion;
        ExpendableTextView tvAnswer;
        LinearLayout mainLl;
        ImageView arrow;

        FaqItem faqItem;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.tvQuestion = itemView.findViewById(R.id.rbt_helpFaqItem_question);
            this.arrow = itemView.findViewById(R.id.rbt_helpFaqItem_arrow);
            this.tvAnswer = itemView.findViewById(R.id.rbt_helpFaqItem_answer);
            this.mainLl = itemView.findViewById(R.id.rbt_faqItem_mainLl);

            this.mainLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped before animating, so a rebind during the animation
                    // restores the new state.
                    if (faqItem.isOpened) {
                        faqItem.isOpened = false;
                        animate(250, false);
                    } else {
                        faqItem.isOpened = true;
                        animate(250, true);
                    }
                }
            });
        }

        /**
         * Runs on every bind, including for a holder that last showed another question. A
         * zero-duration animate snaps the row to the saved state without visible motion.
         */
        public void onBindViewHolder(FaqItem faqItem) {
            this.faqItem = faqItem;
            tvQuestion.setText(this.faqItem.question);
            tvAnswer.setText(this.faqItem.answer);
            tvAnswer.resetTotalHeight();
            if (this.faqItem.isOpened) {
                animate(0, true);
            } else {
                animate(0, false);
            }
        }

        /**
         * Example: open=true with duration 250 makes the answer visible, then grows it from
         * fraction 0 to 1 and turns the arrow from 0 to 90 degrees.
         */
        public void animate(final long duration, final boolean open) {

            // A closed row whose answer is already gone needs no collapse, so it is never briefly
            // made visible here.
            if (!open && tvAnswer.getVisibility() == View.GONE) {
                return;
            }
            tvAnswer.setVisibility(View.VISIBLE);
            // The animator is started from a later pass of the UI thread's message queue, after
            // the visibility change has been queued.
            tvAnswer.post(new Runnable() {
                @Override
                public void run() {
                    // The animation lives entirely in these side effects. The returned object and
                    // the 0..1 values only serve to produce each fraction.
                    ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator() {
                        @Override
                        public Object evaluate(float fraction, Object startValue, Object endValue) {
                            if (open) {
                                tvAnswer.updateSize(fraction);
                                arrow.setRotation(fraction*90);
                            } else {
                                tvAnswer.updateSize(1-fraction);
                                arrow.setRotation((1-fraction)*90);
                                // The answer is hidden only on the last frame of a collapse, which
                                // is what later lets the early return at the top of animate apply.
                                if (fraction == 1) {
                                    tvAnswer.setVisibility(View.GONE);
                                }
                            }

                            // Both the answer and the row container are re-laid out on each frame,
                            // so the row height follows the answer.
                            tvAnswer.invalidate();
                            tvAnswer.requestLayout();
                            mainLl.invalidate();
                            mainLl.requestLayout();
                            return this;
                        }
                    }, 0, 1);
                    animator.setDuration(duration);
                    animator.start();
                }
            });

        }
    }

    private class FaqItem {
        String question;
        String answer;
        boolean isOpened = false;
    }
}
