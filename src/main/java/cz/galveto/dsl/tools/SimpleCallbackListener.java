/*
 * Declares a no-argument callback used for dialog buttons and update notifications.
 */
package cz.galveto.dsl.tools;

public interface SimpleCallbackListener {
    void callback();
}
