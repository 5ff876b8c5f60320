/*
 * Shows the need-update screen, records "need_update_shown" in the "preference" file as soon as
 * the screen is created, and makes the downloadServer text share the print server URI through
 * AppUtils.
 */
package com.telsatix.printservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevan.printservice.R;

public class NeedUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_update);

        SharedPreferences sharedPreferences = getSharedPreferences("preference", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("need_update_shown", true ).apply();

        TextView txtInstall = findViewById(R.id.downloadServer);
        txtInstall.setOnClickListener(v->{AppUtils.shareUrl(this, getString(R.string.print_server_uri));});
    }
}
