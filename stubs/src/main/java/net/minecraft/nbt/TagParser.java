// Stand-in for Minecraft's TagParser: reads SNBT text ({key:value,...}, [lists], [B;/I;/L; arrays], typed numbers, strings) into NBT tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    /**
     * These messages are fixed English text. Minecraft's TagParser uses translatable messages, and
     * dynamic exception types for the mixed list, mixed array and invalid array errors, where
     * error() here builds a new simple type for each failure.
     */
    public static final SimpleCommandExceptionType ERROR_TRAILING_DATA = simple("Unexpected trailing data");
    public static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = simple("Expected key");
    public static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = simple("Expected value");

    private static final String DECIMAL = "[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?";
    private static final String WHOLE = "[-+]?(?:0|[1-9][0-9]*)";
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile(DECIMAL, Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile(WHOLE + "b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile(WHOLE + "s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile(WHOLE + "l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile(WHOLE);

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private CommandSyntaxException error(String text) {
        return simple(text).createWithContext(reader);
    }

    /** A whole text that must be one compound and nothing after it. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(parser.reader);
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        return readTypedValue();
    }

    /** A quoted string, or an unquoted word typed by its form: number with suffix, true/false, or else a string. */
    protected Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return type(word);
    }

    private static Tag type(String word) {
        try {
            if (FLOAT.matcher(word).matches()) return FloatTag.valueOf(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (BYTE.matcher(word).matches()) return ByteTag.valueOf(Byte.parseByte(word.substring(0, word.length() - 1)));
            if (LONG.matcher(word).matches()) return LongTag.valueOf(Long.parseLong(word.substring(0, word.length() - 1)));
            if (SHORT.matcher(word).matches()) return ShortTag.valueOf(Short.parseShort(word.substring(0, word.length() - 1)));
            if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word.substring(0, word.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            // A number too large for its type stays a string.
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (word.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(word);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        reader.expect('{');
        CompoundTag compound = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            reader.skipWhitespace();
            reader.expect(':');
            compound.put(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        }
        reader.skipWhitespace();
        reader.expect('}');
        return compound;
    }

    protected String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        return reader.readString();
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(peek(1)) && peek(2) == ';') return readArrayTag();
        reader.expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        ListTag list = new ListTag();
        int type = -1;
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = readValue();
            if (type < 0) {
                type = element.getId();
            } else if (element.getId() != type) {
                reader.setCursor(start);
                throw error("Can't insert " + element.getType().getPrettyName() + " into list of "
                        + TagTypes.getType(type).getPrettyName());
            }
            list.add(element);
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }

    private Tag readArrayTag() throws CommandSyntaxException {
        reader.expect('[');
        int start = reader.getCursor();
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        switch (kind) {
            case 'B' -> {
                List<Number> values = readArray(Tag.TAG_BYTE_ARRAY, Tag.TAG_BYTE);
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
                return new ByteArrayTag(bytes);
            }
            case 'I' -> {
                return new IntArrayTag(readArray(Tag.TAG_INT_ARRAY, Tag.TAG_INT).stream().mapToInt(Number::intValue).toArray());
            }
            case 'L' -> {
                return new LongArrayTag(readArray(Tag.TAG_LONG_ARRAY, Tag.TAG_LONG).stream().mapToLong(Number::longValue).toArray());
            }
            default -> {
                reader.setCursor(start);
                throw error("Invalid array type '" + kind + "'");
            }
        }
    }

    private List<Number> readArray(byte arrayType, byte elementType) throws CommandSyntaxException {
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = readValue();
            if (element.getId() != elementType) {
                reader.setCursor(start);
                throw error("Can't insert " + element.getType().getPrettyName() + " into "
                        + TagTypes.getType(arrayType).getPrettyName());
            }
            values.add(((NumericTag) element).getAsNumber());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        reader.skipWhitespace();
        reader.expect(']');
        return values;
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private char peek(int offset) { return reader.getString().charAt(reader.getCursor() + offset); }
}
