package com.selvavel.doaa_lfaraj;

/**
 * Base of the dashboard (launcher) screens.
 */
public class DashboardActivity extends AndromoActivity {
}
