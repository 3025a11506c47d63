package com.ixnera.android.app.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Has no members of its own and only inherits FragmentActivity behaviour.
 */
public class PushActivity extends FragmentActivity{
}
