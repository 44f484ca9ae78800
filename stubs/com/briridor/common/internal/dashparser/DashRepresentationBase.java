// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.dashparser;

import com.briridor.common.manifeststream.ManifestType;
import java.util.Map;

/** A DASH Representation: its uuid, media type and the attributes read from the MPD. */
public class DashRepresentationBase {
    private final String uuid;
    private ManifestType manifestType;
    private Map<String, String> attributes;

    public DashRepresentationBase(String uuid, ManifestType manifestType, Map<String, String> attributes) {
        this.uuid = uuid;
        this.manifestType = manifestType;
        this.attributes = attributes;
    }

    public String getUuid() {
        return uuid;
    }

    public ManifestType getManifestType() {
        return manifestType;
    }

    public void setManifestType(ManifestType manifestType) {
        this.manifestType = manifestType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
