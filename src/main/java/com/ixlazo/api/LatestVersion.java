package com.ixlazo.api;

import java.io.Serializable;
import java.util.Date;

/**
 * The newest web bundle the server has for this app.
 */
public class LatestVersion implements Serializable {
    /**
     * Kept fixed so stored instances still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public long configurationId;
    public String url;
    public String hash;
    public boolean critical;
    public String screenDensity;
    public Date modificationTime;
}
