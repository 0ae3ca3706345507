/*
 * Describes the Talk 2 model. The constructor passes display data whose string, manual and
 * pairing-key identifiers use a different model name than the class, and pairingStep1Fragment
 * supplies a model-specific first pairing step.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Talk2Fragment;
import com.lanvobex.jabraassist.R;

public final class Talk2Headset extends BritetixHeadsetWithBatteryLevelCapability {


    public Talk2Headset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Talk 2", R.string.headset_charlie5, R.drawable.panel_connect_talk2, R.drawable.ic_device_talk2, R.string.manual_charlie5_url, new String[]{"TALK 2"}, "pairing_hs_charlie5");
    }

    @Override
    public PairingStep1Fragment pairingStep1Fragment() {
        // Builds a new fragment on each call rather than caching one.
        return new PairingStep1Talk2Fragment();
    }
}
