/*
 * An immutable Wire protobuf message holding eight optional signed 32-bit integers, an x and a y
 * value for each of four corners named left top, right top, left bottom and right bottom. Builder
 * collects the values through chained setters or by copying an existing message, and build hands
 * it to the private constructor. equals compares all eight values, and hashCode folds them in
 * field order into a cached int.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class FacePosTag extends Message {

    /**
     * The constructor does not apply these defaults; a field left unset stays null.
     */
    public static final Integer DEFAULT_LEFT_TOP_X = 0;
    public static final Integer DEFAULT_LEFT_TOP_Y = 0;
    public static final Integer DEFAULT_RIGHT_TOP_X = 0;
    public static final Integer DEFAULT_RIGHT_TOP_Y = 0;
    public static final Integer DEFAULT_LEFT_BOTTOM_X = 0;
    public static final Integer DEFAULT_LEFT_BOTTOM_Y = 0;
    public static final Integer DEFAULT_RIGHT_BOTTOM_X = 0;
    public static final Integer DEFAULT_RIGHT_BOTTOM_Y = 0;

    /**
     * Tags 1 to 8 follow the field order and fix the encoding, so renumbering one breaks reading
     * data already written.
     */
    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer left_top_x;

    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer left_top_y;

    @ProtoField(tag = 3, type = Message.Datatype.INT32)
    public final Integer right_top_x;

    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer right_top_y;

    @ProtoField(tag = 5, type = Message.Datatype.INT32)
    public final Integer left_bottom_x;

    @ProtoField(tag = 6, type = Message.Datatype.INT32)
    public final Integer left_bottom_y;

    @ProtoField(tag = 7, type = Message.Datatype.INT32)
    public final Integer right_bottom_x;

    @ProtoField(tag = 8, type = Message.Datatype.INT32)
    public final Integer right_bottom_y;

    /**
     * No check is made on the values, so corners may be null, negative or in no geometric order.
     */
    public FacePosTag(Integer left_top_x, Integer left_top_y, Integer right_top_x, Integer right_top_y, Integer left_bottom_x, Integer left_bottom_y, Integer right_bottom_x, Integer right_bottom_y) {
        this.left_top_x = left_top_x;
        this.left_top_y = left_top_y;
        this.right_top_x = right_top_x;
        this.right_top_y = right_top_y;
        this.left_bottom_x = left_bottom_x;
        this.left_bottom_y = left_bottom_y;
        this.right_bottom_x = right_bottom_x;
        this.right_bottom_y = right_bottom_y;
    }

    private FacePosTag(Builder builder) {
        this(builder.left_top_x, builder.left_top_y, builder.right_top_x, builder.right_top_y, builder.left_bottom_x, builder.left_bottom_y, builder.right_bottom_x, builder.right_bottom_y);
        // setBuilder lets the Wire base class take over builder state beyond the eight declared
        // fields.
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof FacePosTag)) return false;
        FacePosTag o = (FacePosTag) other;
        // Wire's two-argument equals treats two nulls as equal and a null against a value as
        // different, so an unset corner never matches a zero.
        return equals(left_top_x, o.left_top_x)
                && equals(left_top_y, o.left_top_y)
                && equals(right_top_x, o.right_top_x)
                && equals(right_top_y, o.right_top_y)
                && equals(left_bottom_x, o.left_bottom_x)
                && equals(left_bottom_y, o.left_bottom_y)
                && equals(right_bottom_x, o.right_bottom_x)
                && equals(right_bottom_y, o.right_bottom_y);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            // Each step multiplies by 37 before adding, so with only right_bottom_y = 5 set the
            // result is 5, while a value in left_top_x is multiplied by 37 seven times and wraps
            // around on int overflow.
            result = left_top_x != null ? left_top_x.hashCode() : 0;
            result = result * 37 + (left_top_y != null ? left_top_y.hashCode() : 0);
            result = result * 37 + (right_top_x != null ? right_top_x.hashCode() : 0);
            result = result * 37 + (right_top_y != null ? right_top_y.hashCode() : 0);
            result = result * 37 + (left_bottom_x != null ? left_bottom_x.hashCode() : 0);
            result = result * 37 + (left_bottom_y != null ? left_bottom_y.hashCode() : 0);
            result = result * 37 + (right_bottom_x != null ? right_bottom_x.hashCode() : 0);
            result = result * 37 + (right_bottom_y != null ? right_bottom_y.hashCode() : 0);
            // Storing the result lets later calls return it at once; the fields are final, so it
            // never goes stale.
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<FacePosTag> {

        /**
         * Builder fields are public and mutable; setting them directly has the same effect as
         * calling the setters.
         */
        public Integer left_top_x;
        public Integer left_top_y;
        public Integer right_top_x;
        public Integer right_top_y;
        public Integer left_bottom_x;
        public Integer left_bottom_y;
        public Integer right_bottom_x;
        public Integer right_bottom_y;

        public Builder() {
        }

        public Builder(FacePosTag message) {
            super(message);
            // A null message gives an empty builder, the same as the no-argument constructor.
            if (message == null) return;
            this.left_top_x = message.left_top_x;
            this.left_top_y = message.left_top_y;
            this.right_top_x = message.right_top_x;
            this.right_top_y = message.right_top_y;
            this.left_bottom_x = message.left_bottom_x;
            this.left_bottom_y = message.left_bottom_y;
            this.right_bottom_x = message.right_bottom_x;
            this.right_bottom_y = message.right_bottom_y;
        }

        /**
         * Each setter returns this for chaining, and passing null clears a field.
         */
        public Builder left_top_x(Integer left_top_x) {
            this.left_top_x = left_top_x;
            return this;
        }

        public Builder left_top_y(Integer left_top_y) {
            this.left_top_y = left_top_y;
            return this;
        }

        public Builder right_top_x(Integer right_top_x) {
            this.right_top_x = right_top_x;
            return this;
        }

        public Builder right_top_y(Integer right_top_y) {
            this.right_top_y = right_top_y;
            return this;
        }

        public Builder left_bottom_x(Integer left_bottom_x) {
            this.left_bottom_x = left_bottom_x;
            return this;
        }

        public Builder left_bottom_y(Integer left_bottom_y) {
            this.left_bottom_y = left_bottom_y;
            return this;
        }

        public Builder right_bottom_x(Integer right_bottom_x) {
            this.right_bottom_x = right_bottom_x;
            return this;
        }

        public Builder right_bottom_y(Integer right_bottom_y) {
            this.right_bottom_y = right_bottom_y;
            return this;
        }

        @Override
        public FacePosTag build() {
            // build makes no required-field check here, so any mix of nulls yields a message.
            return new FacePosTag(this);
        }
    }
}
