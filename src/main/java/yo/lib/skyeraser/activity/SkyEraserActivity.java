package yo.lib.skyeraser.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Makes and edits photo landscapes for the organizer.
 */
public class SkyEraserActivity extends AppCompatActivity {
}
