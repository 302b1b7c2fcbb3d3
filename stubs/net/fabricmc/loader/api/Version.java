// Stand-in for Fabric Loader's version (library not available here): the version string as written in fabric.mod.json.
package net.fabricmc.loader.api;

/**
 * Unlike Fabric Loader's Version, this one is not Comparable.
 */
public interface Version {
    String getFriendlyString();
}
