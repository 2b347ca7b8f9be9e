/*
 * Runs card-flip animations. flipCards inflates four animator sets from resources on each call,
 * aims the left-side sets at the front view and the right-side sets at the back view, then starts
 * one of two paired sets chosen by flipOut. flipImage swaps an ImageView's picture partway through
 * a turn: it rotates the view edge-on, changes the resource in the end callback, and finishes the
 * turn from the far side.
 */
package com.dallavan.weatherapp.customviews;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.weatherteam.weather.forecast.radar.widgets.R;

public class CardFlipper {
    /**
     * Static, but each flipCards call overwrites all four fields with freshly inflated sets.
     */
    private static AnimatorSet leftIn;
    private static AnimatorSet rightOut;
    private static AnimatorSet leftOut;
    private static AnimatorSet rightIn;
    private static String TAG = "CardFlipper";

    public static void flipCards(Context context, View front, View back, boolean flipOut) {
        leftIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        rightOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        leftOut = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
        rightIn = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);
        AnimatorSet flipOutSet = new AnimatorSet();
        AnimatorSet flipInSet = new AnimatorSet();
        leftIn.setTarget(front);
        rightOut.setTarget(back);
        // Flip-out pairs the front entering from the left with the back leaving to the right. The
        // flip-in set below pairs the opposite halves, so the two sets move the same views in
        // mirrored directions.
        flipOutSet.playTogether(leftIn, rightOut);
        leftOut.setTarget(front);
        rightIn.setTarget(back);
        flipInSet.playTogether(rightIn, leftOut);

        if (flipOut) {
            flipOutSet.start();
        } else {
            flipInSet.start();
        }
    }

    public static void flipImage(final ImageView imageView, final int imageSource) {
        // Resetting to 0 first means the first leg always turns exactly 90 degrees, ending edge-on
        // where the image cannot be seen.
        imageView.setRotationY(0);
        imageView.animate().rotationY(90).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // set new image here
                imageView.setImageResource(imageSource);
                // Jumping to 270 and turning to 360 completes the spin from the other edge, so the
                // new image ends facing forward rather than mirrored. Clearing the listener keeps
                // this second leg's end from running the swap again, because the view's animator
                // keeps its listener between animations.
                imageView.setRotationY(270);
                imageView.animate().rotationY(360).setListener(null);
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
    }

}
