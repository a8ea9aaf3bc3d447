/*
 * Hosts the library in a plain activity: onCreate builds and initialises an XrSystem and shows its
 * string() report in a TextView, and the later lifecycle callbacks are forwarded to it.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evvirex.cloudlarkxrkit.XrSystem;

/**
 * How an app uses the library: init in onCreate, and the lifecycle forwarded to XrSystem.
 */
public class ExampleActivity extends Activity {
    /**
     * Public so the launcher can read the fields after setup, as it does with report's text.
     */
    public XrSystem xrSystem;
    public TextView report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xrSystem = new XrSystem();
        xrSystem.init(this);
        report = new TextView(this);
        report.setText(xrSystem.string());
        setContentView(report);
    }

    @Override
    protected void onResume() {
        super.onResume();
        xrSystem.onResume();
    }

    @Override
    protected void onPause() {
        // Forwarded before super.onPause and super.onDestroy, the reverse of onResume, which
        // forwards after super.onResume.
        xrSystem.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        xrSystem.onDestroy();
        super.onDestroy();
    }
}
