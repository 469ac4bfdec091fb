/*
 * Shows no screen of its own: onCreate hands straight off to MainActivity with the from_splash
 * extra set and then closes itself.
 */
package com.talnerel.uieonm;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 启动页：以冷启动方式（from_splash=true）打开 MainActivity，由其探测线路。
 */
public class SplashActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("from_splash", true);
    startActivity(intent);
    // finish() takes the splash off the back stack, so pressing Back in MainActivity does not
    // return here.
    finish();
  }
}
