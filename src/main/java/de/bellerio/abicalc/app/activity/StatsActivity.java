package de.bellerio.abicalc.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import de.bellerio.abicalc.app.fragment.StatisticsFragment;

/**
 * Hosts StatisticsFragment. The intent extra "id" (an index into LogicManager.subjectList)
 * selects one subject's chart; without it the overall Abitur chart is shown.
 */
public class StatsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            StatisticsFragment fragment = new StatisticsFragment();
            // Without the extra the fragment gets no ID argument, which selects the Abitur chart.
            if (getIntent().hasExtra("id")) {
                Bundle arguments = new Bundle();
                arguments.putInt(StatisticsFragment.ARG_ITEM_ID, getIntent().getIntExtra("id", -1));
                fragment.setArguments(arguments);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
