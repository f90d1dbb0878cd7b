// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit.entity;

public interface HumanEntity {
}
