/*
 * Picks the policy backend by SDK level. Level 34 or higher gets the modern backend; a lower
 * level, or a null level, gets the legacy one.
 */
package app.factory;

import backend.ModernPolicyBackend;
import backend.PolicyBackend;
import backendfactory.BaseBackendFactory;
import legacy.LegacyPolicyBackend;

public class CompatBackendFactory extends BaseBackendFactory {

    @Override
    public final PolicyBackend createBackend() {
        Integer sdkInt = SdkVersion.sdkInt;
        if (sdkInt != null && sdkInt.intValue() >= 34) {
            return new ModernPolicyBackend();
        }
        return new LegacyPolicyBackend();
    }
}
