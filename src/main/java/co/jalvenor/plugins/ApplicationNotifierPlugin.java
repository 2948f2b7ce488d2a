/*
 * Holds only the name under which this plugin is known to the page.
 */
package co.jalvenor.plugins;

public class ApplicationNotifierPlugin {

    public static final String JSName = "ApplicationNotifierPlugin";

    public ApplicationNotifierPlugin() {
    }
}
