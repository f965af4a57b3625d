// Stand-in for Minecraft's WorldCoordinate: one axis of a position, absolute or ~ relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class WorldCoordinate {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a block position"));
    public static final SimpleCommandExceptionType ERROR_LOCAL_COORDINATES =
            new SimpleCommandExceptionType(new LiteralMessage("Local (^) coordinates are not supported here"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    /** The coordinate on this axis, given the source's coordinate on it. */
    public double get(double sourceValue) { return relative ? value + sourceValue : value; }

    public boolean isRelative() { return relative; }

    /** An integer, or '~' followed by nothing or by a (possibly fractional) offset. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') throw ERROR_LOCAL_COORDINATES.createWithContext(reader);
        if (!reader.canRead() || reader.peek() == ' ') throw ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        double value = 0.0;
        if (reader.canRead() && reader.peek() != ' ') value = relative ? reader.readDouble() : reader.readInt();
        return new WorldCoordinate(relative, value);
    }
}
