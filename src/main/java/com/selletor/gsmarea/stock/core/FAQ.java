/*
 * Shows the FAQ text and mails feedback carrying the device details through any mail app the user
 * picks.
 */
package com.selletor.gsmarea.stock.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selletor.utils.DeviceInfo;
import com.selletor.utils.FontUtils;

import maheshmanseta.app.statussaver.R;

/**
 * Questions and answers on using the app, and a button to mail us with the device details.
 */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Unlike the status screens, the title is the fixed text FAQ, not the action bar's current
        // one.
        getSupportActionBar().setTitle(FontUtils.createStyledText(FAQ.this, "FAQ", getResources().getColor(R.color.colorWhite)));

        Button mailButton = findViewById(R.id.mail);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body carries the device, OS and app version, so a report says what it ran on.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, DeviceInfo.buildDeviceInfo(FAQ.this));
                // SENDTO with a bare mailto: URI matches only apps that handle mail links and
                // leaves the recipient empty for the user to fill in.
                startActivity(Intent.createChooser(intent, "Mail Us"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // Up goes through onBackPressed, the same path as the system back button.
                onBackPressed();
                break;
        }
        return true;
    }
}
