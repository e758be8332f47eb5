// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: a config definition.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
