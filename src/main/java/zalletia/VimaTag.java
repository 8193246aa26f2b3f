/*
 * An immutable Wire protobuf message holding two repeated float lists, passed through Wire's list
 * helpers on the way into the message and the builder.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

public final class VimaTag extends Message {

    public static final List<Float> DEFAULT_COLORS = Collections.emptyList();
    public static final List<Float> DEFAULT_TEXTURES = Collections.emptyList();

    /**
     * Repeated floats keep their order when encoded, and equals compares them position by
     * position.
     */
    @ProtoField(tag = 1, label = Message.Label.REPEATED, type = Message.Datatype.FLOAT)
    public final List<Float> colors;

    @ProtoField(tag = 2, label = Message.Label.REPEATED, type = Message.Datatype.FLOAT)
    public final List<Float> textures;

    /**
     * Colors and textures are independent lists; nothing requires them to match in length.
     */
    public VimaTag(List<Float> colors, List<Float> textures) {
        this.colors = immutableCopyOf(colors);
        this.textures = immutableCopyOf(textures);
    }

    private VimaTag(Builder builder) {
        this(builder.colors, builder.textures);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof VimaTag)) return false;
        VimaTag o = (VimaTag) other;
        // List equality uses Float.equals, so NaN matches NaN while 0.0f and -0.0f differ.
        return equals(colors, o.colors)
                && equals(textures, o.textures);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // An empty list hashes to 1, so two empty lists give 1 * 37 + 1 = 38, and a null list
            // also counts as 1.
            result = colors != null ? colors.hashCode() : 1;
            result = result * 37 + (textures != null ? textures.hashCode() : 1);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<VimaTag> {

        public List<Float> colors;
        public List<Float> textures;

        public Builder() {
        }

        public Builder(VimaTag message) {
            super(message);
            if (message == null) return;
            this.colors = copyOf(message.colors);
            this.textures = copyOf(message.textures);
        }

        public Builder colors(List<Float> colors) {
            // checkForNulls rejects a list with a null element, since a repeated float field
            // cannot encode one.
            this.colors = checkForNulls(colors);
            return this;
        }

        public Builder textures(List<Float> textures) {
            this.textures = checkForNulls(textures);
            return this;
        }

        @Override
        public VimaTag build() {
            return new VimaTag(this);
        }
    }
}
