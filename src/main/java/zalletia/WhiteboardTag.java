/*
 * An immutable Wire protobuf message holding an algorithm number, a confidence number, a free-form
 * string and a yes-or-no flag, all optional. Builder sets them through chained setters or copies
 * them from an existing message, and build hands it to the private constructor. equals and
 * hashCode cover the four fields, with the hash cached in the Message base class.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class WhiteboardTag extends Message {

    /**
     * The constructor never applies these defaults, so an unset field stays null instead of taking
     * them.
     */
    public static final String DEFAULT_EXTRA = "";
    public static final Integer DEFAULT_ALGORITHM_ID = 0;
    public static final Integer DEFAULT_CONFIDENCE_LEVEL = 0;
    public static final Boolean DEFAULT_IS_WHITEBOARD = false;

    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer algorithm_id;

    /**
     * No range is enforced, so any signed 32-bit value, including negatives, is accepted.
     */
    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer confidence_level;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String extra;

    /**
     * A Boolean object allows three states, and null is distinct from false in both equals and
     * hashCode.
     */
    @ProtoField(tag = 4, type = Message.Datatype.BOOL)
    public final Boolean is_whiteboard;

    public WhiteboardTag(Integer algorithm_id, Integer confidence_level, String extra, Boolean is_whiteboard) {
        this.algorithm_id = algorithm_id;
        this.confidence_level = confidence_level;
        this.extra = extra;
        this.is_whiteboard = is_whiteboard;
    }

    private WhiteboardTag(Builder builder) {
        this(builder.algorithm_id, builder.confidence_level, builder.extra, builder.is_whiteboard);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof WhiteboardTag)) return false;
        WhiteboardTag o = (WhiteboardTag) other;
        return equals(algorithm_id, o.algorithm_id)
                && equals(confidence_level, o.confidence_level)
                && equals(extra, o.extra)
                && equals(is_whiteboard, o.is_whiteboard);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = algorithm_id != null ? algorithm_id.hashCode() : 0;
            result = result * 37 + (confidence_level != null ? confidence_level.hashCode() : 0);
            result = result * 37 + (extra != null ? extra.hashCode() : 0);
            // Boolean.hashCode gives 1231 for true and 1237 for false, so with only is_whiteboard
            // set to false the result is 1237, while null contributes 0.
            result = result * 37 + (is_whiteboard != null ? is_whiteboard.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<WhiteboardTag> {

        public Integer algorithm_id;
        public Integer confidence_level;
        public String extra;
        public Boolean is_whiteboard;

        public Builder() {
        }

        public Builder(WhiteboardTag message) {
            super(message);
            // A null message gives an empty builder with every field null.
            if (message == null) return;
            this.algorithm_id = message.algorithm_id;
            this.confidence_level = message.confidence_level;
            this.extra = message.extra;
            this.is_whiteboard = message.is_whiteboard;
        }

        public Builder algorithm_id(Integer algorithm_id) {
            this.algorithm_id = algorithm_id;
            return this;
        }

        public Builder confidence_level(Integer confidence_level) {
            this.confidence_level = confidence_level;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder is_whiteboard(Boolean is_whiteboard) {
            this.is_whiteboard = is_whiteboard;
            return this;
        }

        @Override
        public WhiteboardTag build() {
            // No field is required, so build makes no check and accepts any mix of nulls.
            return new WhiteboardTag(this);
        }
    }
}
