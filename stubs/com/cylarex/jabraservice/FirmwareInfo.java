// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Firmware offered for the headset, sent in Bundles under "com.cylarex.jabraservice.dfu_firmware_info".
 */
public class FirmwareInfo implements Serializable {

    public String version;
    public List<LanguageDefinition> languages = new ArrayList<>();
}
