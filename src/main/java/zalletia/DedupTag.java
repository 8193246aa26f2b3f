/*
 * An immutable Wire protobuf message holding three optional 64-bit values, each of which may be
 * null. Instances come either from the public constructor or from Builder, whose setters chain and
 * whose build passes the builder to the private constructor. equals and hashCode compare and
 * combine all three fields, and the hash is cached in the Message base class.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class DedupTag extends Message {

    /**
     * The constructor never substitutes these defaults, so an unset field stays null rather than
     * becoming 0.
     */
    public static final Long DEFAULT_HASH0 = 0L;
    public static final Long DEFAULT_HASH1 = 0L;
    public static final Long DEFAULT_HASH2 = 0L;

    @ProtoField(tag = 1, type = Message.Datatype.INT64)
    public final Long hash0;

    @ProtoField(tag = 2, type = Message.Datatype.INT64)
    public final Long hash1;

    @ProtoField(tag = 3, type = Message.Datatype.INT64)
    public final Long hash2;

    public DedupTag(Long hash0, Long hash1, Long hash2) {
        this.hash0 = hash0;
        this.hash1 = hash1;
        this.hash2 = hash2;
    }

    private DedupTag(Builder builder) {
        this(builder.hash0, builder.hash1, builder.hash2);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DedupTag)) return false;
        DedupTag o = (DedupTag) other;
        return equals(hash0, o.hash0)
                && equals(hash1, o.hash1)
                && equals(hash2, o.hash2);
    }

    @Override
    public int hashCode() {
        // The inherited hashCode field caches the result, with 0 meaning not yet computed; for
        // example hash0 = 1 with the others null gives 1, then 37, then 1369.
        int result = hashCode;
        if (result == 0) {
            result = hash0 != null ? hash0.hashCode() : 0;
            result = result * 37 + (hash1 != null ? hash1.hashCode() : 0);
            result = result * 37 + (hash2 != null ? hash2.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<DedupTag> {

        public Long hash0;
        public Long hash1;
        public Long hash2;

        public Builder() {
        }

        public Builder(DedupTag message) {
            super(message);
            // A null message leaves every field null, as the no-argument constructor does.
            if (message == null) return;
            this.hash0 = message.hash0;
            this.hash1 = message.hash1;
            this.hash2 = message.hash2;
        }

        public Builder hash0(Long hash0) {
            this.hash0 = hash0;
            return this;
        }

        public Builder hash1(Long hash1) {
            this.hash1 = hash1;
            return this;
        }

        public Builder hash2(Long hash2) {
            this.hash2 = hash2;
            return this;
        }

        @Override
        public DedupTag build() {
            return new DedupTag(this);
        }
    }
}
