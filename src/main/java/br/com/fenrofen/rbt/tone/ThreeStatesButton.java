/*
 * A TextView toggled between two looks, each a background, top icon, text and optional text color
 * stored by setStatesData. setState1, setState2, changeState and resumeState apply one of the
 * looks and record which one in the boolean flag. startAnimation and stopAnimation share one
 * AnimationDrawable, and stopping leaves the animation as the icon, so callers follow it with a
 * setState call.
 */
package br.com.fenrofen.rbt.tone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

@SuppressLint("AppCompatCustomView")
public class ThreeStatesButton extends TextView {

	/**
	 * Starts true, so isState1 reports the first look even before any look has been applied.
	 */
	private boolean state1 = true;
	private int bkState1, bkState2, textState1, textState2, textColorState1, textColorState2, resIconState1, resIconState2;
	private AnimationDrawable animD;

	public ThreeStatesButton(Context context) {
		super(context);
	}

	public ThreeStatesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThreeStatesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Because startAnimation is posted, this can still return false right after startAnimation is
	 * called, until the queued runnable has run.
	 */
	public boolean isAnimating(){
		if(animD == null)
			return false;
		return animD.isRunning();
	}

	public void startAnimation() {
		post(new Runnable() {
			@Override
			public void run() {
				// A new drawable is loaded on each start and replaces the top icon, and
				// setEnabled(false) blocks clicks while it runs.
				animD = (AnimationDrawable) getResources().getDrawable(R.drawable.rbt_three_dots_animation);
				setCompoundDrawablesWithIntrinsicBounds(null, animD, null, null);
				setEnabled(false);
				animD.start();
			}
		});
	}

	public void stopAnimation() {
		// Does nothing if no animation was ever started; otherwise clicks work again.
		if (animD != null) {
			setEnabled(true);
			animD.stop();
		}
	}

    /***
     * Set the resources for the three states, to state the first as
     * the initial.
     *
     */
    public void setStatesData(int bkState1, int resIconState1, int textState1, int textColorState1,
                              int bkState2, int resIconState2, int textState2, int textColorState2){

        this.bkState1 = bkState1;
        this.bkState2 = bkState2;
        this.textState1 = textState1;
        this.textColorState1 = textColorState1;
        this.resIconState1 = resIconState1;
        this.resIconState2 = resIconState2;
        this.textState2 = textState2;
        this.textColorState2 = textColorState2;
    }

    /***
     * Set the resources for the three states, to state the first as
     * the initial.
     *
     *
     */
    public void setStatesData(int bkState1, int resIconState1, int textState1,
                              int bkState2, int resIconState2, int textState2){
        // This overload leaves the text color fields untouched, so a freshly built button keeps 0
        // for them and its text color is never changed.
        this.bkState1 = bkState1;
        this.bkState2 = bkState2;
        this.textState1 = textState1;
        this.resIconState1 = resIconState1;
        this.resIconState2 = resIconState2;
        this.textState2 = textState2;
    }

	public void resumeState() {
		if (state1)
			setState1();
		else
			setState2();
	}

	public void changeState() {
		if (state1)
			setState2();
		else
			setState1();
	}

	public boolean isState1(){
		return state1;
	}
	
	private void setState1Intern(){

		setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resIconState1), null, null);
		setBackgroundResource(bkState1);
		setText(textState1);
		// A color id of 0 means no color was given, so the current text color is kept.
		if(textColorState1 != 0)
			setTextColor(getResources().getColor(textColorState1));

	}
	
	private void setState2Intern(){

		setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resIconState2), null, null);
		setBackgroundResource(bkState2);
		setText(textState2);
		if(textColorState2 > 0)
			setTextColor(getResources().getColor(textColorState2));
	}

	public void setState1() {
		state1 = true;
		setState1Intern();
	}

	public void setState2() {
		state1 = false;
		setState2Intern();
	}
}
