package org.quavedex.touch2race.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.quavedex.touch2race.core.Utils;

/**
 * A screen about one event: the event key comes with the intent as {@code <package>.EVENT_KEY}
 * and is set before a subclass's onCreate goes on past its super call.
 */
public abstract class EventActivity extends AppCompatActivity {

    protected String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        eventId = getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        super.onCreate(savedInstanceState);
    }
}
