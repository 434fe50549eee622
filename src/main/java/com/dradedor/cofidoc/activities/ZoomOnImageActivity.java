/*
 * Shows one image file full screen in a zoomable view, with the title and status bar hidden and a
 * black navigation bar.
 */
package com.dradedor.cofidoc.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.views.ZoomImageView;

/**
 * Activity affichage une image en full screen pour pouvoir la zoomer
 */

public class ZoomOnImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, since window features cannot change once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Colore la barre de navigation en noir
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.black));

        setContentView(R.layout.activity_zoom_on_image);
        // The "imageUrl" extra is used as a local file path. A missing or unreadable file makes
        // decodeFile return null, which leaves the view empty.
        String pathImg = getIntent().getExtras().getString("imageUrl");
        ZoomImageView zoomImg= findViewById(R.id.img_to_zoom);
        try {
            Bitmap b = BitmapFactory.decodeFile(pathImg);

            if(b != null) {
                zoomImg.setImageBitmap(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
