/*
 * Declares the Retrofit call that asks the update server for its newest bundle; each argument
 * becomes a query parameter of GET /api/latestVersion.
 */
package com.ixlazo.api;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The update API of the ixlazoApi server.
 */
public interface IxlazoService {
    @GET("/api/latestVersion")
    LatestVersion getLatestVersion(@Query("networkId") long networkId, @Query("versionId") int versionId,
            @Query("densityName") String densityName, @Query("configurationId") long configurationId,
            @Query("bundleType") String bundleType);
}
