package br.com.fenrofen.rbt.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Collects animators and plays them together as one AnimatorSet. The duration and interpolator
 * given apply to every collected animator.
 */
public class AnimationManager {
	private ArrayList<Animator> animations = new ArrayList<>();
	private Interpolator interpolator;

	public static void startAlphaAnimation(View v, boolean fadeIn,
			long duration, Animator.AnimatorListener listener) {
		AnimationManager manager = new AnimationManager();
		manager.addAlphaAnimation(v, fadeIn);
		manager.start(duration, listener);
	}

	public static void startAlphaAnimation(View v, boolean fadeIn,
			long duration) {
		AnimationManager manager = new AnimationManager();
		manager.addAlphaAnimation(v, fadeIn);
		manager.start(duration,null);

	}
	
	public static void startYAnimation(View v, float from, float to, long duration) {
		startYAnimation(v, from, to, duration, null, null);
	}

	public static void startYAnimation(View v, float from, float to, long duration, Animator.AnimatorListener animatorListener, Interpolator interpolator) {
		AnimationManager manager = new AnimationManager();
		manager.addYAnimation(v, from, to);
		if(interpolator != null){
			manager.setInterpolator(interpolator);
		}
		manager.start(duration, animatorListener);
	}
		
	/**
	 * Every view animates from the measured height of v[0] only. For example, v[0] measured at 120
	 * with height 0 shrinks all views from 120 to 0. v must be non-empty, and every view must
	 * already have layout params.
	 */
	public static void startHAnimation(final View v[], int height,
			long duration) {
		
		ValueAnimator valueAnimator =  ValueAnimator.ofInt(v[0].getMeasuredHeight(), height);
		
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int nHeight = (Integer)animation.getAnimatedValue();
				
				for(View view : v){
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.height = nHeight;
					view.setLayoutParams(params);
					view.requestLayout();
				}
			}
		});
		valueAnimator.setDuration(duration);
		valueAnimator.start();
	}

	public void addYAnimation(View view, float from, float to) {
		// "y" is the view's position in its parent, not translationY, so from and to are parent
		// coordinates.
		animations.add(ObjectAnimator.ofFloat(view, "y", from, to));
	}

	public void addAlphaAnimation(View view, boolean fadeIn) {
		if (fadeIn == true) {
			animations.add(ObjectAnimator.ofFloat(view, "alpha",
					0.0f, 1.0f));
		} else {
			animations.add(ObjectAnimator.ofFloat(view, "alpha",
					1.0f, 0.0f));
		}
	}

	public void start(long duration) {
		start(duration, null);
	}
	
	/**
	 * The list is never cleared, so calling start again replays every animation added so far.
	 */
	public void start(long duration, Animator.AnimatorListener listener) {
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setDuration(duration);
		if(listener != null){
			animatorSet.addListener(listener);
		}
		if(interpolator != null){
			animatorSet.setInterpolator(interpolator);
		}
		animatorSet.playTogether(animations);
		animatorSet.start();
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}
}
