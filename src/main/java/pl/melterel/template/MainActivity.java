package pl.melterel.template;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. Initialises the app, runs the full load and then shows IssueListActivity with
 * the notification extras it was started with. A failed load shows its error and closes.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Back in IssueListActivity sets this; a new start in the same process clears it.
        CustomApplication.setTerminating(false);
        if (!Checker.appInitialized())
            Utils.initApplication();

        ProdManager.getInstance().loadFullAsync(this, new ServerTaskListener() {
            @Override
            public void onFinished() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, IssueListActivity.class);
                intent.putExtra("notification_text", getIntent().getStringExtra("notification_text"));
                intent.putExtra("notification_id", getIntent().getIntExtra("notification_id", 0));
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int code, String info) {
                CustomAlert.showErorr(MainActivity.this, info).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        });
    }
}
