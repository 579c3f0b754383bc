/*
 * Inflates activity_first_start and wires its start_setup button to open SetupActivity. The
 * activity keeps no state; its only work is that single handoff.
 */
package de.bellerio.abicalc.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import de.bellerio.abicalc.app.R;

/**
 * Welcome screen shown while no data exists. It leads into the setup wizard.
 */
public class FirstStartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);

        findViewById(R.id.start_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstStartActivity.this, SetupActivity.class));
                // Finishing takes this screen off the back stack, so Back on the wizard's first
                // page (SetupActivity.onBackPressed calls super there) does not return here.
                finish();
            }
        });
    }
}
