/*
 * Defines the wire messages for listing storage devices and the two enums those messages use.
 * RequestDevices has no fields. DeviceList repeats DeviceInfo entries, and each entry may carry
 * FileSystemProperties and DiskInfo. Each message class is an immutable value made by its nested
 * Builder. The Builder keeps one mutable result object, fills it through setters or by parsing
 * protocol buffer wire data, and hands that object over on build. Writing goes through writeTo and
 * a cached getSerializedSize, while the static parseFrom overloads reject input that lacks
 * required fields. Descriptors and reflection tables sit in static fields of the outer class and
 * are filled once by its static initializer; every nested type calls DeviceProto.getDescriptor()
 * in its own static block so that setup has run before any descriptor is read.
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
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class only: the private constructor prevents instances, and every member is either a
 * nested type or static descriptor state.
 */
public final class DeviceProto {
  private DeviceProto() {}
  /**
   * Adds nothing, so the registry passed in comes back unchanged; parsing these messages works
   * with the empty registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Kind of device. Each constant carries its position in the descriptor's value list and its wire
   * number, and for both constants these two are equal.
   */
  public enum DeviceType
      implements ProtocolMessageEnum {
    DeviceTypeDisk(0, 0),
    DeviceTypeVolume(1, 1),
    ;
    
    
    /**
     * This is the number that writeEnum puts on the wire. It comes from the value field and not
     * from ordinal(), so reordering the constants would not change the encoding.
     */
    public final int getNumber() { return value; }
    
    /**
     * Maps a wire number back to a constant. Any number other than 0 or 1 yields null, and the
     * DeviceInfo parser uses that null to send the raw value into unknown fields instead of
     * failing.
     */
    public static DeviceType valueOf(int value) {
      switch (value) {
        case 0: return DeviceTypeDisk;
        case 1: return DeviceTypeVolume;
        default: return null;
      }
    }
    
    /**
     * Looks up the constant by index, so the index must match the constant's position in the
     * descriptor's value list, not its wire number.
     */
    public final Descriptors.EnumValueDescriptor getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes enum type 0 of the file descriptor. The position must match the order in which the
      // enums appear in the serialized schema.
      return DeviceProto.getDescriptor().getEnumTypes().get(0);
    }
    
    /**
     * Indexed by descriptor index in valueOf(EnumValueDescriptor), so the array order has to
     * follow the descriptor's value order exactly.
     */
    private static final DeviceType[] VALUES = {
      DeviceTypeDisk, DeviceTypeVolume, 
    };
    public static DeviceType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Compares by identity: a value descriptor from any other enum, even one with the same
      // names, is rejected before VALUES is indexed.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }
    private final int index;
    private final int value;
    private DeviceType(int index, int value) {
      this.index = index;
      this.value = value;
    }
    
