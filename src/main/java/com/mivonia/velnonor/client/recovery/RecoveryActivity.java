package com.mivonia.velnonor.client.recovery;

import android.app.Activity;
import android.os.Bundle;

import unnamed.RecoveryMainFragment;

/**
 * Hosts the recovery menu: RecoveryMainFragment in android.R.id.content, which the sub-screens
 * replace in turn. Started on MENU (KeyEventHandler) and on START_RECOVERY (ClientActivity).
 */
public class RecoveryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // After a recreation the framework FragmentManager restores the screen that was shown.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecoveryMainFragment()).commit();
        }
    }
}
