// Stand-in for the Bukkit API: the plug-in only passes it on.
package org.bukkit.command;

public abstract class Command {
}
