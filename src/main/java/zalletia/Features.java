/*
 * An immutable Wire protobuf message that groups four optional nested messages, one of each tag
 * type, into a single record. Builder gathers them through chained setters or from an existing
 * message, and equals and hashCode reach into each nested message's own methods.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class Features extends Message {

    /**
     * With no type given, these fields are embedded messages, each encoded by its own class under
     * its tag number.
     */
    @ProtoField(tag = 1)
    public final OmronTag omron;

    @ProtoField(tag = 2)
    public final VimaTag vima;

    @ProtoField(tag = 3)
    public final DedupTag dedup;

    @ProtoField(tag = 4)
    public final WhiteboardTag whiteboard;

    public Features(OmronTag omron, VimaTag vima, DedupTag dedup, WhiteboardTag whiteboard) {
        this.omron = omron;
        this.vima = vima;
        this.dedup = dedup;
        this.whiteboard = whiteboard;
    }

    private Features(Builder builder) {
        this(builder.omron, builder.vima, builder.dedup, builder.whiteboard);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof Features)) return false;
        Features o = (Features) other;
        // Comparison is deep: two containers match only when each pair of nested messages is equal
        // or both are null.
        return equals(omron, o.omron)
                && equals(vima, o.vima)
                && equals(dedup, o.dedup)
                && equals(whiteboard, o.whiteboard);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Nested messages contribute their own cached hashes, so a null slot adds 0 and, for
            // example, all four null gives 0.
            result = omron != null ? omron.hashCode() : 0;
            result = result * 37 + (vima != null ? vima.hashCode() : 0);
            result = result * 37 + (dedup != null ? dedup.hashCode() : 0);
            result = result * 37 + (whiteboard != null ? whiteboard.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<Features> {

        public OmronTag omron;
        public VimaTag vima;
        public DedupTag dedup;
        public WhiteboardTag whiteboard;

        public Builder() {
        }

        public Builder(Features message) {
            super(message);
            if (message == null) return;
            // The nested messages are shared by reference rather than copied, which leaves them
            // unchanged because each tag class keeps only final fields.
            this.omron = message.omron;
            this.vima = message.vima;
            this.dedup = message.dedup;
            this.whiteboard = message.whiteboard;
        }

        public Builder omron(OmronTag omron) {
            this.omron = omron;
            return this;
        }

        public Builder vima(VimaTag vima) {
            this.vima = vima;
            return this;
        }

        public Builder dedup(DedupTag dedup) {
            this.dedup = dedup;
            return this;
        }

        public Builder whiteboard(WhiteboardTag whiteboard) {
            this.whiteboard = whiteboard;
            return this;
        }

        @Override
        public Features build() {
            return new Features(this);
        }
    }
}
