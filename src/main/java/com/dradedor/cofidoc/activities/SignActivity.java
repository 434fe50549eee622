package com.dradedor.cofidoc.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dradedor.cofidoc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Landscape-only screen for an image file whose path comes in the "path" extra: a signature drawn
 * with the finger is saved there as a JPEG.
 */
public class SignActivity extends AppCompatActivity {

    private File mypath;
    private Bitmap bitmap;
    private ImageView signView;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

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

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        signView = findViewById(R.id.sign_view);
        // Shows the signature already saved at that path, if any, until the first touch.
        signView.setImageBitmap(this.bitmap);
        signView.setOnTouchListener(this::onTouchSign);
    }

    /**
     * Draws the finger's moves on a white bitmap the size of the view, made at the first touch.
     */
    private boolean onTouchSign(View view, MotionEvent event) {
        if (canvas == null) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            signView.setImageBitmap(bitmap);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
            canvas.drawLine(lastX, lastY, event.getX(), event.getY(), paint);
        lastX = event.getX();
        lastY = event.getY();
        signView.invalidate();
        return true;
    }

    public void onClickClear(View view) {
        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
            signView.invalidate();
        }
    }

    /**
     * Writes the signature to the "path" file and closes. Without a drawing nothing is written.
     */
    public void onClickSave(View view) {
        if (canvas != null) {
            try (FileOutputStream out = new FileOutputStream(mypath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
