package com.dradedor.cofidoc.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dradedor.cofidoc.R;

import java.io.File;

/**
 * Landscape-only screen for an image file whose path comes in the "path" extra.
 */
public class SignActivity extends AppCompatActivity {

    private File mypath;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        //Force layout landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("path")) {
                this.mypath = new File(intent.getStringExtra("path"));
            }
        }
        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        this.bitmap = BitmapFactory.decodeFile(this.mypath.getPath());
        this.mypath.exists();

    }

    public void onClickClear(View view) {

    }

    public void onClickSave(View view) {

    }
}
