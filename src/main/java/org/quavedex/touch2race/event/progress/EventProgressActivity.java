/*
 * Hosts the progress screen of one event as swipeable tabs: a start tab chosen by the event type,
 * then a course tab and a results tab. onCreate reads the type from saved state or from the
 * launching intent, fills the private pager adapter and binds it to the tab strip. A duration
 * chosen in the timer dialog comes back to the activity and is passed on to the first tab.
 */
package org.quavedex.touch2race.event.progress;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.racetime.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.quavedex.touch2race.BaseActivity;
import org.quavedex.touch2race.dialog.TimerDialog;
import org.quavedex.touch2race.core.Utils;

public class EventProgressActivity extends BaseActivity implements TimerDialog.TimeSelectedListener {

    /**
     * TIME_TRIAL, MASS_START or GROUP_START picks the start tab. Any other value, null included,
     * adds no start tab, so the course tab lands at position 0.
     */
    private String eventType;
    private EventTabAdapter adapter;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_progress);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Restore saved state if available
        if (savedInstanceState != null) {
            // Saved state uses the bare key, while the intent extra uses the package-prefixed key,
            // so the two lookups differ.
            eventType = savedInstanceState.getString("EVENT_TYPE");
        } else {
            eventType = getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_TYPE"));
        }
        // Initialize fragments
        ViewPager viewPager = findViewById(R.id.pager);
        adapter = new EventTabAdapter(getSupportFragmentManager());
        String startTabTitle = getString(R.string.event_progress__start_tab);
        // Calling equals on the constant keeps a null type from throwing; a null type simply
        // matches none of the three branches.
        if ("TIME_TRIAL".equals(eventType)) {
            adapter.addFragment(new TimeTrialStartFragment(), startTabTitle);
        } else if ("MASS_START".equals(eventType)) {
            adapter.addFragment(new MassStartFragment(), startTabTitle);
        } else if ("GROUP_START".equals(eventType)) {
            adapter.addFragment(new GroupStartFragment(), startTabTitle);
        }
        adapter.addFragment(new StopListFragment(), getString(R.string.event_progress__course_tab));
        adapter.addFragment(new ResultsFragment(), getString(R.string.event_progress__results_tab));
        // Every tab is added before the adapter is set, so the count the pager reads already
        // includes all of them.
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_progress, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty or null type is not written, so after a restore getString returns null and no
        // start tab is built.
        if (!TextUtils.isEmpty(eventType)) {
            outState.putString("EVENT_TYPE", eventType);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDurationSelected(long timerTime) {
        // Forward to the start tab when it listens for the chosen duration
        Fragment f = adapter.getItem(0);
        // When no start tab was added, position 0 holds the course tab, and this instanceof test
        // decides whether that tab gets the value or the value is dropped.
        if (f instanceof TimerDialog.TimeSelectedListener) {
            ((TimerDialog.TimeSelectedListener) f).onDurationSelected(timerTime);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i of
     * each list describes the same tab, and getPageTitle relies on that.
     */
    private static class EventTabAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        EventTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
