package com.lannebex.vdc;

/**
 * Build constants of the agent library. The CI server puts its build number here; a local
 * build is number 0, so the agent reports version 2.7.0.0.
 */
public final class BuildConfig {
    public static final String JENKINS_BUILD_VERSION = "0";

    private BuildConfig() {
    }
}
