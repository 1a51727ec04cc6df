// Stand-in for Mojang's Brigadier com.mojang.brigadier.context.CommandContext, not the library.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource) {
}
