package org.quavedex.touch2race;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import app.racetime.R;
import app.timeslot.ActivityTipsBinding;

/**
 * Shows the tips text passed in the extra "app.racetime.tips.TEXT"; the main action closes it.
 */
public class SimpleTipsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTipsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_tips);
        binding.text.setText(getIntent().getStringExtra("app.racetime.tips.TEXT"));
        findViewById(R.id.mainAction).setOnClickListener(view -> finish());
    }
}
