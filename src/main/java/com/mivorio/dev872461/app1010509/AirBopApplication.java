package com.mivorio.dev872461.app1010509;

import android.app.Application;

/**
 * Base of the application class; the app-wide state lives in MivorioApplication.
 */
public class AirBopApplication extends Application
{
}
