/*
 * Splash screen that plays a logo animation loaded from a resource alongside a delayed fade-in of
 * the platform image. After a fixed delay it hands control to SplashDelayRunnable.
 */
package cn.privedor.uwayparking.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import cn.privedor.uwayparking.R;

/**
 * 欢迎动画
 */
public class WelcomePageActivity extends AppCompatActivity {

    /**
     * Milliseconds from onCreate until SplashDelayRunnable runs, longer than the 2200 ms fade
     * delay so the fade has begun by then.
     */
    private final int splashDelay = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        ImageView platform = (ImageView) findViewById(R.id.platform);

        AnimatorSet logoAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.message_icon_rotation);
        logoAnimatorSet.setTarget(logo);

        ObjectAnimator bottomAlphaAnimator = ObjectAnimator.ofFloat(platform, "alpha", 0f, 1f);
        // The fade starts 2200 ms after the set starts, so the logo animation plays alone first.
        bottomAlphaAnimator.setStartDelay(2200);

        AnimatorSet animatorSet = new AnimatorSet();
        // with() starts both together, and the start delay above is what staggers them.
        animatorSet.play(logoAnimatorSet).with(bottomAlphaAnimator);
        animatorSet.start();

        Handler handler = new Handler();
        handler.postDelayed(new SplashDelayRunnable(this), splashDelay);
    }
}
