package com.obroza.xm;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {
    // set once the main activity has been launched
    public boolean _stop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // load the animations
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.hold);
        final Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.translate_scale);

        // find and start animation on the header icon
        ImageView _headerIcon = findViewById(R.id.header_icon);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!_stop) {
                    _stop = true;
                    _headerIcon.clearAnimation();
                    Intent _splashActivity = new Intent(SplashScreenActivity.this, MainActivity.class);
                    startActivity(_splashActivity);
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _headerIcon.clearAnimation();
                _headerIcon.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _headerIcon.startAnimation(animation);
    }
}
