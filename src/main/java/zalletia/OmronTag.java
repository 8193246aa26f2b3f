/*
 * An immutable Wire protobuf message holding a count, a repeated byte-string field, a version
 * string, a repeated FacePosTag field, and a width and height. The two list fields pass through
 * Wire's list helpers on the way into the message and the builder, while scalar fields are
 * assigned as given. equals and hashCode cover all six fields, and the hash is cached in the
 * Message base class.
 */
package zalletia;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

import okio.ByteString;

public final class OmronTag extends Message {

    public static final String DEFAULT_OMRON_VERSION = "";
    /**
     * Defaults are not applied by the constructor; an unset num_faces, width or height stays null.
     */
    public static final Integer DEFAULT_NUM_FACES = 0;
    public static final List<ByteString> DEFAULT_FEATURES = Collections.emptyList();
    public static final List<FacePosTag> DEFAULT_FACE_POS = Collections.emptyList();
    public static final Integer DEFAULT_WIDTH = 0;
    public static final Integer DEFAULT_HEIGHT = 0;

    /**
     * UINT32 is carried in a signed Integer, so counts above Integer.MAX_VALUE read back as
     * negative numbers.
     */
    @ProtoField(tag = 1, type = Message.Datatype.UINT32)
    public final Integer num_faces;

    /**
     * Nothing in this class ties the sizes of features or face_pos to num_faces.
     */
    @ProtoField(tag = 2, label = Message.Label.REPEATED, type = Message.Datatype.BYTES)
    public final List<ByteString> features;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String omron_version;

    /**
     * With no type given, each entry is an embedded FacePosTag message, repeated in list order.
     */
    @ProtoField(tag = 4, label = Message.Label.REPEATED)
    public final List<FacePosTag> face_pos;

    /**
     * Unlike num_faces, these are signed int32 values, so negatives are kept as they are.
     */
    @ProtoField(tag = 5, type = Message.Datatype.INT32)
    public final Integer width;

    @ProtoField(tag = 6, type = Message.Datatype.INT32)
    public final Integer height;

    public OmronTag(Integer num_faces, List<ByteString> features, String omron_version, List<FacePosTag> face_pos, Integer width, Integer height) {
        this.num_faces = num_faces;
        this.features = immutableCopyOf(features);
        this.omron_version = omron_version;
        this.face_pos = immutableCopyOf(face_pos);
        this.width = width;
        this.height = height;
    }

    private OmronTag(Builder builder) {
        this(builder.num_faces, builder.features, builder.omron_version, builder.face_pos, builder.width, builder.height);
        setBuilder(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof OmronTag)) return false;
        OmronTag o = (OmronTag) other;
        return equals(num_faces, o.num_faces)
                && equals(features, o.features)
                && equals(omron_version, o.omron_version)
                && equals(face_pos, o.face_pos)
                && equals(width, o.width)
                && equals(height, o.height);
    }

    @Override
    public int hashCode() {
        int result = hashCode;
        if (result == 0) {
            result = num_faces != null ? num_faces.hashCode() : 0;
            // A null list adds 1, the same value List.hashCode gives for an empty list, so both
            // hash alike.
            result = result * 37 + (features != null ? features.hashCode() : 1);
            result = result * 37 + (omron_version != null ? omron_version.hashCode() : 0);
            result = result * 37 + (face_pos != null ? face_pos.hashCode() : 1);
            result = result * 37 + (width != null ? width.hashCode() : 0);
            result = result * 37 + (height != null ? height.hashCode() : 0);
            hashCode = result;
        }
        return result;
    }

    public static final class Builder extends Message.Builder<OmronTag> {

        public Integer num_faces;
        public List<ByteString> features;
        public String omron_version;
        public List<FacePosTag> face_pos;
        public Integer width;
        public Integer height;

        public Builder() {
        }

        public Builder(OmronTag message) {
            super(message);
            if (message == null) return;
            this.num_faces = message.num_faces;
            // Lists go through Wire's copyOf, while scalar fields are assigned directly.
            this.features = copyOf(message.features);
            this.omron_version = message.omron_version;
            this.face_pos = copyOf(message.face_pos);
            this.width = message.width;
            this.height = message.height;
        }

        public Builder num_faces(Integer num_faces) {
            this.num_faces = num_faces;
            return this;
        }

        public Builder features(List<ByteString> features) {
            // checkForNulls rejects a list containing a null element, so a bad entry fails here
            // instead of at build or encoding time.
            this.features = checkForNulls(features);
            return this;
        }

        public Builder omron_version(String omron_version) {
            this.omron_version = omron_version;
            return this;
        }

        public Builder face_pos(List<FacePosTag> face_pos) {
            this.face_pos = checkForNulls(face_pos);
            return this;
        }

        public Builder width(Integer width) {
            this.width = width;
            return this;
        }

        public Builder height(Integer height) {
            this.height = height;
            return this;
        }

        @Override
        public OmronTag build() {
            // No field is required, so build makes no check before creating the message.
            return new OmronTag(this);
        }
    }
}
