package org.quavedex.touch2race.event.details;

import org.quavedex.touch2race.BaseActivity;

/**
 * Placeholder so that the home screens that start the details screen compile; the details
 * screen itself (issue 6) replaces this file.
 */
public class EventDetailsActivity extends BaseActivity {
}
