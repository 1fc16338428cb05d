package uk.co.ralralia.raspberrysshlite;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a title and message sent by the widget (its command output or an error) as a dialog; a
 * touch outside closes it.
 */
public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("TheTitle"));
        TextView messageView = new TextView(this);
        messageView.setPadding(32, 32, 32, 32);
        messageView.setText(getIntent().getStringExtra("TheMessage"));
        setContentView(messageView);
        setFinishOnTouchOutside(true);
    }
}
