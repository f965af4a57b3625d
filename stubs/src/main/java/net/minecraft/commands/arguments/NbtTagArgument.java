// Stand-in for Minecraft's NbtTagArgument: any SNBT value (compound, list, array, number or string) read with TagParser.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public class NbtTagArgument implements ArgumentType<Tag> {
    public static NbtTagArgument nbtTag() { return new NbtTagArgument(); }

    public static <S> Tag getNbtTag(CommandContext<S> context, String name) {
        return context.getArgument(name, Tag.class);
    }

    @Override
    public Tag parse(StringReader reader) throws CommandSyntaxException {
        return new TagParser(reader).readValue();
    }
}