    static {
      // Forces DeviceProto's static initializer to run, so the file descriptor exists before this
      // enum's getDescriptor reads from it.
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Detected content of a device: seven constants numbered 0 through 6, each with a descriptor
   * index equal to its wire number.
   */
  public enum ContentType
      implements ProtocolMessageEnum {
    ContentUnknown(0, 0),
    ContentMbr(1, 1),
    ContentGpt(2, 2),
    ContentExt3(3, 3),
    ContentExt4(4, 4),
    ContentNtfs(5, 5),
    ContentReiser(6, 6),
    ;
    
    
    public final int getNumber() { return value; }
    
    /**
     * Returns null for any number outside 0 to 6. For example, a wire value of 7 maps to no
     * constant, so DeviceInfo parsing keeps it as an unknown field and leaves contentType unset.
     */
    public static ContentType valueOf(int value) {
      switch (value) {
        case 0: return ContentUnknown;
        case 1: return ContentMbr;
        case 2: return ContentGpt;
        case 3: return ContentExt3;
        case 4: return ContentExt4;
        case 5: return ContentNtfs;
        case 6: return ContentReiser;
        default: return null;
      }
    }
    
    public final Descriptors.EnumValueDescriptor getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes enum type 1 of the file descriptor, the second enum declared in the schema.
      return DeviceProto.getDescriptor().getEnumTypes().get(1);
    }
    
    /**
     * The order follows the descriptor, so VALUES[desc.getIndex()] picks the matching constant;
     * for example, index 2 gives ContentGpt.
     */
    private static final ContentType[] VALUES = {
      ContentUnknown, ContentMbr, ContentGpt, ContentExt3, ContentExt4, ContentNtfs, ContentReiser, 
    };
    public static ContentType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }
    private final int index;
    private final int value;
    private ContentType(int index, int value) {
      this.index = index;
      this.value = value;
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Message with no declared fields. Its only content is whatever unknown fields arrive on the
   * wire, and writeTo keeps and re-emits them.
   */
  public static final class RequestDevices extends
      GeneratedMessage {
    private RequestDevices() {}
    /**
     * Shared empty instance. Builders compare against it by identity to skip useless merges.
     */
    private static final RequestDevices defaultInstance = new RequestDevices();
    public static RequestDevices getDefaultInstance() {
      return defaultInstance;
    }
    
    public RequestDevices getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return DeviceProto.internal_static_net_RequestDevices_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceProto.internal_static_net_RequestDevices_fieldAccessorTable;
    }
    
    
    /**
     * Returns true in every case, because there are no required fields to check.
     */
    public final boolean isInitialized() {
      return true;
    }
    /**
     * Writes only the unknown fields, so an instance built from scratch serializes to zero bytes.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getUnknownFields().writeTo(output);
    }
    
    /**
     * The value -1 means "not computed yet". A real size is zero or more, so the marker cannot be
     * mistaken for a real size.
     */
    private int memoizedSerializedSize = -1;
    /**
     * The size is computed once and then cached. This holds only because the builder drops its
     * reference to a message when it hands it out, so nothing changes the message after the size
     * is stored.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static RequestDevices parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Each parseFrom overload creates a fresh Builder, merges the input into it, and finishes
      // through buildParsed, so bad input comes out as InvalidProtocolBufferException.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static RequestDevices parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static RequestDevices parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static RequestDevices parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static RequestDevices parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static RequestDevices parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * The delimited form first reads a varint length prefix, which lets several messages follow
     * one another on the same stream.
     */
    public static RequestDevices parseDelimitedFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static RequestDevices parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static RequestDevices parseFrom(
        CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static RequestDevices parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Builders are created only through these factories, because the Builder constructor is
     * private.
     */
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype by merging it into an empty builder; the prototype itself is not
     * modified.
     */
    public static Builder newBuilder(RequestDevices prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable staging area. Setters write straight into result, build hands out that same object,
     * and after that result is null.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      /**
       * The instance under construction. It is null once buildPartial has run, until clear() puts
       * in a new one.
       */
      RequestDevices result = new RequestDevices();
      
      protected RequestDevices internalGetResult() {
        return result;
      }
      
      /**
       * Discards everything set so far. It also makes a builder usable again after its result has
       * been handed out.
       */
      public Builder clear() {
        result = new RequestDevices();
        return this;
      }
      
      /**
       * Copies the current state into a new builder through mergeFrom, so later edits to one
       * builder do not affect the other.
       */
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return RequestDevices.getDescriptor();
      }
      
      public RequestDevices getDefaultInstanceForType() {
        return RequestDevices.getDefaultInstance();
      }
      
      /**
       * Checks required fields before handing out the result. A second call finds result null,
       * skips the check, and buildPartial then throws IllegalStateException.
       */
      public RequestDevices build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used only by the parse paths. It does the same check as build but rethrows as the checked
       * InvalidProtocolBufferException that parse callers expect.
       */
      private RequestDevices buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Returns the result without checking required fields and then forgets it, so the returned
       * message can no longer be changed through this builder.
       */
      public RequestDevices buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        RequestDevices returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * Goes to the typed merge when the argument has the right class. Any other Message goes to
       * the library's merge, which is driven by descriptors.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof RequestDevices) {
          return mergeFrom((RequestDevices)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      public Builder mergeFrom(RequestDevices other) {
        // Merging the shared default instance would change nothing, so the method returns at once
        // by identity.
        if (other == RequestDevices.getDefaultInstance()) return this;
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(
          CodedInputStream input)
          throws IOException {
        // Delegates to the two-argument merge with the empty registry.
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        // Starts from the unknown fields already held, so repeated merges add to them rather than
        // replace them.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          // readTag returns 0 at the end of input, which ends the loop normally through case 0.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              // Every tag is unknown for this message. parseUnknownField stores it and returns
              // false only on an end-group tag, which also ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
          }
        }
      }
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Filesystem geometry: block size, total block count and allocated block count are all required,
   * and any number of mount point strings may follow.
   */
  public static final class FileSystemProperties extends
      GeneratedMessage {
    private FileSystemProperties() {}
    private static final FileSystemProperties defaultInstance = new FileSystemProperties();
    public static FileSystemProperties getDefaultInstance() {
      return defaultInstance;
    }
    
    public FileSystemProperties getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return DeviceProto.internal_static_net_FileSystemProperties_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceProto.internal_static_net_FileSystemProperties_fieldAccessorTable;
    }
    
    /**
     * Field numbers relate to the tags handled in mergeFrom by tag = number shifted left 3 bits,
     * OR'd with the wire type; for example, field 1 as a varint gives tag 8.
     */
    public static final int BLOCK_SIZE_FIELD_NUMBER = 1;
    /**
     * The has-flags record presence apart from the value, so an explicit 0 and an unset field can
     * be told apart even though the getter returns 0 for both.
     */
    private boolean hasBlockSize;
    private int blockSize_ = 0;
    public boolean hasBlockSize() { return hasBlockSize; }
    /**
     * Travels as unsigned 32-bit on the wire but is held in a Java int, so a wire value above
     * Integer.MAX_VALUE comes back negative here.
     */
    public int getBlockSize() { return blockSize_; }
    
    public static final int NUM_BLOCKS_FIELD_NUMBER = 2;
    private boolean hasNumBlocks;
    private long numBlocks_ = 0L;
    public boolean hasNumBlocks() { return hasNumBlocks; }
    /**
     * Travels as uint64 on the wire but is held in a signed long, so a count of 2^63 or more reads
     * back negative.
     */
    public long getNumBlocks() { return numBlocks_; }
    
    public static final int NUM_ALLOCATED_BLOCKS_FIELD_NUMBER = 3;
    private boolean hasNumAllocatedBlocks;
    private long numAllocatedBlocks_ = 0L;
    public boolean hasNumAllocatedBlocks() { return hasNumAllocatedBlocks; }
    public long getNumAllocatedBlocks() { return numAllocatedBlocks_; }
    
    public static final int MOUNT_POINTS_FIELD_NUMBER = 4;
    /**
     * Starts as the shared immutable empty list. The builder swaps in an ArrayList on the first
     * add, and buildPartial wraps that list so it cannot be modified.
     */
    private List<String> mountPoints_ =
      Collections.emptyList();
    public List<String> getMountPointsList() {
      return mountPoints_;
    }
    public int getMountPointsCount() { return mountPoints_.size(); }
    public String getMountPoints(int index) {
      return mountPoints_.get(index);
    }
    
    /**
     * Only the three counts are required; a message with no mount points is still complete.
     */
    public final boolean isInitialized() {
      if (!hasBlockSize) return false;
      if (!hasNumBlocks) return false;
      if (!hasNumAllocatedBlocks) return false;
      return true;
    }
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Writes only the fields that are present, in field-number order. Each mount point becomes
      // its own field 4 record, not a packed list.
      if (hasBlockSize()) {
        output.writeUInt32(1, getBlockSize());
      }
      if (hasNumBlocks()) {
        output.writeUInt64(2, getNumBlocks());
      }
      if (hasNumAllocatedBlocks()) {
        output.writeUInt64(3, getNumAllocatedBlocks());
      }
      for (String element : getMountPointsList()) {
        output.writeString(4, element);
      }
      // Unknown fields collected during parsing go out last, so data for fields this class does
      // not know is not lost on re-encoding.
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasBlockSize()) {
        size += CodedOutputStream.computeUInt32Size(1, getBlockSize());
      }
      if (hasNumBlocks()) {
        size += CodedOutputStream.computeUInt64Size(2, getNumBlocks());
      }
      if (hasNumAllocatedBlocks()) {
        size += CodedOutputStream.computeUInt64Size(3, getNumAllocatedBlocks());
      }
      {
        // Each mount point costs a length varint plus its bytes. For example, "/" and "/data" give
        // (1+1)+(1+5) = 8 data bytes.
        int dataSize = 0;
        for (String element : getMountPointsList()) {
          dataSize += CodedOutputStream
            .computeStringSizeNoTag(element);
        }
        size += dataSize;
        // Adds one tag byte per entry, because field 4's tag value 34 fits in one varint byte.
        // With the two mount points above, the total becomes 8 + 2 = 10 bytes.
        size += 1 * getMountPointsList().size();
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static FileSystemProperties parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Fails with InvalidProtocolBufferException when the block size, block count or allocated
      // count is missing from the input.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static FileSystemProperties parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static FileSystemProperties parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static FileSystemProperties parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static FileSystemProperties parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static FileSystemProperties parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static FileSystemProperties parseDelimitedFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static FileSystemProperties parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static FileSystemProperties parseFrom(
        CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static FileSystemProperties parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(FileSystemProperties prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Uses the same staging scheme as the other builders, plus copy-on-first-add handling for the
     * mount point list.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      FileSystemProperties result = new FileSystemProperties();
      
      protected FileSystemProperties internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new FileSystemProperties();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return FileSystemProperties.getDescriptor();
      }
      
      public FileSystemProperties getDefaultInstanceForType() {
        return FileSystemProperties.getDefaultInstance();
      }
      
      public FileSystemProperties build() {
        // Throws UninitializedMessageException when any of the three required counts is unset.
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private FileSystemProperties buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      public FileSystemProperties buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        // Wraps a list that the builder created, so the built message's getter cannot be used to
        // modify it. Collections.emptyList() returns EMPTY_LIST, which is already immutable, so
        // the identity check leaves it alone.
        if (result.mountPoints_ != java.util.Collections.EMPTY_LIST) {
          result.mountPoints_ =
            java.util.Collections.unmodifiableList(result.mountPoints_);
        }
        // The handover: the caller gets the object, and this builder keeps no reference to it.
        FileSystemProperties returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof FileSystemProperties) {
          return mergeFrom((FileSystemProperties)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Counts that are present in other overwrite this builder's values. Mount points are
       * appended instead, so merging ["/a"] into ["/b"] gives ["/b", "/a"].
       */
      public Builder mergeFrom(FileSystemProperties other) {
        if (other == FileSystemProperties.getDefaultInstance()) return this;
        if (other.hasBlockSize()) {
          setBlockSize(other.getBlockSize());
        }
        if (other.hasNumBlocks()) {
          setNumBlocks(other.getNumBlocks());
        }
        if (other.hasNumAllocatedBlocks()) {
          setNumAllocatedBlocks(other.getNumAllocatedBlocks());
        }
        if (!other.mountPoints_.isEmpty()) {
          // The current list may still be the shared immutable empty list, so it is replaced with
          // an ArrayList before addAll.
          if (result.mountPoints_.isEmpty()) {
            result.mountPoints_ = new ArrayList<String>();
          }
          result.mountPoints_.addAll(other.mountPoints_);
        }
        // Unknown fields from other are merged in as well, so nothing other carried is dropped.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(
          CodedInputStream input)
          throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              // Any tag not handled below goes to the unknown-field set, including a known field
              // number that arrives with a different wire type, such as field 1 as tag 10.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // Tag 8 is field 1 as a varint (1<<3 | 0). A repeated occurrence simply overwrites the
            // earlier value.
            case 8: {
              setBlockSize(input.readUInt32());
              break;
            }
            // Tag 16 is field 2 as a varint, read into a long.
            case 16: {
              setNumBlocks(input.readUInt64());
              break;
            }
            // Tag 24 is field 3 as a varint, the allocated block count.
            case 24: {
              setNumAllocatedBlocks(input.readUInt64());
              break;
            }
            // Tag 34 is field 4 as a length-delimited value (4<<3 | 2). Each occurrence appends
            // one mount point.
            case 34: {
              addMountPoints(input.readString());
              break;
            }
          }
        }
      }
      
      
      public boolean hasBlockSize() {
        return result.hasBlockSize();
      }
      public int getBlockSize() {
        return result.getBlockSize();
      }
      /**
       * No range check is made: any int, including a negative one, is stored and later written as
       * uint32.
       */
      public Builder setBlockSize(int value) {
        result.hasBlockSize = true;
        result.blockSize_ = value;
        return this;
      }
      /**
       * Clears both the flag and the value, so isInitialized fails again until the block size is
       * set.
       */
      public Builder clearBlockSize() {
        result.hasBlockSize = false;
        result.blockSize_ = 0;
        return this;
      }
      
      public boolean hasNumBlocks() {
        return result.hasNumBlocks();
      }
      public long getNumBlocks() {
        return result.getNumBlocks();
      }
      /**
       * Marks the field present even when the value is 0, so zero still counts for isInitialized.
       */
      public Builder setNumBlocks(long value) {
        result.hasNumBlocks = true;
        result.numBlocks_ = value;
        return this;
      }
      public Builder clearNumBlocks() {
        result.hasNumBlocks = false;
        result.numBlocks_ = 0L;
        return this;
      }
      
      public boolean hasNumAllocatedBlocks() {
        return result.hasNumAllocatedBlocks();
      }
      public long getNumAllocatedBlocks() {
        return result.getNumAllocatedBlocks();
      }
      public Builder setNumAllocatedBlocks(long value) {
        result.hasNumAllocatedBlocks = true;
        result.numAllocatedBlocks_ = value;
        return this;
      }
      public Builder clearNumAllocatedBlocks() {
        result.hasNumAllocatedBlocks = false;
        result.numAllocatedBlocks_ = 0L;
        return this;
      }
      
      /**
       * Returns a read-only view, so callers cannot change the builder's list directly; the view
       * does reflect later adds.
       */
      public List<String> getMountPointsList() {
        return java.util.Collections.unmodifiableList(result.mountPoints_);
      }
      public int getMountPointsCount() {
        return result.getMountPointsCount();
      }
      public String getMountPoints(int index) {
        return result.getMountPoints(index);
      }
      /**
       * Replaces an existing entry only. It never grows the list, so the index must be below the
       * current count.
       */
      public Builder setMountPoints(int index, String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.mountPoints_.set(index, value);
        return this;
      }
      /**
       * Rejects null at once, because writeTo and the size computation would otherwise fail on
       * that entry later.
       */
      public Builder addMountPoints(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Replaces the shared empty list, which cannot be added to, with a new ArrayList before
        // the first add.
        if (result.mountPoints_.isEmpty()) {
          result.mountPoints_ = new ArrayList<String>();
        }
        result.mountPoints_.add(value);
        return this;
      }
      /**
       * Makes sure the list is growable, then has the base-class addAll copy the values into it.
       */
      public Builder addAllMountPoints(
          Iterable<? extends String> values) {
        if (result.mountPoints_.isEmpty()) {
          result.mountPoints_ = new ArrayList<String>();
        }
        super.addAll(values, result.mountPoints_);
        return this;
      }
      /**
       * Goes back to the shared empty list instead of clearing in place; the next add allocates a
       * new ArrayList.
       */
      public Builder clearMountPoints() {
        result.mountPoints_ = java.util.Collections.emptyList();
        return this;
      }
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * One device entry. Type, content id, path, size and content type are required; filesystem and
   * disk details are optional nested messages.
   */
  public static final class DeviceInfo extends
      GeneratedMessage {
    private DeviceInfo() {}
    private static final DeviceInfo defaultInstance = new DeviceInfo();
    public static DeviceInfo getDefaultInstance() {
      return defaultInstance;
    }
    
    public DeviceInfo getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return DeviceProto.internal_static_net_DeviceInfo_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceProto.internal_static_net_DeviceInfo_fieldAccessorTable;
    }
    
    public static final int DEVICE_TYPE_FIELD_NUMBER = 1;
    private boolean hasDeviceType;
    /**
     * The default constant also serves as the unset value. hasDeviceType tells a real
     * DeviceTypeDisk apart from an absent field.
     */
    private DeviceType deviceType_ = DeviceType.DeviceTypeDisk;
    public boolean hasDeviceType() { return hasDeviceType; }
    public DeviceType getDeviceType() { return deviceType_; }
    
    public static final int CONTENT_ID_FIELD_NUMBER = 2;
    private boolean hasContentId;
    /**
     * Empty-string defaults mean the getters never return null; the has-methods report whether the
     * field was actually set.
     */
    private String contentId_ = "";
    public boolean hasContentId() { return hasContentId; }
    public String getContentId() { return contentId_; }
    
    public static final int DEVICE_PATH_FIELD_NUMBER = 3;
    private boolean hasDevicePath;
    private String devicePath_ = "";
    public boolean hasDevicePath() { return hasDevicePath; }
    public String getDevicePath() { return devicePath_; }
    
    public static final int DEVICE_SIZE_FIELD_NUMBER = 4;
    private boolean hasDeviceSize;
    private long deviceSize_ = 0L;
    public boolean hasDeviceSize() { return hasDeviceSize; }
    public long getDeviceSize() { return deviceSize_; }
    
    public static final int CONTENT_TYPE_FIELD_NUMBER = 5;
    private boolean hasContentType;
    /**
     * While unset, getContentType returns ContentUnknown, which is also a value that can really be
     * sent; only hasContentType tells the two apart.
     */
    private ContentType contentType_ = ContentType.ContentUnknown;
    public boolean hasContentType() { return hasContentType; }
    public ContentType getContentType() { return contentType_; }
    
    public static final int FILESYSTEM_FIELD_NUMBER = 6;
    private boolean hasFilesystem;
    /**
     * Points at the shared default instance while unset, so getFilesystem never returns null.
     */
    private FileSystemProperties filesystem_ = FileSystemProperties.getDefaultInstance();
    public boolean hasFilesystem() { return hasFilesystem; }
    public FileSystemProperties getFilesystem() { return filesystem_; }
    
    public static final int DISK_INFO_FIELD_NUMBER = 7;
    private boolean hasDiskInfo;
    private DiskInfo diskInfo_ = DiskInfo.getDefaultInstance();
    public boolean hasDiskInfo() { return hasDiskInfo; }
    public DiskInfo getDiskInfo() { return diskInfo_; }
    
    /**
     * Nested messages are checked only when present. An absent filesystem passes, but a present
     * one that lacks its block size makes the whole entry incomplete.
     */
    public final boolean isInitialized() {
      if (!hasDeviceType) return false;
      if (!hasContentId) return false;
      if (!hasDevicePath) return false;
      if (!hasDeviceSize) return false;
      if (!hasContentType) return false;
      if (hasFilesystem()) {
        if (!getFilesystem().isInitialized()) return false;
      }
      if (hasDiskInfo()) {
        if (!getDiskInfo().isInitialized()) return false;
      }
      return true;
    }
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (hasDeviceType()) {
        // Enums go out as their wire number from getNumber, not as their ordinal.
        output.writeEnum(1, getDeviceType().getNumber());
      }
      if (hasContentId()) {
        output.writeString(2, getContentId());
      }
      if (hasDevicePath()) {
        output.writeString(3, getDevicePath());
      }
      if (hasDeviceSize()) {
        output.writeUInt64(4, getDeviceSize());
      }
      if (hasContentType()) {
        output.writeEnum(5, getContentType().getNumber());
      }
      if (hasFilesystem()) {
        // Nested messages are written with a length prefix taken from their own cached size.
        output.writeMessage(6, getFilesystem());
      }
      if (hasDiskInfo()) {
        output.writeMessage(7, getDiskInfo());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      // For example, a disk entry whose content id is "abc" spends 2 bytes on field 1 (tag plus
      // value 0) and 5 bytes on field 2 (tag, length 3, three characters).
      if (hasDeviceType()) {
        size += CodedOutputStream
          .computeEnumSize(1, getDeviceType().getNumber());
      }
      if (hasContentId()) {
        size += CodedOutputStream
          .computeStringSize(2, getContentId());
      }
      if (hasDevicePath()) {
        size += CodedOutputStream
          .computeStringSize(3, getDevicePath());
      }
      if (hasDeviceSize()) {
        size += CodedOutputStream
          .computeUInt64Size(4, getDeviceSize());
      }
      if (hasContentType()) {
        size += CodedOutputStream
          .computeEnumSize(5, getContentType().getNumber());
      }
      if (hasFilesystem()) {
        // Adds the nested message's size plus its tag and length prefix; the nested message caches
        // its own size too.
        size += CodedOutputStream
          .computeMessageSize(6, getFilesystem());
      }
      if (hasDiskInfo()) {
        size += CodedOutputStream
          .computeMessageSize(7, getDiskInfo());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static DeviceInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Rejects input that lacks any of the five required fields, or whose nested messages are
      // present but incomplete.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DeviceInfo parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DeviceInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DeviceInfo parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DeviceInfo parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DeviceInfo parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DeviceInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static DeviceInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DeviceInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DeviceInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(DeviceInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Builder for one device entry. Scalar setters overwrite, nested setters replace, and the
     * merge methods combine nested messages field by field.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      DeviceInfo result = new DeviceInfo();
      
      protected DeviceInfo internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new DeviceInfo();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return DeviceInfo.getDescriptor();
      }
      
      public DeviceInfo getDefaultInstanceForType() {
        return DeviceInfo.getDefaultInstance();
      }
      
      public DeviceInfo build() {
        // Also checks present nested messages, so an incomplete disk detail blocks building the
        // entry.
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private DeviceInfo buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      public DeviceInfo buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        DeviceInfo returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof DeviceInfo) {
          return mergeFrom((DeviceInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Enums, strings and the size from other overwrite the current values. Nested messages that
       * are present go through mergeFilesystem and mergeDiskInfo, so they combine rather than
       * replace.
       */
      public Builder mergeFrom(DeviceInfo other) {
        if (other == DeviceInfo.getDefaultInstance()) return this;
        if (other.hasDeviceType()) {
          setDeviceType(other.getDeviceType());
        }
        if (other.hasContentId()) {
          setContentId(other.getContentId());
        }
        if (other.hasDevicePath()) {
          setDevicePath(other.getDevicePath());
        }
        if (other.hasDeviceSize()) {
          setDeviceSize(other.getDeviceSize());
        }
        if (other.hasContentType()) {
          setContentType(other.getContentType());
        }
        if (other.hasFilesystem()) {
          mergeFilesystem(other.getFilesystem());
        }
        if (other.hasDiskInfo()) {
          mergeDiskInfo(other.getDiskInfo());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(
          CodedInputStream input)
          throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // Tag 8 is field 1 as a varint. A number that maps to no constant is kept as unknown
            // varint field 1 instead of being set, so hasDeviceType stays as it was.
            case 8: {
              int rawValue = input.readEnum();
              DeviceType value = DeviceType.valueOf(rawValue);
              if (value == null) {
                // Kept so that writeTo sends the raw number again. For example, a value of 5 for
                // field 1 survives a round trip even though no DeviceType constant has that
                // number.
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                setDeviceType(value);
              }
              break;
            }
            // Tags 18 and 26 are fields 2 and 3 as length-delimited strings.
            case 18: {
              setContentId(input.readString());
              break;
            }
            case 26: {
              setDevicePath(input.readString());
              break;
            }
            // Tag 32 is field 4 as a varint, read as an unsigned 64-bit value into a long.
            case 32: {
              setDeviceSize(input.readUInt64());
              break;
            }
            // Tag 40 is field 5. An unrecognized number is handled as for the device type but
            // recorded under field 5; if no valid content type came earlier, the field stays unset
            // and buildParsed fails.
            case 40: {
              int rawValue = input.readEnum();
              ContentType value = ContentType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(5, rawValue);
              } else {
                setContentType(value);
              }
              break;
            }
            // Tag 50 is field 6, length-delimited. A second occurrence is merged onto the first,
            // following the wire rule that repeated occurrences of a singular message field
            // combine.
            case 50: {
              FileSystemProperties.Builder subBuilder = FileSystemProperties.newBuilder();
              if (hasFilesystem()) {
                subBuilder.mergeFrom(getFilesystem());
              }
              input.readMessage(subBuilder, extensionRegistry);
              // buildPartial skips the required-field check here; buildParsed later checks the
              // whole tree at once through isInitialized.
              setFilesystem(subBuilder.buildPartial());
              break;
            }
            // Tag 58 is field 7, merged across occurrences the same way as the filesystem.
            case 58: {
              DiskInfo.Builder subBuilder = DiskInfo.newBuilder();
              if (hasDiskInfo()) {
                subBuilder.mergeFrom(getDiskInfo());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setDiskInfo(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      
      public boolean hasDeviceType() {
        return result.hasDeviceType();
      }
      public DeviceType getDeviceType() {
        return result.getDeviceType();
      }
      /**
       * Rejects null because writeTo and getSerializedSize call getNumber on the stored value.
       */
      public Builder setDeviceType(DeviceType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasDeviceType = true;
        result.deviceType_ = value;
        return this;
      }
      public Builder clearDeviceType() {
        result.hasDeviceType = false;
        result.deviceType_ = DeviceType.DeviceTypeDisk;
        return this;
      }
      
      public boolean hasContentId() {
        return result.hasContentId();
      }
      public String getContentId() {
        return result.getContentId();
      }
      /**
       * Accepts any non-null string, including an empty one; an empty string still counts as
       * present for isInitialized.
       */
      public Builder setContentId(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasContentId = true;
        result.contentId_ = value;
        return this;
      }
      public Builder clearContentId() {
        result.hasContentId = false;
        result.contentId_ = "";
        return this;
      }
      
      public boolean hasDevicePath() {
        return result.hasDevicePath();
      }
      public String getDevicePath() {
        return result.getDevicePath();
      }
      public Builder setDevicePath(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasDevicePath = true;
        result.devicePath_ = value;
        return this;
      }
      public Builder clearDevicePath() {
        result.hasDevicePath = false;
        result.devicePath_ = "";
        return this;
      }
      
      public boolean hasDeviceSize() {
        return result.hasDeviceSize();
      }
      public long getDeviceSize() {
        return result.getDeviceSize();
      }
      /**
       * Stored as a signed long and written as uint64 with no range check.
       */
      public Builder setDeviceSize(long value) {
        result.hasDeviceSize = true;
        result.deviceSize_ = value;
        return this;
      }
      public Builder clearDeviceSize() {
        result.hasDeviceSize = false;
        result.deviceSize_ = 0L;
        return this;
      }
      
      public boolean hasContentType() {
        return result.hasContentType();
      }
      public ContentType getContentType() {
        return result.getContentType();
      }
      /**
       * Setting ContentUnknown explicitly marks the field present, which differs from leaving it
       * unset.
       */
      public Builder setContentType(ContentType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasContentType = true;
        result.contentType_ = value;
        return this;
      }
      public Builder clearContentType() {
        result.hasContentType = false;
        result.contentType_ = ContentType.ContentUnknown;
        return this;
      }
      
      public boolean hasFilesystem() {
        return result.hasFilesystem();
      }
      public FileSystemProperties getFilesystem() {
        return result.getFilesystem();
      }
      public Builder setFilesystem(FileSystemProperties value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasFilesystem = true;
        result.filesystem_ = value;
        return this;
      }
      /**
       * Finishes the nested builder with build(), so an incomplete FileSystemProperties throws
       * UninitializedMessageException here rather than at the outer build.
       */
      public Builder setFilesystem(FileSystemProperties.Builder builderForValue) {
        result.hasFilesystem = true;
        result.filesystem_ = builderForValue.build();
        return this;
      }
      /**
       * If a non-default filesystem is already present, the fields of value are laid over it
       * through a temporary builder; otherwise value is stored as given. For example, an existing
       * block size of 4096 merged with a value carrying only a block count of 10 keeps 4096 and
       * takes 10.
       */
      public Builder mergeFilesystem(FileSystemProperties value) {
        if (result.hasFilesystem() &&
            result.filesystem_ !=
              FileSystemProperties.getDefaultInstance()) {
          result.filesystem_ =
            FileSystemProperties.newBuilder(result.filesystem_).mergeFrom(value).buildPartial();
        } else {
          // Stores the caller's instance directly, without copying it.
          result.filesystem_ = value;
        }
        result.hasFilesystem = true;
        return this;
      }
      /**
       * Resets to the shared default, so the getter keeps returning a non-null instance.
       */
      public Builder clearFilesystem() {
        result.hasFilesystem = false;
        result.filesystem_ = FileSystemProperties.getDefaultInstance();
        return this;
      }
      
      public boolean hasDiskInfo() {
        return result.hasDiskInfo();
      }
      public DiskInfo getDiskInfo() {
        return result.getDiskInfo();
      }
      public Builder setDiskInfo(DiskInfo value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasDiskInfo = true;
        result.diskInfo_ = value;
        return this;
      }
      /**
       * Like the filesystem variant, this calls build() on the nested builder, so missing disk
       * fields throw at this call.
       */
      public Builder setDiskInfo(DiskInfo.Builder builderForValue) {
        result.hasDiskInfo = true;
        result.diskInfo_ = builderForValue.build();
        return this;
      }
      /**
       * Uses the same merge-or-replace rule as mergeFilesystem, applied to the disk details.
       */
      public Builder mergeDiskInfo(DiskInfo value) {
        if (result.hasDiskInfo() &&
            result.diskInfo_ !=
              DiskInfo.getDefaultInstance()) {
          result.diskInfo_ =
            DiskInfo.newBuilder(result.diskInfo_).mergeFrom(value).buildPartial();
        } else {
          result.diskInfo_ = value;
        }
        result.hasDiskInfo = true;
        return this;
      }
      public Builder clearDiskInfo() {
        result.hasDiskInfo = false;
        result.diskInfo_ = DiskInfo.getDefaultInstance();
        return this;
      }
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Physical disk details: serial number, sector size and sector count, all required.
   */
  public static final class DiskInfo extends
      GeneratedMessage {
    private DiskInfo() {}
    private static final DiskInfo defaultInstance = new DiskInfo();
    public static DiskInfo getDefaultInstance() {
      return defaultInstance;
    }
    
    public DiskInfo getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return DeviceProto.internal_static_net_DiskInfo_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceProto.internal_static_net_DiskInfo_fieldAccessorTable;
    }
    
    public static final int SERIAL_NUMBER_FIELD_NUMBER = 1;
    private boolean hasSerialNumber;
    private String serialNumber_ = "";
    public boolean hasSerialNumber() { return hasSerialNumber; }
    public String getSerialNumber() { return serialNumber_; }
    
    public static final int SECTOR_SIZE_FIELD_NUMBER = 2;
    private boolean hasSectorSize;
    private int sectorSize_ = 0;
    public boolean hasSectorSize() { return hasSectorSize; }
    /**
     * Travels as uint32 on the wire but is held in a signed int.
     */
    public int getSectorSize() { return sectorSize_; }
    
    public static final int NUM_SECTORS_FIELD_NUMBER = 3;
    private boolean hasNumSectors;
    private long numSectors_ = 0L;
    public boolean hasNumSectors() { return hasNumSectors; }
    public long getNumSectors() { return numSectors_; }
    
    /**
     * All three fields are required, so a disk entry with only a serial number is incomplete.
     */
    public final boolean isInitialized() {
      if (!hasSerialNumber) return false;
      if (!hasSectorSize) return false;
      if (!hasNumSectors) return false;
      return true;
    }
    /**
     * Fields go out in number order: the serial string at tag 10, then varints at tags 16 and 24.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (hasSerialNumber()) {
        output.writeString(1, getSerialNumber());
      }
      if (hasSectorSize()) {
        output.writeUInt32(2, getSectorSize());
      }
      if (hasNumSectors()) {
        output.writeUInt64(3, getNumSectors());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasSerialNumber()) {
        size += CodedOutputStream
          .computeStringSize(1, getSerialNumber());
      }
      if (hasSectorSize()) {
        size += CodedOutputStream
          .computeUInt32Size(2, getSectorSize());
      }
      // For example, a sector count of 300 takes 1 tag byte plus 2 varint bytes, because 300 needs
      // 9 bits and each varint byte carries 7.
      if (hasNumSectors()) {
        size += CodedOutputStream
          .computeUInt64Size(3, getNumSectors());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Fails when the serial number, sector size or sector count is missing.
     */
    public static DiskInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DiskInfo parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DiskInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DiskInfo parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DiskInfo parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DiskInfo parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DiskInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static DiskInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DiskInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DiskInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(DiskInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Builder for disk details. It has only scalar fields, so it needs no list handling.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      DiskInfo result = new DiskInfo();
      
      protected DiskInfo internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new DiskInfo();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return DiskInfo.getDescriptor();
      }
      
      public DiskInfo getDefaultInstanceForType() {
        return DiskInfo.getDefaultInstance();
      }
      
      public DiskInfo build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private DiskInfo buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * There are no list fields, so nothing needs wrapping before the result is handed out.
       */
      public DiskInfo buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        DiskInfo returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof DiskInfo) {
          return mergeFrom((DiskInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Each field present in other overwrites the current one; fields absent from other leave the
       * current values alone.
       */
      public Builder mergeFrom(DiskInfo other) {
        if (other == DiskInfo.getDefaultInstance()) return this;
        if (other.hasSerialNumber()) {
          setSerialNumber(other.getSerialNumber());
        }
        if (other.hasSectorSize()) {
          setSectorSize(other.getSectorSize());
        }
        if (other.hasNumSectors()) {
          setNumSectors(other.getNumSectors());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(
          CodedInputStream input)
          throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // Tag 10 is field 1 as a length-delimited string.
            case 10: {
              setSerialNumber(input.readString());
              break;
            }
            // Tag 16 is field 2 as a varint, read as unsigned 32-bit into an int.
            case 16: {
              setSectorSize(input.readUInt32());
              break;
            }
            // Tag 24 is field 3 as a varint, read into a long.
            case 24: {
              setNumSectors(input.readUInt64());
              break;
            }
          }
        }
      }
      
      
      public boolean hasSerialNumber() {
        return result.hasSerialNumber();
      }
      public String getSerialNumber() {
        return result.getSerialNumber();
      }
      /**
       * Rejects null because the serial number is later written with writeString.
       */
      public Builder setSerialNumber(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.hasSerialNumber = true;
        result.serialNumber_ = value;
        return this;
      }
      public Builder clearSerialNumber() {
        result.hasSerialNumber = false;
        result.serialNumber_ = "";
        return this;
      }
      
      public boolean hasSectorSize() {
        return result.hasSectorSize();
      }
      public int getSectorSize() {
        return result.getSectorSize();
      }
      /**
       * No range check is made: zero and negative sizes are stored as given.
       */
      public Builder setSectorSize(int value) {
        result.hasSectorSize = true;
        result.sectorSize_ = value;
        return this;
      }
      public Builder clearSectorSize() {
        result.hasSectorSize = false;
        result.sectorSize_ = 0;
        return this;
      }
      
      public boolean hasNumSectors() {
        return result.hasNumSectors();
      }
      public long getNumSectors() {
        return result.getNumSectors();
      }
      public Builder setNumSectors(long value) {
        result.hasNumSectors = true;
        result.numSectors_ = value;
        return this;
      }
      public Builder clearNumSectors() {
        result.hasNumSectors = false;
        result.numSectors_ = 0L;
        return this;
      }
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Top-level reply carrying any number of device entries in field 1. A list with no entries is
   * still a complete, valid message.
   */
  public static final class DeviceList extends
      GeneratedMessage {
    private DeviceList() {}
    private static final DeviceList defaultInstance = new DeviceList();
    public static DeviceList getDefaultInstance() {
      return defaultInstance;
    }
    
    public DeviceList getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return DeviceProto.internal_static_net_DeviceList_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DeviceProto.internal_static_net_DeviceList_fieldAccessorTable;
    }
    
    public static final int DEVICES_FIELD_NUMBER = 1;
    /**
     * Shared immutable empty list until the first add replaces it with an ArrayList.
     */
    private List<DeviceInfo> devices_ =
      Collections.emptyList();
    public List<DeviceInfo> getDevicesList() {
      return devices_;
    }
    public int getDevicesCount() { return devices_.size(); }
    public DeviceInfo getDevices(int index) {
      return devices_.get(index);
    }
    
    /**
     * Valid only when every entry is valid, so one incomplete device rejects the whole list at
     * build or parse time.
     */
    public final boolean isInitialized() {
      for (DeviceInfo element : getDevicesList()) {
        if (!element.isInitialized()) return false;
      }
      return true;
    }
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Each entry is written as its own field 1 record with a length prefix.
      for (DeviceInfo element : getDevicesList()) {
        output.writeMessage(1, element);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      // Adds up each entry's size, including its tag and length prefix; the nested sizes come from
      // each entry's own cache.
      for (DeviceInfo element : getDevicesList()) {
        size += CodedOutputStream
          .computeMessageSize(1, element);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static DeviceList parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Empty input parses successfully and yields a list with no devices.
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DeviceList parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DeviceList parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static DeviceList parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static DeviceList parseFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DeviceList parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DeviceList parseDelimitedFrom(InputStream input)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static DeviceList parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static DeviceList parseFrom(
        CodedInputStream input)
        throws IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static DeviceList parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(DeviceList prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Builder for the device list. Entries are appended in call order and frozen into an
     * unmodifiable list on build.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      DeviceList result = new DeviceList();
      
      protected DeviceList internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new DeviceList();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return DeviceList.getDescriptor();
      }
      
      public DeviceList getDefaultInstanceForType() {
        return DeviceList.getDefaultInstance();
      }
      
      public DeviceList build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private DeviceList buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      public DeviceList buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        // Freezes a list that the builder allocated. The shared empty list is skipped by identity,
        // since it is already immutable.
        if (result.devices_ != java.util.Collections.EMPTY_LIST) {
          result.devices_ =
            java.util.Collections.unmodifiableList(result.devices_);
        }
        DeviceList returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof DeviceList) {
          return mergeFrom((DeviceList)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Appends other's entries after the current ones, keeping their order; the entry objects
       * themselves are shared, not copied.
       */
      public Builder mergeFrom(DeviceList other) {
        if (other == DeviceList.getDefaultInstance()) return this;
        if (!other.devices_.isEmpty()) {
          if (result.devices_.isEmpty()) {
            result.devices_ = new ArrayList<DeviceInfo>();
          }
          result.devices_.addAll(other.devices_);
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(
          CodedInputStream input)
          throws IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws IOException {
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // Tag 10 is field 1, length-delimited. Unlike the singular nested fields in
            // DeviceInfo, each occurrence becomes a new entry instead of merging into an earlier
            // one.
            case 10: {
              DeviceInfo.Builder subBuilder = DeviceInfo.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              // The entry is built unchecked here; DeviceList.isInitialized checks every entry
              // later, during buildParsed.
              addDevices(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      
      /**
       * Read-only view over the builder's list, so entries can only change through the builder's
       * methods.
       */
      public List<DeviceInfo> getDevicesList() {
        return java.util.Collections.unmodifiableList(result.devices_);
      }
      public int getDevicesCount() {
        return result.getDevicesCount();
      }
      public DeviceInfo getDevices(int index) {
        return result.getDevices(index);
      }
      /**
       * Replaces an existing entry; it cannot grow the list, so the index must be below the
       * current count.
       */
      public Builder setDevices(int index, DeviceInfo value) {
        if (value == null) {
          throw new NullPointerException();
        }
        result.devices_.set(index, value);
        return this;
      }
      /**
       * Calls build() on the entry builder, so an incomplete entry throws
       * UninitializedMessageException here.
       */
      public Builder setDevices(int index, DeviceInfo.Builder builderForValue) {
        result.devices_.set(index, builderForValue.build());
        return this;
      }
      public Builder addDevices(DeviceInfo value) {
        if (value == null) {
          throw new NullPointerException();
        }
        if (result.devices_.isEmpty()) {
          result.devices_ = new ArrayList<DeviceInfo>();
        }
        result.devices_.add(value);
        return this;
      }
      /**
       * Calls build() on the entry builder, so missing required fields throw at the moment of the
       * add.
       */
      public Builder addDevices(DeviceInfo.Builder builderForValue) {
        if (result.devices_.isEmpty()) {
          result.devices_ = new ArrayList<DeviceInfo>();
        }
        result.devices_.add(builderForValue.build());
        return this;
      }
      /**
       * Makes sure the list is growable, then appends the values in their iteration order through
       * the base-class addAll.
       */
      public Builder addAllDevices(
          Iterable<? extends DeviceInfo> values) {
        if (result.devices_.isEmpty()) {
          result.devices_ = new ArrayList<DeviceInfo>();
        }
        super.addAll(values, result.devices_);
        return this;
      }
      /**
       * Goes back to the shared empty list; the next add allocates a new one.
       */
      public Builder clearDevices() {
        result.devices_ = java.util.Collections.emptyList();
        return this;
      }
    }
    
    static {
      DeviceProto.getDescriptor();
    }
  }
  
  /**
   * Descriptor and reflection table for each message. They start as null and are filled only by
   * the assigner in the static block below.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_net_RequestDevices_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_net_RequestDevices_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_net_FileSystemProperties_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_net_FileSystemProperties_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_net_DeviceInfo_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_net_DeviceInfo_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_net_DiskInfo_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_net_DiskInfo_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_net_DeviceList_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_net_DeviceList_fieldAccessorTable;
  
  /**
   * Calling this from a nested class triggers this class's static initializer, which is how the
   * nested classes make sure setup has finished.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema for the whole file, which the library turns into a FileDescriptor.
    java.lang.String descriptorData =
      "\n\014device.proto\022\003net\"\020\n\016RequestDevices\"r\n\024" +
      "FileSystemProperties\022\022\n\nblock_size\030\001 \002(\r" +
      "\022\022\n\nnum_blocks\030\002 \002(\004\022\034\n\024num_allocated_blo" +
      "cks\030\003 \002(\004\022\024\n\014mount_points\030\004 \003(\t\"\351\001\n\nDevic" +
      "eInfo\022$\n\013device_type\030\001 \002(\0162\017.net.DeviceT" +
      "ype\022\022\n\ncontent_id\030\002 \002(\t\022\023\n\013device_path\030\003" +
      " \002(\t\022\023\n\013device_size\030\004 \002(\004\022&\n\014content_typ" +
      "e\030\005 \002(\0162\020.net.ContentType\022-\n\nfilesystem\030" +
      "\006 \001(\0132\031.net.FileSystemProperties\022 \n\tdisk" +
      "_info\030\007 \001(\0132\r.net.DiskInfo\"K\n\010DiskInfo\022\025" +
      "\n\rserial_number\030\001 \002(\t\022\023\n\013sector_size\030\002 \002" +
      "(\r\022\023\n\013num_sectors\030\003 \002(\004\".\n\nDeviceList\022 \n\007" +
      "devices\030\001 \003(\0132\017.net.DeviceInfo*6\n\nDeviceT" +
      "ype\022\022\n\016DeviceTypeDisk\020\000\022\024\n\020DeviceTypeVol" +
      "ume\020\001*\207\001\n\013ContentType\022\022\n\016ContentUnknown\020" +
      "\000\022\016\n\nContentMbr\020\001\022\016\n\nContentGpt\020\002\022\017\n\013Con" +
      "tentExt3\020\003\022\017\n\013ContentExt4\020\004\022\017\n\013ContentNt" +
      "fs\020\005\022\021\n\rContentReiser\020\006B/\n\036com.dalralin.b" +
      "ackup.server.netB\013DeviceProtoH\001";
    // Callback run once the descriptor is built. It stores the root and derives each message's
    // descriptor and accessor table from it.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          // Must be stored before the getDescriptor() calls below, because they read this field.
          descriptor = root;
          // Message types are taken by position, so indexes 0 to 4 must follow the order in which
          // the messages appear in the serialized schema.
          internal_static_net_RequestDevices_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // An empty name array, because RequestDevices has no fields to reach by reflection.
          internal_static_net_RequestDevices_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_net_RequestDevices_descriptor,
              new java.lang.String[] { },
              RequestDevices.class,
              RequestDevices.Builder.class);
          internal_static_net_FileSystemProperties_descriptor =
            getDescriptor().getMessageTypes().get(1);
          // Camel-case field names. The table finds the matching has, get and set methods by these
          // names through reflection, so they must match the methods above and follow the
          // descriptor's field order.
          internal_static_net_FileSystemProperties_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_net_FileSystemProperties_descriptor,
              new java.lang.String[] { "BlockSize", "NumBlocks", "NumAllocatedBlocks", "MountPoints", },
              FileSystemProperties.class,
              FileSystemProperties.Builder.class);
          internal_static_net_DeviceInfo_descriptor =
            getDescriptor().getMessageTypes().get(2);
          // Seven names in field-number order, matching the seven fields declared on DeviceInfo.
          internal_static_net_DeviceInfo_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_net_DeviceInfo_descriptor,
              new java.lang.String[] { "DeviceType", "ContentId", "DevicePath", "DeviceSize", "ContentType", "Filesystem", "DiskInfo", },
              DeviceInfo.class,
              DeviceInfo.Builder.class);
          internal_static_net_DiskInfo_descriptor =
            getDescriptor().getMessageTypes().get(3);
          internal_static_net_DiskInfo_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_net_DiskInfo_descriptor,
              new java.lang.String[] { "SerialNumber", "SectorSize", "NumSectors", },
              DiskInfo.class,
              DiskInfo.Builder.class);
          internal_static_net_DeviceList_descriptor =
            getDescriptor().getMessageTypes().get(4);
          internal_static_net_DeviceList_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_net_DeviceList_descriptor,
              new java.lang.String[] { "Devices", },
              DeviceList.class,
              DeviceList.Builder.class);
          // Returning null means this file needs no extension registry.
          return null;
        }
      };
    // Builds the descriptor with no dependency files and then runs the assigner. This must finish
    // before any message's getDescriptor or reflection-based access is used.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        }, assigner);
  }
}
