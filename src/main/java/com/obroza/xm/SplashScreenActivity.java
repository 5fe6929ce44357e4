/*
 * Plays a two-stage splash on the header icon: a hold animation runs first, its end starts a
 * translate-and-scale animation, and that animation's end launches MainActivity and finishes the
 * splash so the back button does not return to it.
 */
package com.obroza.xm;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {
    // set once the main activity has been launched
    public boolean mainLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // load the animations
        Animation holdAnimation = AnimationUtils.loadAnimation(this, R.anim.hold);
        final Animation translateScaleAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_scale);

        // find and start animation on the header icon
        ImageView headerIcon = findViewById(R.id.header_icon);
        translateScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Makes the launch happen at most once even if onAnimationEnd is delivered more
                // than once.
                if(!mainLaunched) {
                    mainLaunched = true;
                    // Detaches the finished animation from the view before leaving.
                    headerIcon.clearAnimation();
                    startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        holdAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the first stage so the view carries only the second animation.
                headerIcon.clearAnimation();
                headerIcon.startAnimation(translateScaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Starting the hold stage begins the chain; all further steps run from the listeners
        // above.
        headerIcon.startAnimation(holdAnimation);
    }
}
