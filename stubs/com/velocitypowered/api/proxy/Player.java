// Stand-in for Velocity's API, which is not on Maven Central: only the members this plug-in calls.
package com.velocitypowered.api.proxy;

/**
 * A single method makes this a lambda target; Velocity's Player has many more.
 */
public interface Player {
    String getUsername();
}
