package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Application;

/**
 * Base application of the push-message service. The service itself is not part of this app, so
 * this adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
