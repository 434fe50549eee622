/*
 * Lets the user edit their stored last and first name and manage a signature image. The image is a
 * JPEG in the app's private "imageDir" directory, named from the user's email. onCreate computes
 * that path once. SignActivity gets the path in order to write the signature, and onResume decodes
 * the file again so a new signature shows on return. Delete removes the file and clears the image.
 */
package com.dradedor.cofidoc.activities.taxi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dradedor.cofidoc.R;
import com.dradedor.cofidoc.activities.SignActivity;
import com.dradedor.cofidoc.utils.DatabaseUtils;

import java.io.File;

public class ProfilActivity extends TaxiActivity {

    private DatabaseUtils databaseUtils;
    private EditText edtnom;
    private EditText edtprenom ;
    private ImageView signature;
    Bitmap bitmap ;


    ContextWrapper cw;
    File directory;
    File mypath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_profil);
        super.onCreate(savedInstanceState);

        databaseUtils = new DatabaseUtils(this);

        edtnom = findViewById(R.id.input_nom_user);
        edtprenom = findViewById(R.id.input_prenom_user);
        signature = findViewById(R.id.img_sign);

        cw = new ContextWrapper(getApplicationContext());
        directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // For an email "user1" the file is "signatureuser1.jpg". The path is fixed here and not
        // recomputed if the email changes later.
        mypath=new File(directory,"signature"+databaseUtils.getUserData("user_email")+".jpg");


        edtnom.setText(databaseUtils.getUserData("user_nom"));
        edtprenom.setText(databaseUtils.getUserData("user_prenom"));


        // decodeFile yields null when the file is absent; the exists check below decides what is
        // shown.
        bitmap = BitmapFactory.decodeFile(mypath.getPath());

        if(mypath.exists()) {
            signature.setImageBitmap(bitmap);
         }else{
            signature.setImageDrawable(null);
        }
    }

    public void onClickSign(View view){
        Intent intent = new Intent(this, SignActivity.class);
        intent.putExtra("path",mypath.getPath());
        startActivity(intent);
    }

    /**
     * Each name is checked and saved on its own, so a blank last name still lets a filled first
     * name be saved. The screen stays open either way.
     */
    public void onClickSave(View view){
        if(!edtnom.getText().toString().equals("")) {
            databaseUtils.setUserNom(edtnom.getText().toString());
        }else{
            edtnom.setError(getString(R.string.champ_requis));
        }

        if(!edtprenom.getText().toString().equals("")) {
            databaseUtils.setUserPrenom(edtprenom.getText().toString());
        }else{
            edtprenom.setError(getString(R.string.champ_requis));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike onCreate, a missing file leaves the current image as it is.
        bitmap = BitmapFactory.decodeFile(mypath.getPath());
        if(mypath.exists()) {
            signature.setImageBitmap(bitmap);
        }
    }

    public void onClickDelete(View view){
        // The result of delete is ignored; the image is cleared in every case.
        if(mypath.exists())
            mypath.delete();
        signature.setImageDrawable(null);
    }

    @Override
    public void onBackPressed() {
        callOnBackPressed();
    }
}
