// Stand-in for Paper's API, which no registry here serves: only what Berlioz calls.
package io.papermc.paper.plugin.configuration;

/** What a plug-in's {@code plugin.yml} says of it. */
public interface PluginMeta {

    /** The plug-in's version. */
    String getVersion();
}
