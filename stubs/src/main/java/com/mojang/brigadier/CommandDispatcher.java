// Stand-in for Brigadier's CommandDispatcher: registers literal commands and runs one by its name.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {

    private final Map<String, LiteralCommandNode<S>> literals = new ConcurrentHashMap<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        literals.put(node.getLiteral(), node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // The whole trimmed input must match one literal; unlike Brigadier, no arguments or child
        // nodes are parsed.
        LiteralCommandNode<S> node = literals.get(input.trim());
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
