/*
 * Defines two protocol-buffer message types for the server's network code: a wrapper that holds
 * one required byte string, and a container with thirty-six optional sub-message fields, most of
 * whose types live in six other holder classes. Outside code cannot change a message's private
 * fields; each Builder fills one private result object, through setters or a tag-driven parse
 * loop, and hands it out once from build, buildParsed or buildPartial. Parsing merges repeated
 * occurrences of a field and keeps unrecognized fields so they can be written out again. A static
 * initializer builds the file descriptor and the reflection tables, and each message class's
 * static block triggers it before any descriptor is needed.
 */
package com.dalralin.backup.server.net;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

public final class MasterProto {
    /**
     * The private constructor keeps this holder from being instantiated; everything it offers is
     * static, either the nested message types or the descriptor plumbing at the bottom.
     */
    private MasterProto() {
    }

    /**
     * The body is empty, so a caller may pass any registry and it comes back unchanged; the method
     * exists so that callers can register every holder class the same way.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    /**
     * Message with a single bytes field numbered 1, which isInitialized treats as required.
     * Instances reach callers only as the shared default or through a Builder, because the
     * constructor is private and the fields have no public setters.
     */
    public static final class EncryptedMessage extends GeneratedMessage {
        /**
         * Private, so the only instances are the static default and the objects that a Builder
         * creates as its result.
         */
        private EncryptedMessage() {
        }

        /**
         * Shared empty instance: hasData is false, so isInitialized returns false on it.
         * Builder.mergeFrom compares against this exact object by identity to skip merging an
         * empty message.
         */
        private static final EncryptedMessage defaultInstance = new EncryptedMessage();

        /**
         * Returns the same object on every call, so callers may compare against it with ==, as the
         * Builder's merge methods do.
         */
        public static EncryptedMessage getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Instance form of getDefaultInstance, used where only a Message reference is at hand, for
         * example by library code that needs the default of an unknown concrete type.
         */
        public EncryptedMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Reads a static field that the outer class's static initializer fills in; the static
         * block at the end of this class calls MasterProto.getDescriptor(), so the outer class is
         * initialized before this value is needed.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return MasterProto.internal_static_net_EncryptedMessage_descriptor;
        }

