// Stand-in for the web-app runtime that loads the plug-in: the base class of its features.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class StandardFeature {

    /** Set by the runtime when it loads the feature. */
    public Context mApplicationContext;
}
