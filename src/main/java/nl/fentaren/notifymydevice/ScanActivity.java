/*
 * Hosts a barcode scanner view run by CaptureManager. SubscribeListActivity starts it through
 * IntentIntegrator.setCaptureActivity. A decoded code is returned through CaptureManager.
 * Alternatively, the user can type a key and press the add button, which returns it as the "Add"
 * extra with RESULT_OK. The lifecycle callbacks are forwarded to CaptureManager so the camera
 * follows the activity's state.
 */
package nl.fentaren.notifymydevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.notify.AppState;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

public class ScanActivity extends AppCompatActivity implements View.OnClickListener {
    private CaptureManager captureManager;
    private CompoundBarcodeView barcodeView;
    private Button addButton;
    private EditText nameField;
    private Toolbar toolbar;

    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow acts like Back, which finishes with the default RESULT_CANCELED.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addkey) {

            String name = nameField.getText().toString();
            Intent returnIntent = new Intent();
            // SubscribeListActivity.onActivityResult reads this extra when no scan contents are
            // present.
            returnIntent.putExtra("Add", name);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        View headerView = findViewById(R.id.header);
        toolbar = headerView.findViewById(R.id.app_bar);
        toolbar.setTitle("Scan Barcode");

       setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);

        addButton = findViewById(R.id.addkey);
        addButton.setOnClickListener(this);

        nameField = findViewById(R.id.name);
        // Prefilled with AppState.status, which SubscribeListActivity sets to the last scanned
        // contents.
        nameField.setText(AppState.getInstance().status);

        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the launching intent, restores any saved capture state, and
        // then starts decoding.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key event. Unhandled keys fall through to
        // the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the capture state so that initializeFromIntent can restore it after recreation.
        captureManager.onSaveInstanceState(outState);
    }
}
