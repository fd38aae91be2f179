// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command carries a name, aliases and a permission.
 */
public abstract class Command {
}
