/*
 * Shows the about screen: a styled "About" title, the installed version name read from the package
 * manager, and the logo drawn as a circle with a grey shadow. The toolbar up arrow acts like the
 * back button.
 */
package com.selletor.gsmarea.stock.core;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selletor.ui.CircImage;
import com.selletor.utils.FontUtils;

import maheshmanseta.app.statussaver.R;

public class AboutAppActivity extends AppCompatActivity {

    TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutapp_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Fixed title text drawn in the app font and the color_whatsapp color.
        getSupportActionBar().setTitle(FontUtils.createStyledText(AboutAppActivity.this, "About", getResources().getColor(R.color.color_whatsapp)));

        versionText = findViewById(R.id.version);

        // versionName comes from this app's own package info. If the lookup throws, the version
        // label keeps its text from the layout.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText("Version: " + versionName);
        } catch(PackageManager.NameNotFoundException e){
            //Ignore
        }

        CircImage circImage = findViewById(R.id.logo);
        circImage.setSizeToFit(true);
        // Sets the shape of the image to circle
        circImage.setImageViewShape(CircImage.ImageShape.CIRCLE);
        // Sets the shadow radius of the image
        circImage.setShadowRadius(9f);
        // Sets the shadow color of the image
        circImage.setShadowColor(Color.GRAY);
        // Enable/Disable the shadow.
        circImage.setShadowVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // Up goes through onBackPressed rather than finish(), so normal back handling
                // runs. Other items are also reported as handled.
                onBackPressed();
                break;
        }
        return true;
    }
}
