// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2;

import android.os.Bundle;

/**
 * Passes a command from one part of the app to another: the fragments call their host activity,
 * and the audio service calls the fragment that started it.
 */
public interface DataPassListener {
    void passData(String source, String destination, String command, String value, Bundle bundle);
}