        /**
         * The table binds the descriptor's single field, listed under the name "Data", to this
         * class and its Builder, so reflective access such as getField works on this type.
         */
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MasterProto.internal_static_net_EncryptedMessage_fieldAccessorTable;
        }

        /**
         * With wire type 2 (length-delimited), field 1 travels under tag (1 << 3) | 2 = 10, the
         * value the parse loop switches on.
         */
        public static final int DATA_FIELD_NUMBER = 1;
        /**
         * A separate presence flag is needed because data_ is never null: an explicitly set empty
         * payload and an absent one share the value ByteString.EMPTY, and only this flag tells
         * them apart.
         */
        private boolean hasData;
        /**
         * Starts as ByteString.EMPTY, so getData never returns null even before anything is set.
         */
        private ByteString data_ = ByteString.EMPTY;

        /**
         * True only after Builder.setData or a parsed field 1; Builder.clearData sets it back to
         * false.
         */
        public boolean hasData() {
            return this.hasData;
        }

        /**
         * Returns EMPTY when the field is unset, so callers that care about presence must check
         * hasData first.
         */
        public ByteString getData() {
            return this.data_;
        }

        /**
         * Field 1 is required: the message counts as complete only once data has been set. build()
         * and buildParsed() call this through the Builder and throw when it is false; for example,
         * parsing zero bytes yields a message without data, so parseFrom throws
         * InvalidProtocolBufferException.
         */
        public final boolean isInitialized() {
            if (!this.hasData) {
                return false;
            }
            return true;
        }

        /**
         * Writes field 1 only when it is present, then appends the unknown fields that a parse
         * kept, so a message read from a newer peer can be written out again without losing fields
         * this class does not know.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (hasData()) {
                output.writeBytes(1, getData());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means "not computed yet"; any real size is zero or more. Nothing in this class resets
         * the cache once a value is stored.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Adds the tag, length prefix and payload of field 1 to the size of the kept unknown
         * fields and caches the total. For a 5-byte payload: one tag byte (10 fits in a single
         * varint byte), one length byte, five data bytes, giving 7, plus any unknown fields.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (hasData()) {
                size += CodedOutputStream.computeBytesSize(1, getData());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a complete message from a ByteString: a fresh Builder merges every field, then
         * buildParsed rejects the result if the required data field never appeared.
         */
        public static EncryptedMessage parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        /**
         * Same as the plain ByteString form, but the registry is handed down to the tag loop,
         * where it reaches parseUnknownField for tags this class does not handle.
         */
        public static EncryptedMessage parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        /**
         * Parses a whole byte array as one message; the array must hold exactly one message, since
         * reading runs until the input ends.
         */
        public static EncryptedMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        /**
         * Byte-array form with an explicit registry; a missing data field still ends in
         * InvalidProtocolBufferException from buildParsed.
         */
        public static EncryptedMessage parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        /**
         * Reads the stream to its end as one message, so the stream must not carry anything after
         * it; use parseDelimitedFrom when several messages share one stream.
         */
        public static EncryptedMessage parseFrom(InputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        /**
         * Stream form with a registry; I/O failures surface as IOException, while malformed or
         * incomplete content surfaces as InvalidProtocolBufferException, a subclass of it.
         */
        public static EncryptedMessage parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes as one message, so
         * successive calls on the same stream return successive messages.
         */
        public static EncryptedMessage parseDelimitedFrom(InputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeDelimitedFrom(input)).buildParsed();
        }

        /**
         * Length-prefixed form with a registry; apart from the registry being passed down, it
         * behaves like the one-argument version.
         */
        public static EncryptedMessage parseDelimitedFrom(InputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeDelimitedFrom(input, extensionRegistry))
                    .buildParsed();
        }

        /**
         * Parses from an already wrapped CodedInputStream; the Builder's loop stops at tag 0,
         * which marks the end of input or of a pushed limit.
         */
        public static EncryptedMessage parseFrom(CodedInputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        /**
         * CodedInputStream form with a registry; this is the overload the other parse methods end
         * up delegating to.
         */
        public static EncryptedMessage parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        /**
         * Every call creates a Builder with its own fresh result, so builders never share state.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Gives the same result as newBuilder(); it exists so code that only holds an instance can
         * obtain a builder of the right type.
         */
        public Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * Copies the prototype's set field and its unknown fields into a new builder. The
         * prototype itself is not changed, and ByteString values are immutable, so sharing them is
         * harmless.
         */
        public static Builder newBuilder(EncryptedMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Starting point for a modified copy: changes to the returned builder do not affect this
         * message.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Owns one mutable EncryptedMessage as its result and writes into that object's private
         * fields directly. buildPartial hands this object to the caller and drops the reference,
         * so a builder yields exactly one message unless clear() is called afterwards.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            /**
             * Private so that builders come only from newBuilder, newBuilderForType and toBuilder.
             */
            private Builder() {
            }

            /**
             * Message under construction; it becomes null after build or buildPartial, and from
             * then on any accessor that reads it fails with NullPointerException.
             */
            EncryptedMessage result = new EncryptedMessage();

            /**
             * Gives the inherited builder methods (the unknown-field handling and reflective
             * access) the object they should act on.
             */
            protected EncryptedMessage internalGetResult() {
                return this.result;
            }

            /**
             * Replaces the result with a fresh empty instance rather than resetting fields, which
             * also makes the builder usable again after build() has nulled the result.
             */
            public Builder clear() {
                this.result = new EncryptedMessage();
                return this;
            }

            /**
             * Produces an independent builder holding a merged copy of the current state; it must
             * be called before build, since it reads the result.
             */
            public Builder clone() {
                return new Builder().mergeFrom(this.result);
            }

            /**
             * Reports the message type's descriptor; used by reflective helpers in the library.
             */
            public Descriptors.Descriptor getDescriptorForType() {
                return MasterProto.EncryptedMessage.getDescriptor();
            }

            /**
             * Returns the shared empty message, not the partly built result.
             */
            public EncryptedMessage getDefaultInstanceForType() {
                return MasterProto.EncryptedMessage.getDefaultInstance();
            }

            /**
             * Rejects a result whose required data is missing with UninitializedMessageException.
             * The null check skips validation after a previous build, so a second build() ends in
             * buildPartial's IllegalStateException instead of a NullPointerException.
             */
            public EncryptedMessage build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw new UninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            /**
             * Same required-field check as build(), but converted to the checked
             * InvalidProtocolBufferException that the parse methods declare, so a stream lacking
             * field 1 reports itself as malformed input.
             */
            private EncryptedMessage buildParsed()
                    throws InvalidProtocolBufferException {
                // Has no null check because the parse methods call it only on a freshly created
                // builder.
                if (!isInitialized()) {
                    throw new UninitializedMessageException(this.result)
                            .asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            /**
             * Hands over the result without validation and clears the builder's reference; the
             * caller now owns the object and the builder can build again only after clear().
             */
            public EncryptedMessage buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException(
                            "build() has already been called on this Builder.");
                }
                // The reference is saved before it is nulled so the same object is returned; no
                // copy is made.
                EncryptedMessage returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            /**
             * Dispatches to the typed merge when the argument is an EncryptedMessage; any other
             * message type goes to the library's reflective merge, which works field by field
             * through descriptors.
             */
            public Builder mergeFrom(Message other) {
                if ((other instanceof EncryptedMessage)) {
                    return mergeFrom((EncryptedMessage) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Merges another message into this one. The default instance is skipped by identity. A
             * set data field overwrites the current one (a bytes field replaces, it never
             * appends), and unknown fields from both sides are combined.
             */
            public Builder mergeFrom(EncryptedMessage other) {
                if (other == MasterProto.EncryptedMessage.getDefaultInstance()) {
                    return this;
                }
                if (other.hasData()) {
                    setData(other.getData());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Uses the empty registry, so the one-argument parse forms behave like the ones given
             * a registry with nothing registered.
             */
            public Builder mergeFrom(CodedInputStream input)
                    throws IOException {
                return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
            }

            /**
             * Reads tags until the input ends. The unknown-field set starts from the current
             * unknown fields, so merging a second stream keeps the fields kept earlier.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
                    throws IOException {
                // Unknown fields are collected in a local builder and stored back only when the
                // loop exits; each exit path therefore calls setUnknownFields first.
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                for (; ; ) {
                    // A tag packs field number and wire type as (number << 3) | type; readTag
                    // returns 0 at end of input or at the end of a limit pushed by an outer
                    // reader.
                    int tag = input.readTag();
                    switch (tag) {
                        // Tags not handled here, including field 1 sent with a wire type other
                        // than 2 (such as tag 8), are kept as unknown fields rather than rejected.
                        default:
                            // parseUnknownField returns false when it reads an end-group tag,
                            // which ends this message when it is embedded as a group.
                            if (!parseUnknownField(input, unknownFields, extensionRegistry,
                                    tag)) {
                                setUnknownFields(unknownFields.build());
                                return this;
                            }
                            break;
                        // Tag 0 marks the end of input, so the loop returns with the unknown
                        // fields saved.
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        // Tag 10 is field 1 with wire type 2. If it appears twice, the later value
                        // wins because setData overwrites. As the last case it needs no break and
                        // falls back into the loop.
                        case 10:
                            setData(input.readBytes());
                    }
                }
            }

            /**
             * Reads through to the result; like every accessor here, it works only until build.
             */
            public boolean hasData() {
                return this.result.hasData();
            }

            /**
             * Returns EMPTY while data is unset, matching the message getter.
             */
            public ByteString getData() {
                return this.result.getData();
            }

            /**
             * Null is rejected before any state changes, so a failed call leaves the builder
             * unchanged. An empty ByteString is accepted and still marks the field as present,
             * which is enough for isInitialized.
             */
            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // The flag must be set together with the value; writeTo, getSerializedSize and
                // isInitialized all read the flag, not the value.
                this.result.hasData = true;
                this.result.data_ = value;
                return this;
            }

            /**
             * Restores both flag and value to their defaults, so a message built afterwards fails
             * isInitialized until data is set again.
             */
            public Builder clearData() {
                this.result.hasData = false;
                this.result.data_ = ByteString.EMPTY;
                return this;
            }
        }

        static {
            // Loading this class forces the outer holder's static initializer to run, so the
            // descriptor fields read by getDescriptor and internalGetFieldAccessorTable are filled
            // in.
            MasterProto.getDescriptor();
        }
    }

    /**
     * Container message with thirty-six optional sub-message fields numbered 1 to 36. Nothing in
     * this class limits how many are set at once; writeTo, getSerializedSize and the merge logic
     * treat each field on its own.
     */
    public static final class MasterMessage extends GeneratedMessage {
        /**
         * Private; instances come only from the static default and from Builder results.
         */
        private MasterMessage() {
        }

        /**
         * Shared empty instance with every presence flag false; mergeFrom skips it by identity,
         * and every sub-message field of a fresh instance starts at its own type's default.
         */
        private static final MasterMessage defaultInstance = new MasterMessage();

        /**
         * The same object on every call, so identity comparisons against it are reliable.
         */
        public static MasterMessage getDefaultInstance() {
            return defaultInstance;
        }

        public MasterMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Descriptor for this type, filled in by the outer class's static initializer under index
         * 1 of the file's message types.
         */
        public static final Descriptors.Descriptor getDescriptor() {
            return MasterProto.internal_static_net_MasterMessage_descriptor;
        }

        /**
         * Reflection table listing all thirty-six camel-case field names, built in the outer
         * static initializer.
         */
        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MasterProto.internal_static_net_MasterMessage_fieldAccessorTable;
        }

        /**
         * Each field pairs a presence flag with a value that starts as the sub-type's shared
         * default, so getters never return null; the flag alone decides whether the field is
         * written, sized, merged or validated.
         */
        public static final int ENCRYPTED_MESSAGE_FIELD_NUMBER = 1;
        private boolean hasEncryptedMessage;
        /**
         * Holds an EncryptedMessage defined in this file; because that type has a required field,
         * a MasterMessage carrying one without data fails isInitialized.
         */
        private MasterProto.EncryptedMessage encryptedMessage_ = MasterProto.EncryptedMessage
                .getDefaultInstance();
        /**
         * Fields 2 to 15 have tags of at most 122, so each tag takes one varint byte on the wire.
         */
        public static final int LOG_MESSAGE_FIELD_NUMBER = 2;
        private boolean hasLogMessage;
        /**
         * The type comes from CommonProto; its shared default stays in place until the builder
         * sets or merges a real value.
         */
        private CommonProto.LogMessage logMessage_ = CommonProto.LogMessage.getDefaultInstance();

        public static final int BACKUP_REQUEST_FIELD_NUMBER = 3;
        /**
         * Like every flag here, it is written only by the Builder and read by hasBackupRequest,
         * writeTo, getSerializedSize and isInitialized.
         */
        private boolean hasBackupRequest;
        private BackupProto.BackupRequest backupRequest_ = BackupProto.BackupRequest
                .getDefaultInstance();

        public static final int BLOCK_DATA_STREAM_FIELD_NUMBER = 4;
        private boolean hasBlockDataStream;
        private BackupProto.BlockDataStream blockDataStream_ = BackupProto.BlockDataStream
                .getDefaultInstance();

        public static final int DEVICES_REQUEST_FIELD_NUMBER = 5;
        private boolean hasDevicesRequest;
        /**
         * The type comes from DeviceProto; isInitialized does not test this field, so its content
         * never affects whether the container counts as complete.
         */
        private DeviceProto.RequestDevices devicesRequest_ = DeviceProto.RequestDevices
                .getDefaultInstance();

        public static final int COMMAND_RESPONSE_FIELD_NUMBER = 6;
        private boolean hasCommandResponse;
        private CommonProto.CommandResponse commandResponse_ = CommonProto.CommandResponse
                .getDefaultInstance();

        public static final int DEVICE_LIST_FIELD_NUMBER = 7;
        private boolean hasDeviceList;
        private DeviceProto.DeviceList deviceList_ = DeviceProto.DeviceList.getDefaultInstance();

        public static final int BACKUP_RESPONSE_FIELD_NUMBER = 8;
        private boolean hasBackupResponse;
        private BackupProto.BackupResponse backupResponse_ = BackupProto.BackupResponse
                .getDefaultInstance();

        public static final int AUTH_RESPONSE_FIELD_NUMBER = 9;
        private boolean hasAuthResponse;
        /**
         * The AuthProto field types start here and run to field 11; all three are tested in
         * isInitialized when present.
         */
        private AuthProto.AuthResponse authResponse_ = AuthProto.AuthResponse.getDefaultInstance();

        public static final int AGENT_STATUS_INFO_FIELD_NUMBER = 10;
        private boolean hasAgentStatusInfo;
        private AuthProto.AgentStatusInfo agentStatusInfo_ = AuthProto.AgentStatusInfo
                .getDefaultInstance();

        public static final int HOST_STATUS_INFO_FIELD_NUMBER = 11;
        private boolean hasHostStatusInfo;
        private AuthProto.HostStatusInfo hostStatusInfo_ = AuthProto.HostStatusInfo
                .getDefaultInstance();

        public static final int FILE_RESTORE_REQUEST_FIELD_NUMBER = 12;
        private boolean hasFileRestoreRequest;
        private RestoreProto.FileRestoreRequest fileRestoreRequest_ = RestoreProto.FileRestoreRequest
                .getDefaultInstance();

        public static final int PART_RESTORE_REQUEST_FIELD_NUMBER = 13;
        private boolean hasPartRestoreRequest;
        private RestoreProto.PartitionRestoreRequest partRestoreRequest_ = RestoreProto.PartitionRestoreRequest
                .getDefaultInstance();

        public static final int FILE_INFO_FIELD_NUMBER = 14;
        private boolean hasFileInfo;
        private RestoreProto.FileInfo fileInfo_ = RestoreProto.FileInfo.getDefaultInstance();

        public static final int FILE_DATA_FIELD_NUMBER = 15;
        private boolean hasFileData;
        private RestoreProto.FileData fileData_ = RestoreProto.FileData.getDefaultInstance();

        /**
         * From field 16 on, the tag (16 << 3) | 2 = 130 exceeds 127, so the tag takes two varint
         * bytes, which getSerializedSize accounts for through computeMessageSize.
         */
        public static final int MD5_REQUEST_FIELD_NUMBER = 16;
        private boolean hasMd5Request;
        private BackupProto.Md5Request md5Request_ = BackupProto.Md5Request.getDefaultInstance();

        public static final int MD5_STREAM_FIELD_NUMBER = 17;
        private boolean hasMd5Stream;
        private BackupProto.Md5DataStream md5Stream_ = BackupProto.Md5DataStream
                .getDefaultInstance();

        public static final int MD5_REQUEST2_FIELD_NUMBER = 18;
        /**
         * Field 18 is not among those tested in isInitialized, so setting it never makes the
         * container incomplete.
         */
        private boolean hasMd5Request2;
        private BackupProto.Md5Request2 md5Request2_ = BackupProto.Md5Request2
                .getDefaultInstance();

        public static final int MD5_RESPONSE2_FIELD_NUMBER = 19;
        private boolean hasMd5Response2;
        private BackupProto.Md5Response2 md5Response2_ = BackupProto.Md5Response2
                .getDefaultInstance();

        public static final int FILE_LIST_REQUEST_FIELD_NUMBER = 20;
        private boolean hasFileListRequest;
        /**
         * Field 20 is likewise not tested in isInitialized.
         */
        private RestoreProto.FileListRequest fileListRequest_ = RestoreProto.FileListRequest
                .getDefaultInstance();

        public static final int FILE_LIST_FIELD_NUMBER = 21;
        private boolean hasFileList;
        private RestoreProto.FileInfoCollection fileList_ = RestoreProto.FileInfoCollection
                .getDefaultInstance();

        public static final int FILE_RESTORE_STATUS_FIELD_NUMBER = 22;
        private boolean hasFileRestoreStatus;
        private RestoreProto.FileRestoreStatus fileRestoreStatus_ = RestoreProto.FileRestoreStatus
                .getDefaultInstance();

        public static final int BACKUP_STATE_NOTIFICATION_FIELD_NUMBER = 23;
        private boolean hasBackupStateNotification;
        private BackupProto.BackupStateNotification backupStateNotification_ = BackupProto.BackupStateNotification
                .getDefaultInstance();

        public static final int BACKUP_PROGRESS_FIELD_NUMBER = 24;
        private boolean hasBackupProgress;
        private BackupProto.BackupProgress backupProgress_ = BackupProto.BackupProgress
                .getDefaultInstance();

        public static final int EXTENT_STREAM_FIELD_NUMBER = 25;
        private boolean hasExtentStream;
        private BackupProto.ExtentStream extentStream_ = BackupProto.ExtentStream
                .getDefaultInstance();

        public static final int MYSQL_START_RESTORE_REQUEST_FIELD_NUMBER = 26;
        private boolean hasMysqlStartRestoreRequest;
        /**
         * The RestoreProto types for fields 26 to 28 are all tested in isInitialized when present.
         */
        private RestoreProto.MySQLStartRestoreRequest mysqlStartRestoreRequest_ = RestoreProto.MySQLStartRestoreRequest
                .getDefaultInstance();

        public static final int MYSQL_FINISH_RESTORE_REQUEST_FIELD_NUMBER = 27;
        private boolean hasMysqlFinishRestoreRequest;
        private RestoreProto.MySQLFinishRestoreRequest mysqlFinishRestoreRequest_ = RestoreProto.MySQLFinishRestoreRequest
                .getDefaultInstance();

        public static final int MYSQL_RESTORE_IDENT_FIELD_NUMBER = 28;
        private boolean hasMysqlRestoreIdent;
        private RestoreProto.MySQLRestoreIdentifier mysqlRestoreIdent_ = RestoreProto.MySQLRestoreIdentifier
                .getDefaultInstance();

        public static final int BMR_REQUEST_FIELD_NUMBER = 29;
        private boolean hasBmrRequest;
        private RestoreProto.BmrRequest bmrRequest_ = RestoreProto.BmrRequest
                .getDefaultInstance();

        public static final int SECTOR_BACKUP_REQUEST_FIELD_NUMBER = 30;
        private boolean hasSectorBackupRequest;
        /**
         * Fields 30 to 34 use SectorProto types; of these, 31 and 34 are not tested in
         * isInitialized.
         */
        private SectorProto.SectorBackupRequest sectorBackupRequest_ = SectorProto.SectorBackupRequest
                .getDefaultInstance();

        public static final int SECTOR_BACKUP_RESPONSE_FIELD_NUMBER = 31;
        private boolean hasSectorBackupResponse;
        private SectorProto.SectorBackupResponse sectorBackupResponse_ = SectorProto.SectorBackupResponse
                .getDefaultInstance();

        public static final int SECTOR_DATA_STREAM_FIELD_NUMBER = 32;
        private boolean hasSectorDataStream;
        private SectorProto.SectorDataStream sectorDataStream_ = SectorProto.SectorDataStream
                .getDefaultInstance();

        public static final int SECTOR_RESTORE_REQUEST_FIELD_NUMBER = 33;
        private boolean hasSectorRestoreRequest;
        private SectorProto.SectorRestoreRequest sectorRestoreRequest_ = SectorProto.SectorRestoreRequest
                .getDefaultInstance();

        public static final int SECTOR_RESTORE_RESPONSE_FIELD_NUMBER = 34;
        private boolean hasSectorRestoreResponse;
        private SectorProto.SectorRestoreResponse sectorRestoreResponse_ = SectorProto.SectorRestoreResponse
                .getDefaultInstance();

        public static final int BMR_POST_RESTORE_REQUEST_FIELD_NUMBER = 35;
        private boolean hasBmrPostRestoreRequest;
        private RestoreProto.BmrPostRestoreRequest bmrPostRestoreRequest_ = RestoreProto.BmrPostRestoreRequest
                .getDefaultInstance();

        public static final int UPDATE_PARTITIONS_REQUEST_FIELD_NUMBER = 36;
        private boolean hasUpdatePartitionsRequest;
        /**
         * Highest field number in this message; its tag is (36 << 3) | 2 = 290, the last case in
         * the parse loop.
         */
        private SectorProto.UpdatePartitionsRequest updatePartitionsRequest_ = SectorProto.UpdatePartitionsRequest
                .getDefaultInstance();

        /**
         * Reports presence, which differs from comparing the getter to the default: a field can be
         * set to a value equal to the default.
         */
        public boolean hasEncryptedMessage() {
            return this.hasEncryptedMessage;
        }

        /**
         * Returns the EncryptedMessage default when unset, never null, so reading it without
         * checking hasEncryptedMessage yields an empty payload rather than an error.
         */
        public MasterProto.EncryptedMessage getEncryptedMessage() {
            return this.encryptedMessage_;
        }

        /**
         * Like every has-method here, it reads only the flag and ignores the value.
         */
        public boolean hasLogMessage() {
            return this.hasLogMessage;
        }

        /**
         * Unset gives the LogMessage default; callers that need to tell absent from empty must
         * check hasLogMessage.
         */
        public CommonProto.LogMessage getLogMessage() {
            return this.logMessage_;
        }

        public boolean hasBackupRequest() {
            return this.hasBackupRequest;
        }

        public BackupProto.BackupRequest getBackupRequest() {
            return this.backupRequest_;
        }

        public boolean hasBlockDataStream() {
            return this.hasBlockDataStream;
        }

        public BackupProto.BlockDataStream getBlockDataStream() {
            return this.blockDataStream_;
        }

        /**
         * Presence of field 5 does not take part in isInitialized.
         */
        public boolean hasDevicesRequest() {
            return this.hasDevicesRequest;
        }

        public DeviceProto.RequestDevices getDevicesRequest() {
            return this.devicesRequest_;
        }

        public boolean hasCommandResponse() {
            return this.hasCommandResponse;
        }

        public CommonProto.CommandResponse getCommandResponse() {
            return this.commandResponse_;
        }

        public boolean hasDeviceList() {
            return this.hasDeviceList;
        }

        public DeviceProto.DeviceList getDeviceList() {
            return this.deviceList_;
        }

        public boolean hasBackupResponse() {
            return this.hasBackupResponse;
        }

        public BackupProto.BackupResponse getBackupResponse() {
            return this.backupResponse_;
        }

        public boolean hasAuthResponse() {
            return this.hasAuthResponse;
        }

        /**
         * Returns the AuthResponse default when unset; that default may itself fail isInitialized
         * if the type has required fields, but it is never checked here unless hasAuthResponse is
         * true.
         */
        public AuthProto.AuthResponse getAuthResponse() {
            return this.authResponse_;
        }

        public boolean hasAgentStatusInfo() {
            return this.hasAgentStatusInfo;
        }

        public AuthProto.AgentStatusInfo getAgentStatusInfo() {
            return this.agentStatusInfo_;
        }

        public boolean hasHostStatusInfo() {
            return this.hasHostStatusInfo;
        }

        public AuthProto.HostStatusInfo getHostStatusInfo() {
            return this.hostStatusInfo_;
        }

        public boolean hasFileRestoreRequest() {
            return this.hasFileRestoreRequest;
        }

        public RestoreProto.FileRestoreRequest getFileRestoreRequest() {
            return this.fileRestoreRequest_;
        }

        public boolean hasPartRestoreRequest() {
            return this.hasPartRestoreRequest;
        }

        public RestoreProto.PartitionRestoreRequest getPartRestoreRequest() {
            return this.partRestoreRequest_;
        }

        public boolean hasFileInfo() {
            return this.hasFileInfo;
        }

        public RestoreProto.FileInfo getFileInfo() {
            return this.fileInfo_;
        }

        public boolean hasFileData() {
            return this.hasFileData;
        }

        public RestoreProto.FileData getFileData() {
            return this.fileData_;
        }

        public boolean hasMd5Request() {
            return this.hasMd5Request;
        }

        public BackupProto.Md5Request getMd5Request() {
            return this.md5Request_;
        }

        public boolean hasMd5Stream() {
            return this.hasMd5Stream;
        }

        public BackupProto.Md5DataStream getMd5Stream() {
            return this.md5Stream_;
        }

        /**
         * Presence of field 18 does not take part in isInitialized.
         */
        public boolean hasMd5Request2() {
            return this.hasMd5Request2;
        }

        public BackupProto.Md5Request2 getMd5Request2() {
            return this.md5Request2_;
        }

        public boolean hasMd5Response2() {
            return this.hasMd5Response2;
        }

        public BackupProto.Md5Response2 getMd5Response2() {
            return this.md5Response2_;
        }

        public boolean hasFileListRequest() {
            return this.hasFileListRequest;
        }

        public RestoreProto.FileListRequest getFileListRequest() {
            return this.fileListRequest_;
        }

        public boolean hasFileList() {
            return this.hasFileList;
        }

        public RestoreProto.FileInfoCollection getFileList() {
            return this.fileList_;
        }

        public boolean hasFileRestoreStatus() {
            return this.hasFileRestoreStatus;
        }

        public RestoreProto.FileRestoreStatus getFileRestoreStatus() {
            return this.fileRestoreStatus_;
        }

        public boolean hasBackupStateNotification() {
            return this.hasBackupStateNotification;
        }

        public BackupProto.BackupStateNotification getBackupStateNotification() {
            return this.backupStateNotification_;
        }

        public boolean hasBackupProgress() {
            return this.hasBackupProgress;
        }

        public BackupProto.BackupProgress getBackupProgress() {
            return this.backupProgress_;
        }

        public boolean hasExtentStream() {
            return this.hasExtentStream;
        }

        public BackupProto.ExtentStream getExtentStream() {
            return this.extentStream_;
        }

        public boolean hasMysqlStartRestoreRequest() {
            return this.hasMysqlStartRestoreRequest;
        }

        public RestoreProto.MySQLStartRestoreRequest getMysqlStartRestoreRequest() {
            return this.mysqlStartRestoreRequest_;
        }

        public boolean hasMysqlFinishRestoreRequest() {
            return this.hasMysqlFinishRestoreRequest;
        }

        public RestoreProto.MySQLFinishRestoreRequest getMysqlFinishRestoreRequest() {
            return this.mysqlFinishRestoreRequest_;
        }

        public boolean hasMysqlRestoreIdent() {
            return this.hasMysqlRestoreIdent;
        }

        public RestoreProto.MySQLRestoreIdentifier getMysqlRestoreIdent() {
            return this.mysqlRestoreIdent_;
        }

        public boolean hasBmrRequest() {
            return this.hasBmrRequest;
        }

        public RestoreProto.BmrRequest getBmrRequest() {
            return this.bmrRequest_;
        }

        public boolean hasSectorBackupRequest() {
            return this.hasSectorBackupRequest;
        }

        public SectorProto.SectorBackupRequest getSectorBackupRequest() {
            return this.sectorBackupRequest_;
        }

        /**
         * Presence of field 31 does not take part in isInitialized.
         */
        public boolean hasSectorBackupResponse() {
            return this.hasSectorBackupResponse;
        }

        public SectorProto.SectorBackupResponse getSectorBackupResponse() {
            return this.sectorBackupResponse_;
        }

        public boolean hasSectorDataStream() {
            return this.hasSectorDataStream;
        }

        public SectorProto.SectorDataStream getSectorDataStream() {
            return this.sectorDataStream_;
        }

        public boolean hasSectorRestoreRequest() {
            return this.hasSectorRestoreRequest;
        }

        public SectorProto.SectorRestoreRequest getSectorRestoreRequest() {
            return this.sectorRestoreRequest_;
        }

        public boolean hasSectorRestoreResponse() {
            return this.hasSectorRestoreResponse;
        }

        public SectorProto.SectorRestoreResponse getSectorRestoreResponse() {
            return this.sectorRestoreResponse_;
        }

        public boolean hasBmrPostRestoreRequest() {
            return this.hasBmrPostRestoreRequest;
        }

        public RestoreProto.BmrPostRestoreRequest getBmrPostRestoreRequest() {
            return this.bmrPostRestoreRequest_;
        }

        public boolean hasUpdatePartitionsRequest() {
            return this.hasUpdatePartitionsRequest;
        }

        public SectorProto.UpdatePartitionsRequest getUpdatePartitionsRequest() {
            return this.updatePartitionsRequest_;
        }

        /**
         * Returns false as soon as a present sub-message reports itself incomplete; absent fields
         * never count. Fields 5, 18, 20, 31 and 34 are not tested at all. For example, a message
         * with encrypted_message set but lacking data returns false at the first check.
         */
        public final boolean isInitialized() {
            // Nested validation recurses through the sub-message's own isInitialized, so required
            // fields deep inside a sub-message also count.
            if ((hasEncryptedMessage()) && (!getEncryptedMessage().isInitialized())) {
                return false;
            }
            if ((hasLogMessage()) && (!getLogMessage().isInitialized())) {
                return false;
            }
            if ((hasBackupRequest()) && (!getBackupRequest().isInitialized())) {
                return false;
            }
            if ((hasBlockDataStream()) && (!getBlockDataStream().isInitialized())) {
                return false;
            }
            if ((hasCommandResponse()) && (!getCommandResponse().isInitialized())) {
                return false;
            }
            if ((hasDeviceList()) && (!getDeviceList().isInitialized())) {
                return false;
            }
            if ((hasBackupResponse()) && (!getBackupResponse().isInitialized())) {
                return false;
            }
            if ((hasAuthResponse()) && (!getAuthResponse().isInitialized())) {
                return false;
            }
            if ((hasAgentStatusInfo()) && (!getAgentStatusInfo().isInitialized())) {
                return false;
            }
            if ((hasHostStatusInfo()) && (!getHostStatusInfo().isInitialized())) {
                return false;
            }
            if ((hasFileRestoreRequest()) && (!getFileRestoreRequest().isInitialized())) {
                return false;
            }
            if ((hasPartRestoreRequest()) && (!getPartRestoreRequest().isInitialized())) {
                return false;
            }
            if ((hasFileInfo()) && (!getFileInfo().isInitialized())) {
                return false;
            }
            if ((hasFileData()) && (!getFileData().isInitialized())) {
                return false;
            }
            if ((hasMd5Request()) && (!getMd5Request().isInitialized())) {
                return false;
            }
            if ((hasMd5Stream()) && (!getMd5Stream().isInitialized())) {
                return false;
            }
            if ((hasMd5Response2()) && (!getMd5Response2().isInitialized())) {
                return false;
            }
            if ((hasFileList()) && (!getFileList().isInitialized())) {
                return false;
            }
            if ((hasFileRestoreStatus()) && (!getFileRestoreStatus().isInitialized())) {
                return false;
            }
            if ((hasBackupStateNotification()) && (!getBackupStateNotification().isInitialized())) {
                return false;
            }
            if ((hasBackupProgress()) && (!getBackupProgress().isInitialized())) {
                return false;
            }
            if ((hasExtentStream()) && (!getExtentStream().isInitialized())) {
                return false;
            }
            if ((hasMysqlStartRestoreRequest())
                    && (!getMysqlStartRestoreRequest().isInitialized())) {
                return false;
            }
            if ((hasMysqlFinishRestoreRequest())
                    && (!getMysqlFinishRestoreRequest().isInitialized())) {
                return false;
            }
            if ((hasMysqlRestoreIdent()) && (!getMysqlRestoreIdent().isInitialized())) {
                return false;
            }
            if ((hasBmrRequest()) && (!getBmrRequest().isInitialized())) {
                return false;
            }
            if ((hasSectorBackupRequest()) && (!getSectorBackupRequest().isInitialized())) {
                return false;
            }
            if ((hasSectorDataStream()) && (!getSectorDataStream().isInitialized())) {
                return false;
            }
            if ((hasSectorRestoreRequest()) && (!getSectorRestoreRequest().isInitialized())) {
                return false;
            }
            if ((hasBmrPostRestoreRequest()) && (!getBmrPostRestoreRequest().isInitialized())) {
                return false;
            }
            // The final check is folded into the return: true when field 36 is absent, otherwise
            // whatever the sub-message reports.
            return !hasUpdatePartitionsRequest() || (getUpdatePartitionsRequest().isInitialized());
        }

        /**
         * Writes present fields in ascending field-number order, each as a tag followed by a
         * length-prefixed sub-message, then appends the kept unknown fields. The order of these
         * blocks is the order on the wire.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (hasEncryptedMessage()) {
                // writeMessage needs the nested message's size for the length prefix, so the
                // nested getSerializedSize (and its cache) is used before the body is written.
                output.writeMessage(1, getEncryptedMessage());
            }
            if (hasLogMessage()) {
                output.writeMessage(2, getLogMessage());
            }
            if (hasBackupRequest()) {
                output.writeMessage(3, getBackupRequest());
            }
            if (hasBlockDataStream()) {
                output.writeMessage(4, getBlockDataStream());
            }
            if (hasDevicesRequest()) {
                output.writeMessage(5, getDevicesRequest());
            }
            if (hasCommandResponse()) {
                output.writeMessage(6, getCommandResponse());
            }
            if (hasDeviceList()) {
                output.writeMessage(7, getDeviceList());
            }
            if (hasBackupResponse()) {
                output.writeMessage(8, getBackupResponse());
            }
            if (hasAuthResponse()) {
                output.writeMessage(9, getAuthResponse());
            }
            if (hasAgentStatusInfo()) {
                output.writeMessage(10, getAgentStatusInfo());
            }
            if (hasHostStatusInfo()) {
                output.writeMessage(11, getHostStatusInfo());
            }
            if (hasFileRestoreRequest()) {
                output.writeMessage(12, getFileRestoreRequest());
            }
            if (hasPartRestoreRequest()) {
                output.writeMessage(13, getPartRestoreRequest());
            }
            if (hasFileInfo()) {
                output.writeMessage(14, getFileInfo());
            }
            if (hasFileData()) {
                output.writeMessage(15, getFileData());
            }
            if (hasMd5Request()) {
                output.writeMessage(16, getMd5Request());
            }
            if (hasMd5Stream()) {
                output.writeMessage(17, getMd5Stream());
            }
            if (hasMd5Request2()) {
                output.writeMessage(18, getMd5Request2());
            }
            if (hasMd5Response2()) {
                output.writeMessage(19, getMd5Response2());
            }
            if (hasFileListRequest()) {
                output.writeMessage(20, getFileListRequest());
            }
            if (hasFileList()) {
                output.writeMessage(21, getFileList());
            }
            if (hasFileRestoreStatus()) {
                output.writeMessage(22, getFileRestoreStatus());
            }
            if (hasBackupStateNotification()) {
                output.writeMessage(23, getBackupStateNotification());
            }
            if (hasBackupProgress()) {
                output.writeMessage(24, getBackupProgress());
            }
            if (hasExtentStream()) {
                output.writeMessage(25, getExtentStream());
            }
            if (hasMysqlStartRestoreRequest()) {
                output.writeMessage(26, getMysqlStartRestoreRequest());
            }
            if (hasMysqlFinishRestoreRequest()) {
                output.writeMessage(27, getMysqlFinishRestoreRequest());
            }
            if (hasMysqlRestoreIdent()) {
                output.writeMessage(28, getMysqlRestoreIdent());
            }
            if (hasBmrRequest()) {
                output.writeMessage(29, getBmrRequest());
            }
            if (hasSectorBackupRequest()) {
                output.writeMessage(30, getSectorBackupRequest());
            }
            if (hasSectorBackupResponse()) {
                output.writeMessage(31, getSectorBackupResponse());
            }
            if (hasSectorDataStream()) {
                output.writeMessage(32, getSectorDataStream());
            }
            if (hasSectorRestoreRequest()) {
                output.writeMessage(33, getSectorRestoreRequest());
            }
            if (hasSectorRestoreResponse()) {
                output.writeMessage(34, getSectorRestoreResponse());
            }
            if (hasBmrPostRestoreRequest()) {
                output.writeMessage(35, getBmrPostRestoreRequest());
            }
            if (hasUpdatePartitionsRequest()) {
                output.writeMessage(36, getUpdatePartitionsRequest());
            }
            // Unknown fields come after the known ones, so a message parsed and written again can
            // change field order but keeps every field.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 marks an uncomputed size; the first call to getSerializedSize stores the total here.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums tag, length prefix and body for each present field, plus the unknown fields.
         * Example: only log_message set with a 20-byte body gives 1 tag byte + 1 length byte + 20
         * = 22; md5_request with a 200-byte body gives 2 tag bytes + 2 length bytes (200 > 127) +
         * 200 = 204.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if (hasEncryptedMessage()) {
                // computeMessageSize includes the tag bytes, the varint length and the nested body
                // size.
                size += CodedOutputStream.computeMessageSize(1, getEncryptedMessage());
            }
            if (hasLogMessage()) {
                size += CodedOutputStream.computeMessageSize(2, getLogMessage());
            }
            if (hasBackupRequest()) {
                size += CodedOutputStream.computeMessageSize(3, getBackupRequest());
            }
            if (hasBlockDataStream()) {
                size += CodedOutputStream.computeMessageSize(4, getBlockDataStream());
            }
            if (hasDevicesRequest()) {
                size += CodedOutputStream.computeMessageSize(5, getDevicesRequest());
            }
            if (hasCommandResponse()) {
                size += CodedOutputStream.computeMessageSize(6, getCommandResponse());
            }
            if (hasDeviceList()) {
                size += CodedOutputStream.computeMessageSize(7, getDeviceList());
            }
            if (hasBackupResponse()) {
                size += CodedOutputStream.computeMessageSize(8, getBackupResponse());
            }
            if (hasAuthResponse()) {
                size += CodedOutputStream.computeMessageSize(9, getAuthResponse());
            }
            if (hasAgentStatusInfo()) {
                size += CodedOutputStream.computeMessageSize(10, getAgentStatusInfo());
            }
            if (hasHostStatusInfo()) {
                size += CodedOutputStream.computeMessageSize(11, getHostStatusInfo());
            }
            if (hasFileRestoreRequest()) {
                size += CodedOutputStream.computeMessageSize(12, getFileRestoreRequest());
            }
            if (hasPartRestoreRequest()) {
                size += CodedOutputStream.computeMessageSize(13, getPartRestoreRequest());
            }
            if (hasFileInfo()) {
                size += CodedOutputStream.computeMessageSize(14, getFileInfo());
            }
            if (hasFileData()) {
                size += CodedOutputStream.computeMessageSize(15, getFileData());
            }
            if (hasMd5Request()) {
                // From here on each field contributes two tag bytes instead of one, because field
                // numbers 16 and above give tags greater than 127.
                size += CodedOutputStream.computeMessageSize(16, getMd5Request());
            }
            if (hasMd5Stream()) {
                size += CodedOutputStream.computeMessageSize(17, getMd5Stream());
            }
            if (hasMd5Request2()) {
                size += CodedOutputStream.computeMessageSize(18, getMd5Request2());
            }
            if (hasMd5Response2()) {
                size += CodedOutputStream.computeMessageSize(19, getMd5Response2());
            }
            if (hasFileListRequest()) {
                size += CodedOutputStream.computeMessageSize(20, getFileListRequest());
            }
            if (hasFileList()) {
                size += CodedOutputStream.computeMessageSize(21, getFileList());
            }
            if (hasFileRestoreStatus()) {
                size += CodedOutputStream.computeMessageSize(22, getFileRestoreStatus());
            }
            if (hasBackupStateNotification()) {
                size += CodedOutputStream.computeMessageSize(23, getBackupStateNotification());
            }
            if (hasBackupProgress()) {
                size += CodedOutputStream.computeMessageSize(24, getBackupProgress());
            }
            if (hasExtentStream()) {
                size += CodedOutputStream.computeMessageSize(25, getExtentStream());
            }
            if (hasMysqlStartRestoreRequest()) {
                size += CodedOutputStream
                        .computeMessageSize(26, getMysqlStartRestoreRequest());
            }
            if (hasMysqlFinishRestoreRequest()) {
                size += CodedOutputStream.computeMessageSize(27,
                        getMysqlFinishRestoreRequest());
            }
            if (hasMysqlRestoreIdent()) {
                size += CodedOutputStream.computeMessageSize(28, getMysqlRestoreIdent());
            }
            if (hasBmrRequest()) {
                size += CodedOutputStream.computeMessageSize(29, getBmrRequest());
            }
            if (hasSectorBackupRequest()) {
                size += CodedOutputStream.computeMessageSize(30, getSectorBackupRequest());
            }
            if (hasSectorBackupResponse()) {
                size += CodedOutputStream.computeMessageSize(31, getSectorBackupResponse());
            }
            if (hasSectorDataStream()) {
                size += CodedOutputStream.computeMessageSize(32, getSectorDataStream());
            }
            if (hasSectorRestoreRequest()) {
                size += CodedOutputStream.computeMessageSize(33, getSectorRestoreRequest());
            }
            if (hasSectorRestoreResponse()) {
                size += CodedOutputStream.computeMessageSize(34, getSectorRestoreResponse());
            }
            if (hasBmrPostRestoreRequest()) {
                size += CodedOutputStream.computeMessageSize(35, getBmrPostRestoreRequest());
            }
            if (hasUpdatePartitionsRequest()) {
                size += CodedOutputStream
                        .computeMessageSize(36, getUpdatePartitionsRequest());
            }
            // Unknown fields count toward the size because writeTo emits them; leaving them out
            // would make the size disagree with the bytes written.
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses one complete message from a ByteString; buildParsed then turns any incomplete
         * present sub-message into an InvalidProtocolBufferException.
         */
        public static MasterMessage parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        /**
         * The registry is passed into the tag loop and into every nested readMessage call.
         */
        public static MasterMessage parseFrom(ByteString data, ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        /**
         * The whole array is read as one message.
         */
        public static MasterMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        /**
         * Byte-array form with a registry; the outcome differs from the plain form only in what
         * the registry provides to the parse.
         */
        public static MasterMessage parseFrom(byte[] data, ExtensionRegistry extensionRegistry)
                throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        /**
         * Consumes the stream to its end; a stream carrying several messages needs
         * parseDelimitedFrom instead.
         */
        public static MasterMessage parseFrom(InputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        /**
         * Stream form with a registry; I/O errors and malformed content both surface as
         * IOException subtypes.
         */
        public static MasterMessage parseFrom(InputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        /**
         * Reads a varint length and then exactly that many bytes, leaving the stream positioned at
         * the next message.
         */
        public static MasterMessage parseDelimitedFrom(InputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeDelimitedFrom(input)).buildParsed();
        }

        /**
         * Length-prefixed form with a registry; it otherwise matches the one-argument version.
         */
        public static MasterMessage parseDelimitedFrom(InputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeDelimitedFrom(input, extensionRegistry))
                    .buildParsed();
        }

        /**
         * For callers that already wrap the input; ends at tag 0 or at a pushed limit.
         */
        public static MasterMessage parseFrom(CodedInputStream input)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        /**
         * Delegation target of the other parse paths; validation happens only once, in
         * buildParsed, after all fields are read.
         */
        public static MasterMessage parseFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
                throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        /**
         * Each builder owns its own fresh result.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Instance-side way to obtain a builder of this type.
         */
        public Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * Copies every present field of the prototype, and its unknown fields, into a new builder.
         */
        public static Builder newBuilder(MasterMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * A later edit to the returned builder replaces or merges fields in its own result, so
         * this message is not changed.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Holds one mutable MasterMessage as its result. Setters assign sub-messages by reference,
         * merges build new combined sub-messages, and buildPartial hands the object over and nulls
         * the reference.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private Builder() {
            }

            /**
             * Null once build or buildPartial has run; every accessor below dereferences it and
             * fails after that point.
             */
            MasterProto.MasterMessage result = new MasterProto.MasterMessage();

            /**
             * Gives the inherited builder machinery (unknown fields, reflective access) the object
             * under construction.
             */
            protected MasterProto.MasterMessage internalGetResult() {
                return this.result;
            }

            /**
             * A fresh instance resets all thirty-six flags at once and makes the builder reusable
             * after build.
             */
            public Builder clear() {
                this.result = new MasterProto.MasterMessage();
                return this;
            }

            /**
             * Copies the current state into a new builder through mergeFrom; it needs a non-null
             * result, so it must be called before build.
             */
            public Builder clone() {
                return new Builder().mergeFrom(this.result);
            }

            /**
             * Reports this message type's descriptor to reflective callers.
             */
            public Descriptors.Descriptor getDescriptorForType() {
                return MasterProto.MasterMessage.getDescriptor();
            }

            /**
             * The shared empty message, not the partly built one.
             */
            public MasterProto.MasterMessage getDefaultInstanceForType() {
                return MasterProto.MasterMessage.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when a present, tested sub-message is
             * incomplete. After a previous build the null result skips validation, so
             * buildPartial's IllegalStateException is what the caller sees.
             */
            public MasterProto.MasterMessage build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw new UninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            /**
             * Used only by the parse methods; the same check is converted to
             * InvalidProtocolBufferException so incomplete input reads as malformed data.
             */
            private MasterProto.MasterMessage buildParsed()
                    throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw new UninitializedMessageException(this.result)
                            .asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            /**
             * Transfers ownership without validation; nested sub-messages are shared with whatever
             * the setters or merges stored.
             */
            public MasterProto.MasterMessage buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException(
                            "build() has already been called on this Builder.");
                }
                MasterProto.MasterMessage returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            /**
             * The typed overload handles MasterMessage directly; other types go to the library's
             * reflective merge.
             */
            public Builder mergeFrom(Message other) {
                if ((other instanceof MasterProto.MasterMessage)) {
                    return mergeFrom((MasterProto.MasterMessage) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Merges each present field of other through its merge method, so a sub-message
             * already held here is combined rather than replaced; absent fields leave this builder
             * untouched. Unknown fields from both sides are combined at the end.
             */
            public Builder mergeFrom(MasterProto.MasterMessage other) {
                // Identity check: the empty default carries nothing to merge, so the builder is
                // returned unchanged.
                if (other == MasterProto.MasterMessage.getDefaultInstance()) {
                    return this;
                }
                if (other.hasEncryptedMessage()) {
                    // For field 1 the merge uses EncryptedMessage's rules, so a present data field
                    // in other replaces the current payload.
                    mergeEncryptedMessage(other.getEncryptedMessage());
                }
                if (other.hasLogMessage()) {
                    mergeLogMessage(other.getLogMessage());
                }
                if (other.hasBackupRequest()) {
                    mergeBackupRequest(other.getBackupRequest());
                }
                if (other.hasBlockDataStream()) {
                    mergeBlockDataStream(other.getBlockDataStream());
                }
                if (other.hasDevicesRequest()) {
                    mergeDevicesRequest(other.getDevicesRequest());
                }
                if (other.hasCommandResponse()) {
                    mergeCommandResponse(other.getCommandResponse());
                }
                if (other.hasDeviceList()) {
                    mergeDeviceList(other.getDeviceList());
                }
                if (other.hasBackupResponse()) {
                    mergeBackupResponse(other.getBackupResponse());
                }
                if (other.hasAuthResponse()) {
                    mergeAuthResponse(other.getAuthResponse());
                }
                if (other.hasAgentStatusInfo()) {
                    mergeAgentStatusInfo(other.getAgentStatusInfo());
                }
                if (other.hasHostStatusInfo()) {
                    mergeHostStatusInfo(other.getHostStatusInfo());
                }
                if (other.hasFileRestoreRequest()) {
                    mergeFileRestoreRequest(other.getFileRestoreRequest());
                }
                if (other.hasPartRestoreRequest()) {
                    mergePartRestoreRequest(other.getPartRestoreRequest());
                }
                if (other.hasFileInfo()) {
                    mergeFileInfo(other.getFileInfo());
                }
                if (other.hasFileData()) {
                    mergeFileData(other.getFileData());
                }
                if (other.hasMd5Request()) {
                    mergeMd5Request(other.getMd5Request());
                }
                if (other.hasMd5Stream()) {
                    mergeMd5Stream(other.getMd5Stream());
                }
                if (other.hasMd5Request2()) {
                    mergeMd5Request2(other.getMd5Request2());
                }
                if (other.hasMd5Response2()) {
                    mergeMd5Response2(other.getMd5Response2());
                }
                if (other.hasFileListRequest()) {
                    mergeFileListRequest(other.getFileListRequest());
                }
                if (other.hasFileList()) {
                    mergeFileList(other.getFileList());
                }
                if (other.hasFileRestoreStatus()) {
                    mergeFileRestoreStatus(other.getFileRestoreStatus());
                }
                if (other.hasBackupStateNotification()) {
                    mergeBackupStateNotification(other.getBackupStateNotification());
                }
                if (other.hasBackupProgress()) {
                    mergeBackupProgress(other.getBackupProgress());
                }
                if (other.hasExtentStream()) {
                    mergeExtentStream(other.getExtentStream());
                }
                if (other.hasMysqlStartRestoreRequest()) {
                    mergeMysqlStartRestoreRequest(other.getMysqlStartRestoreRequest());
                }
                if (other.hasMysqlFinishRestoreRequest()) {
                    mergeMysqlFinishRestoreRequest(other.getMysqlFinishRestoreRequest());
                }
                if (other.hasMysqlRestoreIdent()) {
                    mergeMysqlRestoreIdent(other.getMysqlRestoreIdent());
                }
                if (other.hasBmrRequest()) {
                    mergeBmrRequest(other.getBmrRequest());
                }
                if (other.hasSectorBackupRequest()) {
                    mergeSectorBackupRequest(other.getSectorBackupRequest());
                }
                if (other.hasSectorBackupResponse()) {
                    mergeSectorBackupResponse(other.getSectorBackupResponse());
                }
                if (other.hasSectorDataStream()) {
                    mergeSectorDataStream(other.getSectorDataStream());
                }
                if (other.hasSectorRestoreRequest()) {
                    mergeSectorRestoreRequest(other.getSectorRestoreRequest());
                }
                if (other.hasSectorRestoreResponse()) {
                    mergeSectorRestoreResponse(other.getSectorRestoreResponse());
                }
                if (other.hasBmrPostRestoreRequest()) {
                    mergeBmrPostRestoreRequest(other.getBmrPostRestoreRequest());
                }
                if (other.hasUpdatePartitionsRequest()) {
                    mergeUpdatePartitionsRequest(other.getUpdatePartitionsRequest());
                }
                // Runs after the known fields so that fields from other which this class cannot
                // read are kept as well.
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input)
                    throws IOException {
                return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
            }

            /**
             * Reads tags until tag 0 or an unrecognized end-group. Each known tag seeds a
             * sub-builder with the current value, reads the length-prefixed body into it and
             * stores the unvalidated result, so repeated occurrences of a field merge as protobuf
             * requires.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistry extensionRegistry)
                    throws IOException {
                // Starts from the unknown fields kept so far, so merging more input never drops
                // what earlier merges kept.
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                for (; ; ) {
                    int tag = input.readTag();
                    switch (tag) {
                        // Unhandled tags, including a known field number sent with an unexpected
                        // wire type, are kept as unknown fields.
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry,
                                    tag)) {
                                setUnknownFields(unknownFields.build());
                                return this;
                            }
                            break;
                        // End of input or of a pushed limit; the collected unknown fields are
                        // saved before returning.
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        // Tag 10 = (1 << 3) | 2: field 1, length-delimited.
                        case 10:
                            MasterProto.EncryptedMessage.Builder subBuilder = MasterProto.EncryptedMessage
                                    .newBuilder();
                            // Seeding with the present value makes a second occurrence of field 1
                            // merge into the first instead of replacing it.
                            if (hasEncryptedMessage()) {
                                subBuilder.mergeFrom(getEncryptedMessage());
                            }
                            // readMessage reads the length prefix, limits the input to that many
                            // bytes and runs the sub-builder's own loop until the limit, where
                            // readTag returns 0.
                            input.readMessage(subBuilder, extensionRegistry);
                            // buildPartial skips validation here; an incomplete nested message is
                            // caught after the whole input is read, when buildParsed calls
                            // isInitialized.
                            setEncryptedMessage(subBuilder.buildPartial());
                            break;
                        // Tag 18 = (2 << 3) | 2, the log_message field.
                        case 18:
                            CommonProto.LogMessage.Builder logMessageBuilder = CommonProto.LogMessage
                                    .newBuilder();
                            if (hasLogMessage()) {
                                logMessageBuilder.mergeFrom(getLogMessage());
                            }
                            input.readMessage(logMessageBuilder, extensionRegistry);
                            setLogMessage(logMessageBuilder.buildPartial());
                            break;
                        // Tag 26 = (3 << 3) | 2, the backup_request field.
                        case 26:
                            BackupProto.BackupRequest.Builder backupRequestBuilder = BackupProto.BackupRequest
                                    .newBuilder();
                            if (hasBackupRequest()) {
                                backupRequestBuilder.mergeFrom(getBackupRequest());
                            }
                            input.readMessage(backupRequestBuilder, extensionRegistry);
                            setBackupRequest(backupRequestBuilder.buildPartial());
                            break;
                        // Tag 34 = (4 << 3) | 2; block data arriving twice in one message is
                        // merged, not replaced.
                        case 34:
                            BackupProto.BlockDataStream.Builder blockDataStreamBuilder = BackupProto.BlockDataStream
                                    .newBuilder();
                            if (hasBlockDataStream()) {
                                blockDataStreamBuilder.mergeFrom(getBlockDataStream());
                            }
                            input.readMessage(blockDataStreamBuilder, extensionRegistry);
                            setBlockDataStream(blockDataStreamBuilder.buildPartial());
                            break;
                        // Tag 42 = (5 << 3) | 2, the devices request.
                        case 42:
                            DeviceProto.RequestDevices.Builder requestDevicesBuilder = DeviceProto.RequestDevices
                                    .newBuilder();
                            if (hasDevicesRequest()) {
                                requestDevicesBuilder.mergeFrom(getDevicesRequest());
                            }
                            input.readMessage(requestDevicesBuilder, extensionRegistry);
                            setDevicesRequest(requestDevicesBuilder.buildPartial());
                            break;
                        // Tag 50 = (6 << 3) | 2, the command response.
                        case 50:
                            CommonProto.CommandResponse.Builder commandResponseBuilder = CommonProto.CommandResponse
                                    .newBuilder();
                            if (hasCommandResponse()) {
                                commandResponseBuilder.mergeFrom(getCommandResponse());
                            }
                            input.readMessage(commandResponseBuilder, extensionRegistry);
                            setCommandResponse(commandResponseBuilder.buildPartial());
                            break;
                        // Tag 58 = (7 << 3) | 2, the device list.
                        case 58:
                            DeviceProto.DeviceList.Builder deviceListBuilder = DeviceProto.DeviceList
                                    .newBuilder();
                            if (hasDeviceList()) {
                                deviceListBuilder.mergeFrom(getDeviceList());
                            }
                            input.readMessage(deviceListBuilder, extensionRegistry);
                            setDeviceList(deviceListBuilder.buildPartial());
                            break;
                        // Tag 66 = (8 << 3) | 2, the backup response.
                        case 66:
                            BackupProto.BackupResponse.Builder backupResponseBuilder = BackupProto.BackupResponse
                                    .newBuilder();
                            if (hasBackupResponse()) {
                                backupResponseBuilder.mergeFrom(getBackupResponse());
                            }
                            input.readMessage(backupResponseBuilder, extensionRegistry);
                            setBackupResponse(backupResponseBuilder.buildPartial());
                            break;
                        // Tag 74 = (9 << 3) | 2, the auth response.
                        case 74:
                            AuthProto.AuthResponse.Builder authResponseBuilder = AuthProto.AuthResponse
                                    .newBuilder();
                            if (hasAuthResponse()) {
                                authResponseBuilder.mergeFrom(getAuthResponse());
                            }
                            input.readMessage(authResponseBuilder, extensionRegistry);
                            setAuthResponse(authResponseBuilder.buildPartial());
                            break;
                        // Tag 82 = (10 << 3) | 2, the agent status info.
                        case 82:
                            AuthProto.AgentStatusInfo.Builder agentStatusBuilder = AuthProto.AgentStatusInfo
                                    .newBuilder();
                            if (hasAgentStatusInfo()) {
                                agentStatusBuilder.mergeFrom(getAgentStatusInfo());
                            }
                            input.readMessage(agentStatusBuilder, extensionRegistry);
                            setAgentStatusInfo(agentStatusBuilder.buildPartial());
                            break;
                        // Tag 90 = (11 << 3) | 2, the host status info.
                        case 90:
                            AuthProto.HostStatusInfo.Builder hostStatusBuilder = AuthProto.HostStatusInfo
                                    .newBuilder();
                            if (hasHostStatusInfo()) {
                                hostStatusBuilder.mergeFrom(getHostStatusInfo());
                            }
                            input.readMessage(hostStatusBuilder, extensionRegistry);
                            setHostStatusInfo(hostStatusBuilder.buildPartial());
                            break;
                        // Tag 98 = (12 << 3) | 2, the file restore request.
                        case 98:
                            RestoreProto.FileRestoreRequest.Builder fileRestoreRequestBuilder = RestoreProto.FileRestoreRequest
                                    .newBuilder();
                            if (hasFileRestoreRequest()) {
                                fileRestoreRequestBuilder.mergeFrom(getFileRestoreRequest());
                            }
                            input.readMessage(fileRestoreRequestBuilder, extensionRegistry);
                            setFileRestoreRequest(fileRestoreRequestBuilder.buildPartial());
                            break;
                        // Tag 106 = (13 << 3) | 2, the partition restore request.
                        case 106:
                            RestoreProto.PartitionRestoreRequest.Builder partRestoreRequestBuilder = RestoreProto.PartitionRestoreRequest
                                    .newBuilder();
                            if (hasPartRestoreRequest()) {
                                partRestoreRequestBuilder.mergeFrom(getPartRestoreRequest());
                            }
                            input.readMessage(partRestoreRequestBuilder, extensionRegistry);
                            setPartRestoreRequest(partRestoreRequestBuilder.buildPartial());
                            break;
                        // Tag 114 = (14 << 3) | 2, the file info.
                        case 114:
                            RestoreProto.FileInfo.Builder fileInfoBuilder = RestoreProto.FileInfo
                                    .newBuilder();
                            if (hasFileInfo()) {
                                fileInfoBuilder.mergeFrom(getFileInfo());
                            }
                            input.readMessage(fileInfoBuilder, extensionRegistry);
                            setFileInfo(fileInfoBuilder.buildPartial());
                            break;
                        // Tag 122 = (15 << 3) | 2, the largest tag that still fits in a single
                        // varint byte.
                        case 122:
                            RestoreProto.FileData.Builder fileDataBuilder = RestoreProto.FileData
                                    .newBuilder();
                            if (hasFileData()) {
                                fileDataBuilder.mergeFrom(getFileData());
                            }
                            input.readMessage(fileDataBuilder, extensionRegistry);
                            setFileData(fileDataBuilder.buildPartial());
                            break;
                        // Tag 130 = (16 << 3) | 2; readTag decodes the two-byte varint, so the
                        // switch sees the full value.
                        case 130:
                            BackupProto.Md5Request.Builder md5RequestBuilder = BackupProto.Md5Request
                                    .newBuilder();
                            if (hasMd5Request()) {
                                md5RequestBuilder.mergeFrom(getMd5Request());
                            }
                            input.readMessage(md5RequestBuilder, extensionRegistry);
                            setMd5Request(md5RequestBuilder.buildPartial());
                            break;
                        // Tag 138 = (17 << 3) | 2, the MD5 data stream.
                        case 138:
                            BackupProto.Md5DataStream.Builder md5StreamBuilder = BackupProto.Md5DataStream
                                    .newBuilder();
                            if (hasMd5Stream()) {
                                md5StreamBuilder.mergeFrom(getMd5Stream());
                            }
                            input.readMessage(md5StreamBuilder, extensionRegistry);
                            setMd5Stream(md5StreamBuilder.buildPartial());
                            break;
                        // Tag 146 = (18 << 3) | 2, the second MD5 request form.
                        case 146:
                            BackupProto.Md5Request2.Builder md5Request2Builder = BackupProto.Md5Request2
                                    .newBuilder();
                            if (hasMd5Request2()) {
                                md5Request2Builder.mergeFrom(getMd5Request2());
                            }
                            input.readMessage(md5Request2Builder, extensionRegistry);
                            setMd5Request2(md5Request2Builder.buildPartial());
                            break;
                        // Tag 154 = (19 << 3) | 2, the second MD5 response form.
                        case 154:
                            BackupProto.Md5Response2.Builder md5ResponseBuilder = BackupProto.Md5Response2
                                    .newBuilder();
                            if (hasMd5Response2()) {
                                md5ResponseBuilder.mergeFrom(getMd5Response2());
                            }
                            input.readMessage(md5ResponseBuilder, extensionRegistry);
                            setMd5Response2(md5ResponseBuilder.buildPartial());
                            break;
                        // Tag 162 = (20 << 3) | 2, the file list request.
                        case 162:
                            RestoreProto.FileListRequest.Builder fileListRequestBuilder = RestoreProto.FileListRequest
                                    .newBuilder();
                            if (hasFileListRequest()) {
                                fileListRequestBuilder.mergeFrom(getFileListRequest());
                            }
                            input.readMessage(fileListRequestBuilder, extensionRegistry);
                            setFileListRequest(fileListRequestBuilder.buildPartial());
                            break;
                        // Tag 170 = (21 << 3) | 2; the field is named file_list but holds a
                        // FileInfoCollection.
                        case 170:
                            RestoreProto.FileInfoCollection.Builder fileListBuilder = RestoreProto.FileInfoCollection
                                    .newBuilder();
                            if (hasFileList()) {
                                fileListBuilder.mergeFrom(getFileList());
                            }
                            input.readMessage(fileListBuilder, extensionRegistry);
                            setFileList(fileListBuilder.buildPartial());
                            break;
                        // Tag 178 = (22 << 3) | 2, the file restore status.
                        case 178:
                            RestoreProto.FileRestoreStatus.Builder fileRestoreStatusBuilder = RestoreProto.FileRestoreStatus
                                    .newBuilder();
                            if (hasFileRestoreStatus()) {
                                fileRestoreStatusBuilder.mergeFrom(getFileRestoreStatus());
                            }
                            input.readMessage(fileRestoreStatusBuilder, extensionRegistry);
                            setFileRestoreStatus(fileRestoreStatusBuilder.buildPartial());
                            break;
                        // Tag 186 = (23 << 3) | 2, the backup state notification.
                        case 186:
                            BackupProto.BackupStateNotification.Builder backupStateNotificationBuilder = BackupProto.BackupStateNotification
                                    .newBuilder();
                            if (hasBackupStateNotification()) {
                                backupStateNotificationBuilder.mergeFrom(getBackupStateNotification());
                            }
                            input.readMessage(backupStateNotificationBuilder, extensionRegistry);
                            setBackupStateNotification(backupStateNotificationBuilder.buildPartial());
                            break;
                        // Tag 194 = (24 << 3) | 2, the backup progress.
                        case 194:
                            BackupProto.BackupProgress.Builder backupProgressBuilder = BackupProto.BackupProgress
                                    .newBuilder();
                            if (hasBackupProgress()) {
                                backupProgressBuilder.mergeFrom(getBackupProgress());
                            }
                            input.readMessage(backupProgressBuilder, extensionRegistry);
                            setBackupProgress(backupProgressBuilder.buildPartial());
                            break;
                        // Tag 202 = (25 << 3) | 2, the extent stream.
                        case 202:
                            BackupProto.ExtentStream.Builder extentStreamBuilder = BackupProto.ExtentStream
                                    .newBuilder();
                            if (hasExtentStream()) {
                                extentStreamBuilder.mergeFrom(getExtentStream());
                            }
                            input.readMessage(extentStreamBuilder, extensionRegistry);
                            setExtentStream(extentStreamBuilder.buildPartial());
                            break;
                        // Tag 210 = (26 << 3) | 2, the MySQL start-restore request.
                        case 210:
                            RestoreProto.MySQLStartRestoreRequest.Builder mysqlStartRestoreRequestBuilder = RestoreProto.MySQLStartRestoreRequest
                                    .newBuilder();
                            if (hasMysqlStartRestoreRequest()) {
                                mysqlStartRestoreRequestBuilder
                                        .mergeFrom(getMysqlStartRestoreRequest());
                            }
                            input.readMessage(mysqlStartRestoreRequestBuilder, extensionRegistry);
                            setMysqlStartRestoreRequest(mysqlStartRestoreRequestBuilder
                                    .buildPartial());
                            break;
                        // Tag 218 = (27 << 3) | 2, the MySQL finish-restore request.
                        case 218:
                            RestoreProto.MySQLFinishRestoreRequest.Builder mysqlFinishRestoreRequestBuilder = RestoreProto.MySQLFinishRestoreRequest
                                    .newBuilder();
                            if (hasMysqlFinishRestoreRequest()) {
                                mysqlFinishRestoreRequestBuilder
                                        .mergeFrom(getMysqlFinishRestoreRequest());
                            }
                            input.readMessage(mysqlFinishRestoreRequestBuilder, extensionRegistry);
                            setMysqlFinishRestoreRequest(mysqlFinishRestoreRequestBuilder
                                    .buildPartial());
                            break;
                        // Tag 226 = (28 << 3) | 2, the MySQL restore identifier.
                        case 226:
                            RestoreProto.MySQLRestoreIdentifier.Builder mysqlRestoreIdentBuilder = RestoreProto.MySQLRestoreIdentifier
                                    .newBuilder();
                            if (hasMysqlRestoreIdent()) {
                                mysqlRestoreIdentBuilder.mergeFrom(getMysqlRestoreIdent());
                            }
                            input.readMessage(mysqlRestoreIdentBuilder, extensionRegistry);
                            setMysqlRestoreIdent(mysqlRestoreIdentBuilder.buildPartial());
                            break;
                        // Tag 234 = (29 << 3) | 2, the bmr request.
                        case 234:
                            RestoreProto.BmrRequest.Builder bmrRequestBuilder = RestoreProto.BmrRequest
                                    .newBuilder();
                            if (hasBmrRequest()) {
                                bmrRequestBuilder.mergeFrom(getBmrRequest());
                            }
                            input.readMessage(bmrRequestBuilder, extensionRegistry);
                            setBmrRequest(bmrRequestBuilder.buildPartial());
                            break;
                        // Tag 242 = (30 << 3) | 2, the sector backup request.
                        case 242:
                            SectorProto.SectorBackupRequest.Builder sectorBackupRequestBuilder = SectorProto.SectorBackupRequest
                                    .newBuilder();
                            if (hasSectorBackupRequest()) {
                                sectorBackupRequestBuilder.mergeFrom(getSectorBackupRequest());
                            }
                            input.readMessage(sectorBackupRequestBuilder, extensionRegistry);
                            setSectorBackupRequest(sectorBackupRequestBuilder.buildPartial());
                            break;
                        // Tag 250 = (31 << 3) | 2, the sector backup response.
                        case 250:
                            SectorProto.SectorBackupResponse.Builder sectorBackupResponseBuilder = SectorProto.SectorBackupResponse
                                    .newBuilder();
                            if (hasSectorBackupResponse()) {
                                sectorBackupResponseBuilder.mergeFrom(getSectorBackupResponse());
                            }
                            input.readMessage(sectorBackupResponseBuilder, extensionRegistry);
                            setSectorBackupResponse(sectorBackupResponseBuilder.buildPartial());
                            break;
                        // Tag 258 = (32 << 3) | 2, the sector data stream.
                        case 258:
                            SectorProto.SectorDataStream.Builder sectorDataStreamBuilder = SectorProto.SectorDataStream
                                    .newBuilder();
                            if (hasSectorDataStream()) {
                                sectorDataStreamBuilder.mergeFrom(getSectorDataStream());
                            }
                            input.readMessage(sectorDataStreamBuilder, extensionRegistry);
                            setSectorDataStream(sectorDataStreamBuilder.buildPartial());
                            break;
                        // Tag 266 = (33 << 3) | 2, the sector restore request.
                        case 266:
                            SectorProto.SectorRestoreRequest.Builder sectorRestoreRequestBuilder = SectorProto.SectorRestoreRequest
                                    .newBuilder();
                            if (hasSectorRestoreRequest()) {
                                sectorRestoreRequestBuilder.mergeFrom(getSectorRestoreRequest());
                            }
                            input.readMessage(sectorRestoreRequestBuilder, extensionRegistry);
                            setSectorRestoreRequest(sectorRestoreRequestBuilder.buildPartial());
                            break;
                        // Tag 274 = (34 << 3) | 2, the sector restore response.
                        case 274:
                            SectorProto.SectorRestoreResponse.Builder sectorRestoreResponseBuilder = SectorProto.SectorRestoreResponse
                                    .newBuilder();
                            if (hasSectorRestoreResponse()) {
                                sectorRestoreResponseBuilder.mergeFrom(getSectorRestoreResponse());
                            }
                            input.readMessage(sectorRestoreResponseBuilder, extensionRegistry);
                            setSectorRestoreResponse(sectorRestoreResponseBuilder.buildPartial());
                            break;
                        // Tag 282 = (35 << 3) | 2, the bmr post-restore request.
                        case 282:
                            RestoreProto.BmrPostRestoreRequest.Builder bmrPostRestoreRequestBuilder = RestoreProto.BmrPostRestoreRequest
                                    .newBuilder();
                            if (hasBmrPostRestoreRequest()) {
                                bmrPostRestoreRequestBuilder
                                        .mergeFrom(getBmrPostRestoreRequest());
                            }
                            input.readMessage(bmrPostRestoreRequestBuilder, extensionRegistry);
                            setBmrPostRestoreRequest(bmrPostRestoreRequestBuilder
                                    .buildPartial());
                            break;
                        // Tag 290 = (36 << 3) | 2. As the last case it ends without break and
                        // simply falls back into the loop for the next tag.
                        case 290:
                            SectorProto.UpdatePartitionsRequest.Builder updatePartitionsRequestBuilder = SectorProto.UpdatePartitionsRequest
                                    .newBuilder();
                            if (hasUpdatePartitionsRequest()) {
                                updatePartitionsRequestBuilder
                                        .mergeFrom(getUpdatePartitionsRequest());
                            }
                            input.readMessage(updatePartitionsRequestBuilder,
                                    extensionRegistry);
                            setUpdatePartitionsRequest(updatePartitionsRequestBuilder
                                    .buildPartial());
                    }
                }
            }

            /**
             * Reads the flag from the result; valid only until build.
             */
            public boolean hasEncryptedMessage() {
                return this.result.hasEncryptedMessage();
            }

            public MasterProto.EncryptedMessage getEncryptedMessage() {
                return this.result.getEncryptedMessage();
            }

            /**
             * Null is rejected before either field changes, so a failed call leaves the builder as
             * it was. The value is stored by reference, not copied.
             */
            public Builder setEncryptedMessage(MasterProto.EncryptedMessage value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasEncryptedMessage = true;
                this.result.encryptedMessage_ = value;
                return this;
            }

            /**
             * Calls build() on the given builder, which throws UninitializedMessageException if
             * its data is missing and, on success, empties that builder's result.
             */
            public Builder setEncryptedMessage(MasterProto.EncryptedMessage.Builder builderForValue) {
                this.result.hasEncryptedMessage = true;
                this.result.encryptedMessage_ = builderForValue.build();
                return this;
            }

            /**
             * If a non-default value is already present, the two are combined in a new message
             * (for this type the incoming data replaces the old); otherwise the incoming value is
             * adopted by reference. The flag is set in both cases.
             */
            public Builder mergeEncryptedMessage(MasterProto.EncryptedMessage value) {
                // Comparing with the shared default by identity avoids building a copy when the
                // current value is still the untouched default.
                if ((this.result.hasEncryptedMessage()) && (this.result.encryptedMessage_ != MasterProto.EncryptedMessage.getDefaultInstance()))
                    this.result.encryptedMessage_ =
                            MasterProto.EncryptedMessage.newBuilder(this.result.encryptedMessage_)
                                                        .mergeFrom(value).buildPartial();
                else {
                    this.result.encryptedMessage_ = value;
                }
                this.result.hasEncryptedMessage = true;
                return this;
            }

            /**
             * Resets the flag and puts back the shared default, so a later merge adopts its
             * argument directly.
             */
            public Builder clearEncryptedMessage() {
                this.result.hasEncryptedMessage = false;
                this.result.encryptedMessage_ = MasterProto.EncryptedMessage.getDefaultInstance();

                return this;
            }

            public boolean hasLogMessage() {
                return this.result.hasLogMessage();
            }

            public CommonProto.LogMessage getLogMessage() {
                return this.result.getLogMessage();
            }

            /**
             * Stores the log message by reference; null is rejected first.
             */
            public Builder setLogMessage(CommonProto.LogMessage value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasLogMessage = true;
                this.result.logMessage_ = value;
                return this;
            }

            /**
             * The given builder is consumed: its build() validates and then nulls its own result.
             */
            public Builder setLogMessage(CommonProto.LogMessage.Builder builderForValue) {
                this.result.hasLogMessage = true;
                this.result.logMessage_ = builderForValue.build();
                return this;
            }

            /**
             * With a non-default log message present, the incoming one is merged into a copy of it
             * through the LogMessage builder; otherwise the incoming message is taken as is.
             */
            public Builder mergeLogMessage(CommonProto.LogMessage value) {
                if ((this.result.hasLogMessage()) && (this.result.logMessage_ != CommonProto.LogMessage.getDefaultInstance()))
                    this.result.logMessage_ =
                            CommonProto.LogMessage.newBuilder(this.result.logMessage_)
                                                  .mergeFrom(value).buildPartial();
                else {
                    this.result.logMessage_ = value;
                }
                this.result.hasLogMessage = true;
                return this;
            }

            /**
             * Clearing leaves the default in place, which getLogMessage then returns.
             */
            public Builder clearLogMessage() {
                this.result.hasLogMessage = false;
                this.result.logMessage_ = CommonProto.LogMessage.getDefaultInstance();
                return this;
            }

            public boolean hasBackupRequest() {
                return this.result.hasBackupRequest();
            }

            public BackupProto.BackupRequest getBackupRequest() {
                return this.result.getBackupRequest();
            }

            public Builder setBackupRequest(BackupProto.BackupRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBackupRequest = true;
                this.result.backupRequest_ = value;
                return this;
            }

            /**
             * build() on the argument runs LogMessage-independent validation of the BackupRequest
             * and consumes that builder.
             */
            public Builder setBackupRequest(BackupProto.BackupRequest.Builder builderForValue) {
                this.result.hasBackupRequest = true;
                this.result.backupRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Combines an existing non-default backup request with the incoming one through
             * BackupRequest's builder; the first request for this field is adopted directly.
             */
            public Builder mergeBackupRequest(BackupProto.BackupRequest value) {
                if ((this.result.hasBackupRequest()) && (this.result.backupRequest_ != BackupProto.BackupRequest.getDefaultInstance()))
                    this.result.backupRequest_ =
                            BackupProto.BackupRequest.newBuilder(this.result.backupRequest_)
                                                     .mergeFrom(value).buildPartial();
                else {
                    this.result.backupRequest_ = value;
                }
                this.result.hasBackupRequest = true;
                return this;
            }

            public Builder clearBackupRequest() {
                this.result.hasBackupRequest = false;
                this.result.backupRequest_ = BackupProto.BackupRequest.getDefaultInstance();
                return this;
            }

            public boolean hasBlockDataStream() {
                return this.result.hasBlockDataStream();
            }

            public BackupProto.BlockDataStream getBlockDataStream() {
                return this.result.getBlockDataStream();
            }

            public Builder setBlockDataStream(BackupProto.BlockDataStream value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBlockDataStream = true;
                this.result.blockDataStream_ = value;
                return this;
            }

            /**
             * Validates and consumes the given BlockDataStream builder.
             */
            public Builder setBlockDataStream(BackupProto.BlockDataStream.Builder builderForValue) {
                this.result.hasBlockDataStream = true;
                this.result.blockDataStream_ = builderForValue.build();
                return this;
            }

            /**
             * A second block data stream merged in is combined with the first through
             * BlockDataStream's own merge rules, the same way a repeated tag 34 is handled while
             * parsing.
             */
            public Builder mergeBlockDataStream(BackupProto.BlockDataStream value) {
                if ((this.result.hasBlockDataStream()) && (this.result.blockDataStream_ != BackupProto.BlockDataStream.getDefaultInstance()))
                    this.result.blockDataStream_ =
                            BackupProto.BlockDataStream.newBuilder(this.result.blockDataStream_)
                                                       .mergeFrom(value).buildPartial();
                else {
                    this.result.blockDataStream_ = value;
                }
                this.result.hasBlockDataStream = true;
                return this;
            }

            public Builder clearBlockDataStream() {
                this.result.hasBlockDataStream = false;
                this.result.blockDataStream_ = BackupProto.BlockDataStream.getDefaultInstance();
                return this;
            }

            public boolean hasDevicesRequest() {
                return this.result.hasDevicesRequest();
            }

            public DeviceProto.RequestDevices getDevicesRequest() {
                return this.result.getDevicesRequest();
            }

            public Builder setDevicesRequest(DeviceProto.RequestDevices value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasDevicesRequest = true;
                this.result.devicesRequest_ = value;
                return this;
            }

            public Builder setDevicesRequest(DeviceProto.RequestDevices.Builder builderForValue) {
                this.result.hasDevicesRequest = true;
                this.result.devicesRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Present non-default requests are combined; otherwise the argument replaces the
             * default.
             */
            public Builder mergeDevicesRequest(DeviceProto.RequestDevices value) {
                if ((this.result.hasDevicesRequest()) && (this.result.devicesRequest_ != DeviceProto.RequestDevices.getDefaultInstance()))
                    this.result.devicesRequest_ =
                            DeviceProto.RequestDevices.newBuilder(this.result.devicesRequest_)
                                                      .mergeFrom(value).buildPartial();
                else {
                    this.result.devicesRequest_ = value;
                }
                this.result.hasDevicesRequest = true;
                return this;
            }

            public Builder clearDevicesRequest() {
                this.result.hasDevicesRequest = false;
                this.result.devicesRequest_ = DeviceProto.RequestDevices.getDefaultInstance();
                return this;
            }

            public boolean hasCommandResponse() {
                return this.result.hasCommandResponse();
            }

            public CommonProto.CommandResponse getCommandResponse() {
                return this.result.getCommandResponse();
            }

            public Builder setCommandResponse(CommonProto.CommandResponse value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCommandResponse = true;
                this.result.commandResponse_ = value;
                return this;
            }

            public Builder setCommandResponse(CommonProto.CommandResponse.Builder builderForValue) {
                this.result.hasCommandResponse = true;
                this.result.commandResponse_ = builderForValue.build();
                return this;
            }

            /**
             * Merges command responses field by field through CommonProto's builder when one is
             * already present.
             */
            public Builder mergeCommandResponse(CommonProto.CommandResponse value) {
                if ((this.result.hasCommandResponse()) && (this.result.commandResponse_ != CommonProto.CommandResponse.getDefaultInstance()))
                    this.result.commandResponse_ =
                            CommonProto.CommandResponse.newBuilder(this.result.commandResponse_)
                                                       .mergeFrom(value).buildPartial();
                else {
                    this.result.commandResponse_ = value;
                }
                this.result.hasCommandResponse = true;
                return this;
            }

            public Builder clearCommandResponse() {
                this.result.hasCommandResponse = false;
                this.result.commandResponse_ = CommonProto.CommandResponse.getDefaultInstance();
                return this;
            }

            public boolean hasDeviceList() {
                return this.result.hasDeviceList();
            }

            public DeviceProto.DeviceList getDeviceList() {
                return this.result.getDeviceList();
            }

            public Builder setDeviceList(DeviceProto.DeviceList value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasDeviceList = true;
                this.result.deviceList_ = value;
                return this;
            }

            public Builder setDeviceList(DeviceProto.DeviceList.Builder builderForValue) {
                this.result.hasDeviceList = true;
                this.result.deviceList_ = builderForValue.build();
                return this;
            }

            /**
             * Combines device lists through DeviceList's merge when one is present; the first one
             * is adopted by reference.
             */
            public Builder mergeDeviceList(DeviceProto.DeviceList value) {
                if ((this.result.hasDeviceList()) && (this.result.deviceList_ != DeviceProto.DeviceList.getDefaultInstance()))
                    this.result.deviceList_ =
                            DeviceProto.DeviceList.newBuilder(this.result.deviceList_)
                                                  .mergeFrom(value).buildPartial();
                else {
                    this.result.deviceList_ = value;
                }
                this.result.hasDeviceList = true;
                return this;
            }

            public Builder clearDeviceList() {
                this.result.hasDeviceList = false;
                this.result.deviceList_ = DeviceProto.DeviceList.getDefaultInstance();
                return this;
            }

            public boolean hasBackupResponse() {
                return this.result.hasBackupResponse();
            }

            public BackupProto.BackupResponse getBackupResponse() {
                return this.result.getBackupResponse();
            }

            public Builder setBackupResponse(BackupProto.BackupResponse value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBackupResponse = true;
                this.result.backupResponse_ = value;
                return this;
            }

            public Builder setBackupResponse(BackupProto.BackupResponse.Builder builderForValue) {
                this.result.hasBackupResponse = true;
                this.result.backupResponse_ = builderForValue.build();
                return this;
            }

            /**
             * The same combine-or-adopt rule as the other merges, applied to BackupResponse.
             */
            public Builder mergeBackupResponse(BackupProto.BackupResponse value) {
                if ((this.result.hasBackupResponse()) && (this.result.backupResponse_ != BackupProto.BackupResponse.getDefaultInstance()))
                    this.result.backupResponse_ =
                            BackupProto.BackupResponse.newBuilder(this.result.backupResponse_)
                                                      .mergeFrom(value).buildPartial();
                else {
                    this.result.backupResponse_ = value;
                }
                this.result.hasBackupResponse = true;
                return this;
            }

            public Builder clearBackupResponse() {
                this.result.hasBackupResponse = false;
                this.result.backupResponse_ = BackupProto.BackupResponse.getDefaultInstance();
                return this;
            }

            public boolean hasAuthResponse() {
                return this.result.hasAuthResponse();
            }

            public AuthProto.AuthResponse getAuthResponse() {
                return this.result.getAuthResponse();
            }

            public Builder setAuthResponse(AuthProto.AuthResponse value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasAuthResponse = true;
                this.result.authResponse_ = value;
                return this;
            }

            /**
             * Consumes and validates the AuthResponse builder; it fails if that builder has
             * already been built.
             */
            public Builder setAuthResponse(AuthProto.AuthResponse.Builder builderForValue) {
                this.result.hasAuthResponse = true;
                this.result.authResponse_ = builderForValue.build();
                return this;
            }

            /**
             * Combines auth responses when one is present, otherwise adopts the argument.
             */
            public Builder mergeAuthResponse(AuthProto.AuthResponse value) {
                if ((this.result.hasAuthResponse()) && (this.result.authResponse_ != AuthProto.AuthResponse.getDefaultInstance()))
                    this.result.authResponse_ =
                            AuthProto.AuthResponse.newBuilder(this.result.authResponse_)
                                                  .mergeFrom(value).buildPartial();
                else {
                    this.result.authResponse_ = value;
                }
                this.result.hasAuthResponse = true;
                return this;
            }

            public Builder clearAuthResponse() {
                this.result.hasAuthResponse = false;
                this.result.authResponse_ = AuthProto.AuthResponse.getDefaultInstance();
                return this;
            }

            public boolean hasAgentStatusInfo() {
                return this.result.hasAgentStatusInfo();
            }

            public AuthProto.AgentStatusInfo getAgentStatusInfo() {
                return this.result.getAgentStatusInfo();
            }

            public Builder setAgentStatusInfo(AuthProto.AgentStatusInfo value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasAgentStatusInfo = true;
                this.result.agentStatusInfo_ = value;
                return this;
            }

            public Builder setAgentStatusInfo(AuthProto.AgentStatusInfo.Builder builderForValue) {
                this.result.hasAgentStatusInfo = true;
                this.result.agentStatusInfo_ = builderForValue.build();
                return this;
            }

            /**
             * Merges agent status info; a first value is stored by reference, so later changes to
             * it affect this builder's result.
             */
            public Builder mergeAgentStatusInfo(AuthProto.AgentStatusInfo value) {
                if ((this.result.hasAgentStatusInfo()) && (this.result.agentStatusInfo_ != AuthProto.AgentStatusInfo.getDefaultInstance()))
                    this.result.agentStatusInfo_ =
                            AuthProto.AgentStatusInfo.newBuilder(this.result.agentStatusInfo_)
                                                     .mergeFrom(value).buildPartial();
                else {
                    this.result.agentStatusInfo_ = value;
                }
                this.result.hasAgentStatusInfo = true;
                return this;
            }

            public Builder clearAgentStatusInfo() {
                this.result.hasAgentStatusInfo = false;
                this.result.agentStatusInfo_ = AuthProto.AgentStatusInfo.getDefaultInstance();
                return this;
            }

            public boolean hasHostStatusInfo() {
                return this.result.hasHostStatusInfo();
            }

            public AuthProto.HostStatusInfo getHostStatusInfo() {
                return this.result.getHostStatusInfo();
            }

            public Builder setHostStatusInfo(AuthProto.HostStatusInfo value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasHostStatusInfo = true;
                this.result.hostStatusInfo_ = value;
                return this;
            }

            public Builder setHostStatusInfo(AuthProto.HostStatusInfo.Builder builderForValue) {
                this.result.hasHostStatusInfo = true;
                this.result.hostStatusInfo_ = builderForValue.build();
                return this;
            }

            /**
             * Merges host status info under the combine-or-adopt rule.
             */
            public Builder mergeHostStatusInfo(AuthProto.HostStatusInfo value) {
                if ((this.result.hasHostStatusInfo()) && (this.result.hostStatusInfo_ != AuthProto.HostStatusInfo.getDefaultInstance()))
                    this.result.hostStatusInfo_ =
                            AuthProto.HostStatusInfo.newBuilder(this.result.hostStatusInfo_)
                                                    .mergeFrom(value).buildPartial();
                else {
                    this.result.hostStatusInfo_ = value;
                }
                this.result.hasHostStatusInfo = true;
                return this;
            }

            public Builder clearHostStatusInfo() {
                this.result.hasHostStatusInfo = false;
                this.result.hostStatusInfo_ = AuthProto.HostStatusInfo.getDefaultInstance();
                return this;
            }

            public boolean hasFileRestoreRequest() {
                return this.result.hasFileRestoreRequest();
            }

            public RestoreProto.FileRestoreRequest getFileRestoreRequest() {
                return this.result.getFileRestoreRequest();
            }

            public Builder setFileRestoreRequest(RestoreProto.FileRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileRestoreRequest = true;
                this.result.fileRestoreRequest_ = value;
                return this;
            }

            public Builder setFileRestoreRequest(RestoreProto.FileRestoreRequest.Builder builderForValue) {
                this.result.hasFileRestoreRequest = true;
                this.result.fileRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges file restore requests through RestoreProto's builder when one is present.
             */
            public Builder mergeFileRestoreRequest(RestoreProto.FileRestoreRequest value) {
                if ((this.result.hasFileRestoreRequest()) && (this.result.fileRestoreRequest_ != RestoreProto.FileRestoreRequest.getDefaultInstance()))
                    this.result.fileRestoreRequest_ =
                            RestoreProto.FileRestoreRequest.newBuilder(this.result.fileRestoreRequest_)
                                                           .mergeFrom(value).buildPartial();
                else {
                    this.result.fileRestoreRequest_ = value;
                }
                this.result.hasFileRestoreRequest = true;
                return this;
            }

            public Builder clearFileRestoreRequest() {
                this.result.hasFileRestoreRequest = false;
                this.result.fileRestoreRequest_ = RestoreProto.FileRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasPartRestoreRequest() {
                return this.result.hasPartRestoreRequest();
            }

            public RestoreProto.PartitionRestoreRequest getPartRestoreRequest() {
                return this.result.getPartRestoreRequest();
            }

            public Builder setPartRestoreRequest(RestoreProto.PartitionRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasPartRestoreRequest = true;
                this.result.partRestoreRequest_ = value;
                return this;
            }

            public Builder setPartRestoreRequest(RestoreProto.PartitionRestoreRequest.Builder builderForValue) {
                this.result.hasPartRestoreRequest = true;
                this.result.partRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges partition restore requests; the incoming value is adopted when the field
             * still holds the default.
             */
            public Builder mergePartRestoreRequest(RestoreProto.PartitionRestoreRequest value) {
                if ((this.result.hasPartRestoreRequest()) && (this.result.partRestoreRequest_ != RestoreProto.PartitionRestoreRequest.getDefaultInstance()))
                    this.result.partRestoreRequest_ =
                            RestoreProto.PartitionRestoreRequest.newBuilder(this.result.partRestoreRequest_)
                                                                .mergeFrom(value).buildPartial();
                else {
                    this.result.partRestoreRequest_ = value;
                }
                this.result.hasPartRestoreRequest = true;
                return this;
            }

            public Builder clearPartRestoreRequest() {
                this.result.hasPartRestoreRequest = false;
                this.result.partRestoreRequest_ = RestoreProto.PartitionRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasFileInfo() {
                return this.result.hasFileInfo();
            }

            public RestoreProto.FileInfo getFileInfo() {
                return this.result.getFileInfo();
            }

            public Builder setFileInfo(RestoreProto.FileInfo value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileInfo = true;
                this.result.fileInfo_ = value;
                return this;
            }

            public Builder setFileInfo(RestoreProto.FileInfo.Builder builderForValue) {
                this.result.hasFileInfo = true;
                this.result.fileInfo_ = builderForValue.build();
                return this;
            }

            /**
             * Combines file info entries when one is present.
             */
            public Builder mergeFileInfo(RestoreProto.FileInfo value) {
                if ((this.result.hasFileInfo()) && (this.result.fileInfo_ != RestoreProto.FileInfo.getDefaultInstance()))
                    this.result.fileInfo_ =
                            RestoreProto.FileInfo.newBuilder(this.result.fileInfo_)
                                                 .mergeFrom(value).buildPartial();
                else {
                    this.result.fileInfo_ = value;
                }
                this.result.hasFileInfo = true;
                return this;
            }

            public Builder clearFileInfo() {
                this.result.hasFileInfo = false;
                this.result.fileInfo_ = RestoreProto.FileInfo.getDefaultInstance();
                return this;
            }

            public boolean hasFileData() {
                return this.result.hasFileData();
            }

            public RestoreProto.FileData getFileData() {
                return this.result.getFileData();
            }

            public Builder setFileData(RestoreProto.FileData value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileData = true;
                this.result.fileData_ = value;
                return this;
            }

            public Builder setFileData(RestoreProto.FileData.Builder builderForValue) {
                this.result.hasFileData = true;
                this.result.fileData_ = builderForValue.build();
                return this;
            }

            /**
             * Combines file data messages under the same rule.
             */
            public Builder mergeFileData(RestoreProto.FileData value) {
                if ((this.result.hasFileData()) && (this.result.fileData_ != RestoreProto.FileData.getDefaultInstance()))
                    this.result.fileData_ =
                            RestoreProto.FileData.newBuilder(this.result.fileData_)
                                                 .mergeFrom(value).buildPartial();
                else {
                    this.result.fileData_ = value;
                }
                this.result.hasFileData = true;
                return this;
            }

            public Builder clearFileData() {
                this.result.hasFileData = false;
                this.result.fileData_ = RestoreProto.FileData.getDefaultInstance();
                return this;
            }

            public boolean hasMd5Request() {
                return this.result.hasMd5Request();
            }

            public BackupProto.Md5Request getMd5Request() {
                return this.result.getMd5Request();
            }

            public Builder setMd5Request(BackupProto.Md5Request value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMd5Request = true;
                this.result.md5Request_ = value;
                return this;
            }

            public Builder setMd5Request(BackupProto.Md5Request.Builder builderForValue) {
                this.result.hasMd5Request = true;
                this.result.md5Request_ = builderForValue.build();
                return this;
            }

            /**
             * Merges MD5 requests; the field is serialized with a two-byte tag once set.
             */
            public Builder mergeMd5Request(BackupProto.Md5Request value) {
                if ((this.result.hasMd5Request()) && (this.result.md5Request_ != BackupProto.Md5Request.getDefaultInstance()))
                    this.result.md5Request_ =
                            BackupProto.Md5Request.newBuilder(this.result.md5Request_)
                                                  .mergeFrom(value).buildPartial();
                else {
                    this.result.md5Request_ = value;
                }
                this.result.hasMd5Request = true;
                return this;
            }

            public Builder clearMd5Request() {
                this.result.hasMd5Request = false;
                this.result.md5Request_ = BackupProto.Md5Request.getDefaultInstance();
                return this;
            }

            public boolean hasMd5Stream() {
                return this.result.hasMd5Stream();
            }

            public BackupProto.Md5DataStream getMd5Stream() {
                return this.result.getMd5Stream();
            }

            public Builder setMd5Stream(BackupProto.Md5DataStream value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMd5Stream = true;
                this.result.md5Stream_ = value;
                return this;
            }

            public Builder setMd5Stream(BackupProto.Md5DataStream.Builder builderForValue) {
                this.result.hasMd5Stream = true;
                this.result.md5Stream_ = builderForValue.build();
                return this;
            }

            /**
             * Merges MD5 data streams under the combine-or-adopt rule.
             */
            public Builder mergeMd5Stream(BackupProto.Md5DataStream value) {
                if ((this.result.hasMd5Stream()) && (this.result.md5Stream_ != BackupProto.Md5DataStream.getDefaultInstance()))
                    this.result.md5Stream_ =
                            BackupProto.Md5DataStream.newBuilder(this.result.md5Stream_)
                                                     .mergeFrom(value).buildPartial();
                else {
                    this.result.md5Stream_ = value;
                }
                this.result.hasMd5Stream = true;
                return this;
            }

            public Builder clearMd5Stream() {
                this.result.hasMd5Stream = false;
                this.result.md5Stream_ = BackupProto.Md5DataStream.getDefaultInstance();
                return this;
            }

            public boolean hasMd5Request2() {
                return this.result.hasMd5Request2();
            }

            public BackupProto.Md5Request2 getMd5Request2() {
                return this.result.getMd5Request2();
            }

            public Builder setMd5Request2(BackupProto.Md5Request2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMd5Request2 = true;
                this.result.md5Request2_ = value;
                return this;
            }

            public Builder setMd5Request2(BackupProto.Md5Request2.Builder builderForValue) {
                this.result.hasMd5Request2 = true;
                this.result.md5Request2_ = builderForValue.build();
                return this;
            }

            /**
             * Merges the second MD5 request form; presence of this field does not take part in
             * isInitialized.
             */
            public Builder mergeMd5Request2(BackupProto.Md5Request2 value) {
                if ((this.result.hasMd5Request2()) && (this.result.md5Request2_ != BackupProto.Md5Request2.getDefaultInstance()))
                    this.result.md5Request2_ =
                            BackupProto.Md5Request2.newBuilder(this.result.md5Request2_)
                                                   .mergeFrom(value).buildPartial();
                else {
                    this.result.md5Request2_ = value;
                }
                this.result.hasMd5Request2 = true;
                return this;
            }

            public Builder clearMd5Request2() {
                this.result.hasMd5Request2 = false;
                this.result.md5Request2_ = BackupProto.Md5Request2.getDefaultInstance();
                return this;
            }

            public boolean hasMd5Response2() {
                return this.result.hasMd5Response2();
            }

            public BackupProto.Md5Response2 getMd5Response2() {
                return this.result.getMd5Response2();
            }

            public Builder setMd5Response2(BackupProto.Md5Response2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMd5Response2 = true;
                this.result.md5Response2_ = value;
                return this;
            }

            public Builder setMd5Response2(BackupProto.Md5Response2.Builder builderForValue) {
                this.result.hasMd5Response2 = true;
                this.result.md5Response2_ = builderForValue.build();
                return this;
            }

            /**
             * Merges the second MD5 response form.
             */
            public Builder mergeMd5Response2(BackupProto.Md5Response2 value) {
                if ((this.result.hasMd5Response2()) && (this.result.md5Response2_ != BackupProto.Md5Response2.getDefaultInstance()))
                    this.result.md5Response2_ =
                            BackupProto.Md5Response2.newBuilder(this.result.md5Response2_)
                                                    .mergeFrom(value).buildPartial();
                else {
                    this.result.md5Response2_ = value;
                }
                this.result.hasMd5Response2 = true;
                return this;
            }

            public Builder clearMd5Response2() {
                this.result.hasMd5Response2 = false;
                this.result.md5Response2_ = BackupProto.Md5Response2.getDefaultInstance();
                return this;
            }

            public boolean hasFileListRequest() {
                return this.result.hasFileListRequest();
            }

            public RestoreProto.FileListRequest getFileListRequest() {
                return this.result.getFileListRequest();
            }

            public Builder setFileListRequest(RestoreProto.FileListRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileListRequest = true;
                this.result.fileListRequest_ = value;
                return this;
            }

            public Builder setFileListRequest(RestoreProto.FileListRequest.Builder builderForValue) {
                this.result.hasFileListRequest = true;
                this.result.fileListRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges file list requests; this field is not tested by isInitialized.
             */
            public Builder mergeFileListRequest(RestoreProto.FileListRequest value) {
                if ((this.result.hasFileListRequest()) && (this.result.fileListRequest_ != RestoreProto.FileListRequest.getDefaultInstance()))
                    this.result.fileListRequest_ =
                            RestoreProto.FileListRequest.newBuilder(this.result.fileListRequest_)
                                                        .mergeFrom(value).buildPartial();
                else {
                    this.result.fileListRequest_ = value;
                }
                this.result.hasFileListRequest = true;
                return this;
            }

            public Builder clearFileListRequest() {
                this.result.hasFileListRequest = false;
                this.result.fileListRequest_ = RestoreProto.FileListRequest.getDefaultInstance();
                return this;
            }

            public boolean hasFileList() {
                return this.result.hasFileList();
            }

            public RestoreProto.FileInfoCollection getFileList() {
                return this.result.getFileList();
            }

            public Builder setFileList(RestoreProto.FileInfoCollection value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileList = true;
                this.result.fileList_ = value;
                return this;
            }

            public Builder setFileList(RestoreProto.FileInfoCollection.Builder builderForValue) {
                this.result.hasFileList = true;
                this.result.fileList_ = builderForValue.build();
                return this;
            }

            /**
             * Merges FileInfoCollection values; how repeated entries inside are combined is
             * decided by that type's own merge.
             */
            public Builder mergeFileList(RestoreProto.FileInfoCollection value) {
                if ((this.result.hasFileList()) && (this.result.fileList_ != RestoreProto.FileInfoCollection.getDefaultInstance()))
                    this.result.fileList_ =
                            RestoreProto.FileInfoCollection.newBuilder(this.result.fileList_)
                                                           .mergeFrom(value).buildPartial();
                else {
                    this.result.fileList_ = value;
                }
                this.result.hasFileList = true;
                return this;
            }

            public Builder clearFileList() {
                this.result.hasFileList = false;
                this.result.fileList_ = RestoreProto.FileInfoCollection.getDefaultInstance();
                return this;
            }

            public boolean hasFileRestoreStatus() {
                return this.result.hasFileRestoreStatus();
            }

            public RestoreProto.FileRestoreStatus getFileRestoreStatus() {
                return this.result.getFileRestoreStatus();
            }

            public Builder setFileRestoreStatus(RestoreProto.FileRestoreStatus value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasFileRestoreStatus = true;
                this.result.fileRestoreStatus_ = value;
                return this;
            }

            public Builder setFileRestoreStatus(RestoreProto.FileRestoreStatus.Builder builderForValue) {
                this.result.hasFileRestoreStatus = true;
                this.result.fileRestoreStatus_ = builderForValue.build();
                return this;
            }

            /**
             * Merges file restore status values.
             */
            public Builder mergeFileRestoreStatus(RestoreProto.FileRestoreStatus value) {
                if ((this.result.hasFileRestoreStatus()) && (this.result.fileRestoreStatus_ != RestoreProto.FileRestoreStatus.getDefaultInstance()))
                    this.result.fileRestoreStatus_ =
                            RestoreProto.FileRestoreStatus.newBuilder(this.result.fileRestoreStatus_)
                                                          .mergeFrom(value).buildPartial();
                else {
                    this.result.fileRestoreStatus_ = value;
                }
                this.result.hasFileRestoreStatus = true;
                return this;
            }

            public Builder clearFileRestoreStatus() {
                this.result.hasFileRestoreStatus = false;
                this.result.fileRestoreStatus_ = RestoreProto.FileRestoreStatus.getDefaultInstance();
                return this;
            }

            public boolean hasBackupStateNotification() {
                return this.result.hasBackupStateNotification();
            }

            public BackupProto.BackupStateNotification getBackupStateNotification() {
                return this.result.getBackupStateNotification();
            }

            public Builder setBackupStateNotification(BackupProto.BackupStateNotification value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBackupStateNotification = true;
                this.result.backupStateNotification_ = value;
                return this;
            }

            public Builder setBackupStateNotification(BackupProto.BackupStateNotification.Builder builderForValue) {
                this.result.hasBackupStateNotification = true;
                this.result.backupStateNotification_ = builderForValue.build();
                return this;
            }

            /**
             * Merges backup state notifications.
             */
            public Builder mergeBackupStateNotification(BackupProto.BackupStateNotification value) {
                if ((this.result.hasBackupStateNotification()) && (this.result.backupStateNotification_ != BackupProto.BackupStateNotification.getDefaultInstance()))
                    this.result.backupStateNotification_ =
                            BackupProto.BackupStateNotification.newBuilder(this.result.backupStateNotification_)
                                                               .mergeFrom(value).buildPartial();
                else {
                    this.result.backupStateNotification_ = value;
                }
                this.result.hasBackupStateNotification = true;
                return this;
            }

            public Builder clearBackupStateNotification() {
                this.result.hasBackupStateNotification = false;
                this.result.backupStateNotification_ = BackupProto.BackupStateNotification.getDefaultInstance();
                return this;
            }

            public boolean hasBackupProgress() {
                return this.result.hasBackupProgress();
            }

            public BackupProto.BackupProgress getBackupProgress() {
                return this.result.getBackupProgress();
            }

            public Builder setBackupProgress(BackupProto.BackupProgress value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBackupProgress = true;
                this.result.backupProgress_ = value;
                return this;
            }

            public Builder setBackupProgress(BackupProto.BackupProgress.Builder builderForValue) {
                this.result.hasBackupProgress = true;
                this.result.backupProgress_ = builderForValue.build();
                return this;
            }

            /**
             * Merges backup progress values; with one already present, scalar fields in the
             * incoming value take over.
             */
            public Builder mergeBackupProgress(BackupProto.BackupProgress value) {
                if ((this.result.hasBackupProgress()) && (this.result.backupProgress_ != BackupProto.BackupProgress.getDefaultInstance()))
                    this.result.backupProgress_ =
                            BackupProto.BackupProgress.newBuilder(this.result.backupProgress_)
                                                      .mergeFrom(value).buildPartial();
                else {
                    this.result.backupProgress_ = value;
                }
                this.result.hasBackupProgress = true;
                return this;
            }

            public Builder clearBackupProgress() {
                this.result.hasBackupProgress = false;
                this.result.backupProgress_ = BackupProto.BackupProgress.getDefaultInstance();
                return this;
            }

            public boolean hasExtentStream() {
                return this.result.hasExtentStream();
            }

            public BackupProto.ExtentStream getExtentStream() {
                return this.result.getExtentStream();
            }

            public Builder setExtentStream(BackupProto.ExtentStream value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasExtentStream = true;
                this.result.extentStream_ = value;
                return this;
            }

            public Builder setExtentStream(BackupProto.ExtentStream.Builder builderForValue) {
                this.result.hasExtentStream = true;
                this.result.extentStream_ = builderForValue.build();
                return this;
            }

            /**
             * Merges extent streams under the combine-or-adopt rule.
             */
            public Builder mergeExtentStream(BackupProto.ExtentStream value) {
                if ((this.result.hasExtentStream()) && (this.result.extentStream_ != BackupProto.ExtentStream.getDefaultInstance()))
                    this.result.extentStream_ =
                            BackupProto.ExtentStream.newBuilder(this.result.extentStream_)
                                                    .mergeFrom(value).buildPartial();
                else {
                    this.result.extentStream_ = value;
                }
                this.result.hasExtentStream = true;
                return this;
            }

            public Builder clearExtentStream() {
                this.result.hasExtentStream = false;
                this.result.extentStream_ = BackupProto.ExtentStream.getDefaultInstance();
                return this;
            }

            public boolean hasMysqlStartRestoreRequest() {
                return this.result.hasMysqlStartRestoreRequest();
            }

            public RestoreProto.MySQLStartRestoreRequest getMysqlStartRestoreRequest() {
                return this.result.getMysqlStartRestoreRequest();
            }

            public Builder setMysqlStartRestoreRequest(RestoreProto.MySQLStartRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMysqlStartRestoreRequest = true;
                this.result.mysqlStartRestoreRequest_ = value;
                return this;
            }

            public Builder setMysqlStartRestoreRequest(RestoreProto.MySQLStartRestoreRequest.Builder builderForValue) {
                this.result.hasMysqlStartRestoreRequest = true;
                this.result.mysqlStartRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges MySQL start-restore requests.
             */
            public Builder mergeMysqlStartRestoreRequest(RestoreProto.MySQLStartRestoreRequest value) {
                if ((this.result.hasMysqlStartRestoreRequest()) && (this.result.mysqlStartRestoreRequest_ != RestoreProto.MySQLStartRestoreRequest.getDefaultInstance()))
                    this.result.mysqlStartRestoreRequest_ =
                            RestoreProto.MySQLStartRestoreRequest.newBuilder(this.result.mysqlStartRestoreRequest_)
                                                                 .mergeFrom(value).buildPartial();
                else {
                    this.result.mysqlStartRestoreRequest_ = value;
                }
                this.result.hasMysqlStartRestoreRequest = true;
                return this;
            }

            public Builder clearMysqlStartRestoreRequest() {
                this.result.hasMysqlStartRestoreRequest = false;
                this.result.mysqlStartRestoreRequest_ = RestoreProto.MySQLStartRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasMysqlFinishRestoreRequest() {
                return this.result.hasMysqlFinishRestoreRequest();
            }

            public RestoreProto.MySQLFinishRestoreRequest getMysqlFinishRestoreRequest() {
                return this.result.getMysqlFinishRestoreRequest();
            }

            public Builder setMysqlFinishRestoreRequest(RestoreProto.MySQLFinishRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMysqlFinishRestoreRequest = true;
                this.result.mysqlFinishRestoreRequest_ = value;
                return this;
            }

            public Builder setMysqlFinishRestoreRequest(RestoreProto.MySQLFinishRestoreRequest.Builder builderForValue) {
                this.result.hasMysqlFinishRestoreRequest = true;
                this.result.mysqlFinishRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges MySQL finish-restore requests.
             */
            public Builder mergeMysqlFinishRestoreRequest(RestoreProto.MySQLFinishRestoreRequest value) {
                if ((this.result.hasMysqlFinishRestoreRequest()) && (this.result.mysqlFinishRestoreRequest_ != RestoreProto.MySQLFinishRestoreRequest.getDefaultInstance()))
                    this.result.mysqlFinishRestoreRequest_ =
                            RestoreProto.MySQLFinishRestoreRequest.newBuilder(this.result.mysqlFinishRestoreRequest_)
                                                                  .mergeFrom(value).buildPartial();
                else {
                    this.result.mysqlFinishRestoreRequest_ = value;
                }
                this.result.hasMysqlFinishRestoreRequest = true;
                return this;
            }

            public Builder clearMysqlFinishRestoreRequest() {
                this.result.hasMysqlFinishRestoreRequest = false;
                this.result.mysqlFinishRestoreRequest_ = RestoreProto.MySQLFinishRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasMysqlRestoreIdent() {
                return this.result.hasMysqlRestoreIdent();
            }

            public RestoreProto.MySQLRestoreIdentifier getMysqlRestoreIdent() {
                return this.result.getMysqlRestoreIdent();
            }

            public Builder setMysqlRestoreIdent(RestoreProto.MySQLRestoreIdentifier value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMysqlRestoreIdent = true;
                this.result.mysqlRestoreIdent_ = value;
                return this;
            }

            public Builder setMysqlRestoreIdent(RestoreProto.MySQLRestoreIdentifier.Builder builderForValue) {
                this.result.hasMysqlRestoreIdent = true;
                this.result.mysqlRestoreIdent_ = builderForValue.build();
                return this;
            }

            /**
             * Merges MySQL restore identifiers.
             */
            public Builder mergeMysqlRestoreIdent(RestoreProto.MySQLRestoreIdentifier value) {
                if ((this.result.hasMysqlRestoreIdent()) && (this.result.mysqlRestoreIdent_ != RestoreProto.MySQLRestoreIdentifier.getDefaultInstance()))
                    this.result.mysqlRestoreIdent_ =
                            RestoreProto.MySQLRestoreIdentifier.newBuilder(this.result.mysqlRestoreIdent_)
                                                               .mergeFrom(value).buildPartial();
                else {
                    this.result.mysqlRestoreIdent_ = value;
                }
                this.result.hasMysqlRestoreIdent = true;
                return this;
            }

            public Builder clearMysqlRestoreIdent() {
                this.result.hasMysqlRestoreIdent = false;
                this.result.mysqlRestoreIdent_ = RestoreProto.MySQLRestoreIdentifier.getDefaultInstance();
                return this;
            }

            public boolean hasBmrRequest() {
                return this.result.hasBmrRequest();
            }

            public RestoreProto.BmrRequest getBmrRequest() {
                return this.result.getBmrRequest();
            }

            public Builder setBmrRequest(RestoreProto.BmrRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBmrRequest = true;
                this.result.bmrRequest_ = value;
                return this;
            }

            public Builder setBmrRequest(RestoreProto.BmrRequest.Builder builderForValue) {
                this.result.hasBmrRequest = true;
                this.result.bmrRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges bmr requests.
             */
            public Builder mergeBmrRequest(RestoreProto.BmrRequest value) {
                if ((this.result.hasBmrRequest()) && (this.result.bmrRequest_ != RestoreProto.BmrRequest.getDefaultInstance()))
                    this.result.bmrRequest_ =
                            RestoreProto.BmrRequest.newBuilder(this.result.bmrRequest_)
                                                   .mergeFrom(value).buildPartial();
                else {
                    this.result.bmrRequest_ = value;
                }
                this.result.hasBmrRequest = true;
                return this;
            }

            public Builder clearBmrRequest() {
                this.result.hasBmrRequest = false;
                this.result.bmrRequest_ = RestoreProto.BmrRequest.getDefaultInstance();
                return this;
            }

            public boolean hasSectorBackupRequest() {
                return this.result.hasSectorBackupRequest();
            }

            public SectorProto.SectorBackupRequest getSectorBackupRequest() {
                return this.result.getSectorBackupRequest();
            }

            public Builder setSectorBackupRequest(SectorProto.SectorBackupRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasSectorBackupRequest = true;
                this.result.sectorBackupRequest_ = value;
                return this;
            }

            public Builder setSectorBackupRequest(SectorProto.SectorBackupRequest.Builder builderForValue) {
                this.result.hasSectorBackupRequest = true;
                this.result.sectorBackupRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges sector backup requests using SectorProto's builder.
             */
            public Builder mergeSectorBackupRequest(SectorProto.SectorBackupRequest value) {
                if ((this.result.hasSectorBackupRequest()) && (this.result.sectorBackupRequest_ != SectorProto.SectorBackupRequest.getDefaultInstance()))
                    this.result.sectorBackupRequest_ =
                            SectorProto.SectorBackupRequest.newBuilder(this.result.sectorBackupRequest_)
                                                           .mergeFrom(value).buildPartial();
                else {
                    this.result.sectorBackupRequest_ = value;
                }
                this.result.hasSectorBackupRequest = true;
                return this;
            }

            public Builder clearSectorBackupRequest() {
                this.result.hasSectorBackupRequest = false;
                this.result.sectorBackupRequest_ = SectorProto.SectorBackupRequest.getDefaultInstance();
                return this;
            }

            public boolean hasSectorBackupResponse() {
                return this.result.hasSectorBackupResponse();
            }

            public SectorProto.SectorBackupResponse getSectorBackupResponse() {
                return this.result.getSectorBackupResponse();
            }

            public Builder setSectorBackupResponse(SectorProto.SectorBackupResponse value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasSectorBackupResponse = true;
                this.result.sectorBackupResponse_ = value;
                return this;
            }

            public Builder setSectorBackupResponse(SectorProto.SectorBackupResponse.Builder builderForValue) {
                this.result.hasSectorBackupResponse = true;
                this.result.sectorBackupResponse_ = builderForValue.build();
                return this;
            }

            /**
             * Merges sector backup responses; this field is not tested by isInitialized.
             */
            public Builder mergeSectorBackupResponse(SectorProto.SectorBackupResponse value) {
                if ((this.result.hasSectorBackupResponse()) && (this.result.sectorBackupResponse_ != SectorProto.SectorBackupResponse.getDefaultInstance()))
                    this.result.sectorBackupResponse_ =
                            SectorProto.SectorBackupResponse.newBuilder(this.result.sectorBackupResponse_)
                                                            .mergeFrom(value).buildPartial();
                else {
                    this.result.sectorBackupResponse_ = value;
                }
                this.result.hasSectorBackupResponse = true;
                return this;
            }

            public Builder clearSectorBackupResponse() {
                this.result.hasSectorBackupResponse = false;
                this.result.sectorBackupResponse_ = SectorProto.SectorBackupResponse.getDefaultInstance();
                return this;
            }

            public boolean hasSectorDataStream() {
                return this.result.hasSectorDataStream();
            }

            public SectorProto.SectorDataStream getSectorDataStream() {
                return this.result.getSectorDataStream();
            }

            public Builder setSectorDataStream(SectorProto.SectorDataStream value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasSectorDataStream = true;
                this.result.sectorDataStream_ = value;
                return this;
            }

            public Builder setSectorDataStream(SectorProto.SectorDataStream.Builder builderForValue) {
                this.result.hasSectorDataStream = true;
                this.result.sectorDataStream_ = builderForValue.build();
                return this;
            }

            /**
             * Merges sector data streams.
             */
            public Builder mergeSectorDataStream(SectorProto.SectorDataStream value) {
                if ((this.result.hasSectorDataStream()) && (this.result.sectorDataStream_ != SectorProto.SectorDataStream.getDefaultInstance()))
                    this.result.sectorDataStream_ =
                            SectorProto.SectorDataStream.newBuilder(this.result.sectorDataStream_)
                                                        .mergeFrom(value).buildPartial();
                else {
                    this.result.sectorDataStream_ = value;
                }
                this.result.hasSectorDataStream = true;
                return this;
            }

            public Builder clearSectorDataStream() {
                this.result.hasSectorDataStream = false;
                this.result.sectorDataStream_ = SectorProto.SectorDataStream.getDefaultInstance();
                return this;
            }

            public boolean hasSectorRestoreRequest() {
                return this.result.hasSectorRestoreRequest();
            }

            public SectorProto.SectorRestoreRequest getSectorRestoreRequest() {
                return this.result.getSectorRestoreRequest();
            }

            public Builder setSectorRestoreRequest(SectorProto.SectorRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasSectorRestoreRequest = true;
                this.result.sectorRestoreRequest_ = value;
                return this;
            }

            public Builder setSectorRestoreRequest(SectorProto.SectorRestoreRequest.Builder builderForValue) {
                this.result.hasSectorRestoreRequest = true;
                this.result.sectorRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges sector restore requests.
             */
            public Builder mergeSectorRestoreRequest(SectorProto.SectorRestoreRequest value) {
                if ((this.result.hasSectorRestoreRequest()) && (this.result.sectorRestoreRequest_ != SectorProto.SectorRestoreRequest.getDefaultInstance()))
                    this.result.sectorRestoreRequest_ =
                            SectorProto.SectorRestoreRequest.newBuilder(this.result.sectorRestoreRequest_)
                                                            .mergeFrom(value).buildPartial();
                else {
                    this.result.sectorRestoreRequest_ = value;
                }
                this.result.hasSectorRestoreRequest = true;
                return this;
            }

            public Builder clearSectorRestoreRequest() {
                this.result.hasSectorRestoreRequest = false;
                this.result.sectorRestoreRequest_ = SectorProto.SectorRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasSectorRestoreResponse() {
                return this.result.hasSectorRestoreResponse();
            }

            public SectorProto.SectorRestoreResponse getSectorRestoreResponse() {
                return this.result.getSectorRestoreResponse();
            }

            public Builder setSectorRestoreResponse(SectorProto.SectorRestoreResponse value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasSectorRestoreResponse = true;
                this.result.sectorRestoreResponse_ = value;
                return this;
            }

            public Builder setSectorRestoreResponse(SectorProto.SectorRestoreResponse.Builder builderForValue) {
                this.result.hasSectorRestoreResponse = true;
                this.result.sectorRestoreResponse_ = builderForValue.build();
                return this;
            }

            /**
             * Merges sector restore responses; this field is not tested by isInitialized.
             */
            public Builder mergeSectorRestoreResponse(SectorProto.SectorRestoreResponse value) {
                if ((this.result.hasSectorRestoreResponse()) && (this.result.sectorRestoreResponse_ != SectorProto.SectorRestoreResponse.getDefaultInstance()))
                    this.result.sectorRestoreResponse_ =
                            SectorProto.SectorRestoreResponse.newBuilder(this.result.sectorRestoreResponse_)
                                                             .mergeFrom(value).buildPartial();
                else {
                    this.result.sectorRestoreResponse_ = value;
                }
                this.result.hasSectorRestoreResponse = true;
                return this;
            }

            public Builder clearSectorRestoreResponse() {
                this.result.hasSectorRestoreResponse = false;
                this.result.sectorRestoreResponse_ = SectorProto.SectorRestoreResponse.getDefaultInstance();
                return this;
            }

            public boolean hasBmrPostRestoreRequest() {
                return this.result.hasBmrPostRestoreRequest();
            }

            public RestoreProto.BmrPostRestoreRequest getBmrPostRestoreRequest() {
                return this.result.getBmrPostRestoreRequest();
            }

            public Builder setBmrPostRestoreRequest(RestoreProto.BmrPostRestoreRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasBmrPostRestoreRequest = true;
                this.result.bmrPostRestoreRequest_ = value;
                return this;
            }

            public Builder setBmrPostRestoreRequest(RestoreProto.BmrPostRestoreRequest.Builder builderForValue) {
                this.result.hasBmrPostRestoreRequest = true;
                this.result.bmrPostRestoreRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges bmr post-restore requests.
             */
            public Builder mergeBmrPostRestoreRequest(RestoreProto.BmrPostRestoreRequest value) {
                if ((this.result.hasBmrPostRestoreRequest()) && (this.result.bmrPostRestoreRequest_ != RestoreProto.BmrPostRestoreRequest.getDefaultInstance()))
                    this.result.bmrPostRestoreRequest_ =
                            RestoreProto.BmrPostRestoreRequest.newBuilder(this.result.bmrPostRestoreRequest_)
                                                              .mergeFrom(value).buildPartial();
                else {
                    this.result.bmrPostRestoreRequest_ = value;
                }
                this.result.hasBmrPostRestoreRequest = true;
                return this;
            }

            public Builder clearBmrPostRestoreRequest() {
                this.result.hasBmrPostRestoreRequest = false;
                this.result.bmrPostRestoreRequest_ = RestoreProto.BmrPostRestoreRequest.getDefaultInstance();
                return this;
            }

            public boolean hasUpdatePartitionsRequest() {
                return this.result.hasUpdatePartitionsRequest();
            }

            public SectorProto.UpdatePartitionsRequest getUpdatePartitionsRequest() {
                return this.result.getUpdatePartitionsRequest();
            }

            public Builder setUpdatePartitionsRequest(SectorProto.UpdatePartitionsRequest value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasUpdatePartitionsRequest = true;
                this.result.updatePartitionsRequest_ = value;
                return this;
            }

            public Builder setUpdatePartitionsRequest(SectorProto.UpdatePartitionsRequest.Builder builderForValue) {
                this.result.hasUpdatePartitionsRequest = true;
                this.result.updatePartitionsRequest_ = builderForValue.build();
                return this;
            }

            /**
             * Merges update-partitions requests, the highest-numbered field.
             */
            public Builder mergeUpdatePartitionsRequest(SectorProto.UpdatePartitionsRequest value) {
                if ((this.result.hasUpdatePartitionsRequest()) && (this.result.updatePartitionsRequest_ != SectorProto.UpdatePartitionsRequest.getDefaultInstance()))
                    this.result.updatePartitionsRequest_ =
                            SectorProto.UpdatePartitionsRequest.newBuilder(this.result.updatePartitionsRequest_)
                                                               .mergeFrom(value).buildPartial();
                else {
                    this.result.updatePartitionsRequest_ = value;
                }
                this.result.hasUpdatePartitionsRequest = true;
                return this;
            }

            /**
             * Last of the clear methods; like the others it resets flag and value together so
             * presence and content never disagree.
             */
            public Builder clearUpdatePartitionsRequest() {
                this.result.hasUpdatePartitionsRequest = false;
                this.result.updatePartitionsRequest_ = SectorProto.UpdatePartitionsRequest.getDefaultInstance();
                return this;
            }
        }

        static {
            // Forces the outer holder's static initializer, so descriptors exist before this class
            // answers getDescriptor.
            MasterProto.getDescriptor();
        }
    }

    /**
     * Returns the file descriptor that the static initializer below assigns through its callback.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * These five statics are not set where they are declared; the assigner callback in the static
     * initializer fills them once the descriptor has been built.
     */
    private static Descriptors.FileDescriptor descriptor;
    private static Descriptors.Descriptor internal_static_net_EncryptedMessage_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_net_EncryptedMessage_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_net_MasterMessage_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_net_MasterMessage_fieldAccessorTable;

    static {
        // Serialized file descriptor handed as is to internalBuildGeneratedFileFrom; it must stay
        // consistent with the field numbers and the camel-case names used in this class.
        String descriptorData = "\n\fmaster.proto\022\003net\032\fcommon.proto\032\fbackup.proto\032\fdevice.proto\032\nauth.proto\032\rrestore.proto\032\fsector.proto\" \n\020EncryptedMessage\022\f\n\004Data\030\001 \002(\f\"\u008A\016\n\rMasterMessage\0220\n\021encrypted_message\030\001 \001(\0132\025.net.EncryptedMessage\022$\n\013log_message\030\002 \001(\0132\017.net.LogMessage\022*\n\016backup_request\030\003 \001(\0132\022.net.Ba" + "ckupRequest\022/\n\021block_data_stream\030\004 \001(\0132\024" + ".net.BlockDataStream\022,\n\017devices_request\030" + "\005 \001(\0132\023.net.RequestDevices\022.\n\020command_re" + "sponse\030\006 \001(\0132\024.net.CommandResponse\022$\n\013de" + "vice_list\030\007 \001(\0132\017.net.DeviceList\022,\n\017back" + "up_response\030\b \001(\0132\023.net.BackupResponse\022(" + "\n\rauth_response\030\t \001(\0132\021.net.AuthResponse" + "\022/\n\021agent_status_info\030\n \001(\0132\024.net.AgentS" + "tatusInfo\022-\n\020host_status_info\030\013 \001(\0132\023.ne" + "t.HostStatusInfo\0225\n\024file_restore_request" + "\030\f \001(\0132\027.net.FileRestoreRequest\022:\n\024part_" + "restore_request\030\r \001(\0132\034.net.PartitionRes" + "toreRequest\022 \n\tfile_info\030\016 \001(\0132\r.net.Fil" + "eInfo\022 \n\tfile_data\030\017 \001(\0132\r.net.FileData\022" + "$\n\013md5_request\030\020 \001(\0132\017.net.Md5Request\022&" + "\n\nmd5_stream\030\021 \001(\0132\022.net.Md5DataStream\022&" + "\n\fmd5_request2\030\022 \001(\0132\020.net.Md5Request2\022(" + "\n\rmd5_response2\030\023 \001(\0132\021.net.Md5Response2" + "\022/\n\021file_list_request\030\024 \001(\0132\024.net.FileList" + "Request\022*\n\tfile_list\030\025 \001(\0132\027.net.FileInf" + "oCollection\0223\n\023file_restore_status\030\026 \001(\013" + "2\026.net.FileRestoreStatus\022?\n\031backup_state_" + "notification\030\027 \001(\0132\034.net.BackupStateNoti" + "fication\022,\n\017backup_progress\030\030 \001(\0132\023.net." + "BackupProgress\022(\n\rextent_stream\030\031 \001(\0132\021." + "net.ExtentStream\022B\n\033mysql_start_restore_" + "request\030\032 \001(\0132\035.net.MySQLStartRestoreReq" + "uest\022D\n\034mysql_finish_restore_request\030\033 \001" + "(\0132\036.net.MySQLFinishRestoreRequest\0228\n\023my" + "sql_restore_ident\030\034 \001(\0132\033.net.MySQLResto" + "reIdentifier\022$\n\013bmr_request\030\035 \001(\0132\017.net" + ".BmrRequest\0227\n\025sector_backup_request\030\036 \001" + "(\0132\030.net.SectorBackupRequest\0229\n\026sector_b" + "ackup_response\030\037 \001(\0132\031.net.SectorBackupR" + "esponse\0221\n\022sector_data_stream\030  \001(\0132\025.ne" + "t.SectorDataStream\0229\n\026sector_restore_req" + "uest\030! \001(\0132\031.net.SectorRestoreRequest\022;" + "\n\027sector_restore_response\030\" \001(\0132\032.net.Se" + "ctorRestoreResponse\022<\n\030bmr_post_restore_" + "request\030# \001(\0132\032.net.BmrPostRestoreReques" + "t\022?\n\031update_partitions_request\030$ \001(\0132\034.n" + "et.UpdatePartitionsRequestB/\n\036com.dalralin" + ".backup.server.netB\013MasterProtoH\001";

        // Callback the library invokes once the descriptor has been built from the serialized
        // data; it stores the root and derives each message's descriptor and reflection table.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                MasterProto.descriptor = root;
                // Index 0 is the first message type declared in the descriptor, the encrypted
                // wrapper.
                MasterProto.internal_static_net_EncryptedMessage_descriptor = (Descriptors.Descriptor) MasterProto.getDescriptor()
                        .getMessageTypes().get(0);
                // The name "Data" is combined with accessor prefixes to find methods reflectively,
                // so renaming hasData or getData would break reflective access.
                MasterProto.internal_static_net_EncryptedMessage_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                        MasterProto.internal_static_net_EncryptedMessage_descriptor,
                        new String[]{"Data"}, MasterProto.EncryptedMessage.class, MasterProto.EncryptedMessage.Builder.class);
                // Index 1 is the second declared message type, the container.
                MasterProto.internal_static_net_MasterMessage_descriptor = (Descriptors.Descriptor) MasterProto.getDescriptor()
                        .getMessageTypes().get(1);
                // Names must follow the descriptor's field order, 1 to 36, and match the accessor
                // names of this class and its Builder.
                MasterProto.internal_static_net_MasterMessage_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                        MasterProto.internal_static_net_MasterMessage_descriptor,
                        new String[]{"EncryptedMessage", "LogMessage", "BackupRequest",
                                "BlockDataStream", "DevicesRequest", "CommandResponse", "DeviceList",
                                "BackupResponse", "AuthResponse", "AgentStatusInfo", "HostStatusInfo",
                                "FileRestoreRequest", "PartRestoreRequest", "FileInfo", "FileData",
                                "Md5Request", "Md5Stream", "Md5Request2", "Md5Response2",
                                "FileListRequest", "FileList", "FileRestoreStatus",
                                "BackupStateNotification", "BackupProgress", "ExtentStream",
                                "MysqlStartRestoreRequest", "MysqlFinishRestoreRequest",
                                "MysqlRestoreIdent", "BmrRequest", "SectorBackupRequest",
                                "SectorBackupResponse", "SectorDataStream", "SectorRestoreRequest",
                                "SectorRestoreResponse", "BmrPostRestoreRequest",
                                "UpdatePartitionsRequest"}, MasterProto.MasterMessage.class,
                        MasterProto.MasterMessage.Builder.class);
                // Null tells the library there are no extensions to register for this file.
                return null;
            }
        };
        // Calling getDescriptor on each dependency runs that class's initializer first, so the
        // sub-message types named in this file's fields can be resolved.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        CommonProto.getDescriptor(), BackupProto.getDescriptor(),
                        DeviceProto.getDescriptor(), AuthProto.getDescriptor(),
                        RestoreProto.getDescriptor(), SectorProto.getDescriptor()}, assigner);
    }
}
