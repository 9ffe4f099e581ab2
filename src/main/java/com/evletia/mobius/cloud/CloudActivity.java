/*
 * Hosts the cloud sign-in screens in one fragment container, starting with LoginOptionFragment,
 * and ties back navigation to the fragment back stack depth. The same activity imports template
 * files passed to it as intent data: it parses each one into a Template, names it and, after a
 * user template sync succeeds, adds it to the user list. canDismiss and exitToList come from
 * launch extras and are carried through recreation in the saved state. Back navigation pops only
 * at stack depth 1 or 2; depth 0 finishes the activity and depth 3 or more ignores back.
 */
package com.evletia.mobius.cloud;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.model.Template;
import com.c2.comm.model.Templates;
import com.evletia.mobius.R;
import com.evletia.mobius.utilities.BaseActivity;

import java.io.File;

public class CloudActivity extends BaseActivity
{
    public boolean canDismiss = false;
    public boolean exitToList = false;

    private Button backButton;
    FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        // Saved state wins over the intent, so values set at runtime survive recreation; on first
        // launch both extras default to false.
        if (savedInstanceState != null) {
            canDismiss = savedInstanceState.getBoolean(KEY_CAN_DISMISS);
            exitToList = savedInstanceState.getBoolean(KEY_EXIT_TO_LIST);
        } else {
            canDismiss = getIntent().getBooleanExtra(KEY_CAN_DISMISS, false);
            exitToList = getIntent().getBooleanExtra(KEY_EXIT_TO_LIST, false);
        }

        backButton = findViewById(R.id.back_button);

        mFragmentManager = getSupportFragmentManager();
        LoginOptionFragment loginOptionFragment = new LoginOptionFragment();
        // replace runs on every onCreate, recreation included, so the container is set back to the
        // login options each time.
        mFragmentManager.beginTransaction().replace(R.id.fragment_container, loginOptionFragment, "option_fragment").commit();

        mFragmentManager.addOnBackStackChangedListener(this::updateBackButton);
        backButton.setOnClickListener(v -> backPressed());
        // The listener covers later stack changes; this first call sets the button for the empty
        // stack, which makes it invisible.
        updateBackButton();

        // Only on first creation, so recreating the activity with the same launch intent does not
        // import the same file twice.
        if (savedInstanceState == null && getIntent() != null && getIntent().getData() != null)
        {
            onNewIntent(getIntent());
        }

        Window window = getWindow();
        // Layout runs full screen under a transparent status bar, so the content is drawn behind
        // it.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        RelativeLayout main = findViewById(R.id.parent);

        // The root view consumes the window insets, so the views inside it get none and add no
        // system bar padding.
        main.setOnApplyWindowInsetsListener((v, insets) -> insets.consumeSystemWindowInsets());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Depth 1 or 2 pops one fragment and depth 0 finishes. At depth 3 or more the
                // press is consumed and nothing happens, so the user stays on the current screen.
                if (mFragmentManager.getBackStackEntryCount() > 0 && mFragmentManager.getBackStackEntryCount() < 3)
                    backPressed();
                else if (mFragmentManager.getBackStackEntryCount() == 0)
                    finish();
            }
        });
    }

    private void updateBackButton()
    {
        runOnUiThread(() -> {
            // Uses the same depth range as the back callback, so the button is visible exactly
            // when a system back press would pop.
            if(mFragmentManager.getBackStackEntryCount() > 0 && mFragmentManager.getBackStackEntryCount() < 3)
                backButton.setVisibility(View.VISIBLE);
            else
                backButton.setVisibility(View.INVISIBLE);
        });
    }

    public void backPressed()
    {
        // The pop runs at once rather than being queued, and the back stack listener then updates
        // the button.
        mFragmentManager.popBackStackImmediate();
    }

    public static final String KEY_CAN_DISMISS = "CAN_DISMISS";
    public static final String KEY_EXIT_TO_LIST = "EXIT_TO_LIST";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_CAN_DISMISS, canDismiss);
        outState.putBoolean(KEY_EXIT_TO_LIST, exitToList);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent != null)
        {
            try
            {
                if (intent.getData() != null)
                {
                    Uri uri = intent.getData();
                    // The file's display name is worked out first so it can serve as the template
                    // name when the parsed one is unusable.
                    String filename = getNameFromUri(uri);
                    Template add = Template.parse(getApplicationContext(), intent.getData());

                    if (add != null)
                    {
                        // An empty name, or the default localized template name, is replaced by
                        // the file name, e.g. a file "reef.mob" gives "reef".
                        if (add.name.isEmpty() || add.name.equals(getString(R.string.my_template)))
                            add.name = filename;

                        // The template is added only after the user template sync reports success;
                        // a failed sync shows the same toast as a failed parse.
                        Templates.syncUserTemplates(getApplicationContext(), success ->
                        {
                            if (success)
                            {
                                Templates.user_list(this).add(this, add);
                                Toast.makeText(this, R.string.the_new_template_has_been_saved, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.the_template_failed_to_save, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        Toast.makeText(this, R.string.the_template_failed_to_save, Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions during import are only printed, so no toast appears for them.
                e.printStackTrace();
            }
        }
    }

    private String getNameFromUri(Uri uri)
    {
        // The localized default name stays when the scheme is neither content nor file, or when
        // the lookup finds no row.
        String name = getString(R.string.template);
        String s = uri.toString();

        if (s.startsWith("content://"))
        {
            try
            {
                // For content URIs the name comes from the provider's DISPLAY_NAME column of the
                // first row.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    cursor.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (s.startsWith("file://"))
        {
            // For file URIs the last path segment is the name.
            name = new File(uri.getPath()).getName();
        }

        // Each listed extension is four characters including the dot, and the loop strips repeats,
        // e.g. "tank.xml.mob" becomes "tank.xml" and then "tank".
        while (name.endsWith(".mob") || name.endsWith(".aip") || name.endsWith(".xml") || name.endsWith(".etg"))
            name = name.substring(0, name.length() - 4);

        return name;
    }
}
