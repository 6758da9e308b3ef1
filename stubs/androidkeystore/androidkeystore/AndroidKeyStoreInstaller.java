// Part of the stand-in for the device's Android key store (see AndroidKeyStoreProvider): Robolectric
// runs this plug-in (META-INF/services) before it creates the Application, so the provider is
// there when the app starts.
package androidkeystore;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
