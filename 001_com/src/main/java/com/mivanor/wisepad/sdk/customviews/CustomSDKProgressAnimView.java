/*
 * Compound view that shows three step dots and, while running, lights one of them in turn every
 * half second. startAnimation sets the shared running flag and starts a background thread that
 * sleeps 500 ms and then posts an empty message. The Handler runs on the thread that built the
 * view, recolours the dots and advances currentStep. stopAnimation only clears the flag, so the
 * loop ends after its current sleep.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivanor.wisepad.sdk.R;

public class CustomSDKProgressAnimView extends LinearLayout {
    View stepOne;
    View stepTwo;
    View stepThree;

    public CustomSDKProgressAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated with no parent, so the layout root's layout_ attributes are dropped and addView
        // gives it this LinearLayout's default params.
        View view = LayoutInflater.from(context).inflate(R.layout.ms_creditsale_progress_animatin, null, false);

        // Must run before the first tick, because the handler uses all three step views without a
        // null check.
        bindStepViews(view);

        addView(view);
    }

    private void bindStepViews(View view)
    {
        stepOne = view.findViewById(R.id.prog_step1);
        stepTwo = view.findViewById(R.id.prog_step2);
        stepThree = view.findViewById(R.id.prog_step3);
    }

    /**
     * Written on the caller's thread and read by each animation thread's loop.
     */
    boolean running;
    /**
     * Each call starts a new thread, so call stopAnimation before starting again to keep a single
     * tick source.
     */
    public void startAnimation()    {
        running = true;
        new AnimationThread().start();
    }

    public void stopAnimation() {
        // A tick may still arrive up to 500 ms after this returns, because the thread checks the
        // flag only after it wakes and sends.
        running = false;
    }

    private class AnimationThread extends Thread{
        @Override
        public void run() {
            try {
                while (running)
                {
                    // An interrupt during the sleep throws, is caught below and ends the loop.
                    Thread.sleep(500);
                    stepHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Not reset by stop or start, so a restart resumes at the dot after the last one lit; the
     * first tick lights step one and leaves this at 1.
     */
    int currentStep = 0;
    // Highlights one of the three step dots per tick, cycling 0 -> 1 -> 2 -> 0.
    private Handler stepHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            switch (currentStep)
            {
                case 0:
                    stepOne.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    stepTwo.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    stepThree.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    break;

                case 1:
                    stepOne.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    stepTwo.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    stepThree.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    break;

                case 2:
                    stepOne.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    stepTwo.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    stepThree.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    break;
            }

            if (currentStep != 2)
                currentStep++;
            else
                currentStep = 0;
        }
    };
}
