// Stand-in for Velocity's API, which is not on Maven Central: only the members this plug-in uses.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    /**
     * No defaults here; in Velocity, name and version default to empty.
     */
    String name();

    String version();
}
