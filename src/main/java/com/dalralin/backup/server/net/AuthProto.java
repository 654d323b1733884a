/*
 * Defines three message types for the server's network protocol: AuthResponse, with a required
 * status enum and two optional byte strings, and HostStatusInfo and AgentStatusInfo, each holding
 * a nested version message from CommonProto, a boolean and a string. Callers treat messages as
 * read-only and assemble them through a nested Builder, which writes into one result object until
 * buildPartial hands it over. Every parseFrom path runs newBuilder, then a tag-driven mergeFrom
 * loop, then buildParsed, which enforces required fields. The outer static initializer builds the
 * file descriptor and fills the descriptor and accessor-table fields that all three classes read.
 */
package com.dalralin.backup.server.net;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the three message classes and the descriptor state they share. It is never instantiated,
 * and its static initializer must run before any descriptor or reflective accessor is used.
 */
public final class AuthProto {
  private AuthProto() {}
  /**
   * Adds nothing to the registry, because no extensions are declared for these messages.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Message with a required status and two optional byte-string fields. Instances come only from
   * its Builder or from the shared default instance.
   */
  public static final class AuthResponse extends
      GeneratedMessage {
    // Use AuthResponse.newBuilder() to construct.
    private AuthResponse() {}
    
    /**
     * Shared empty instance with no field set. It is not initialized because status is absent, and
     * mergeFrom skips it by identity because there is nothing to copy.
     */
    private static final AuthResponse defaultInstance = new AuthResponse();
    public static AuthResponse getDefaultInstance() {
      return defaultInstance;
    }
    
    public AuthResponse getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Returns the descriptor assigned in AuthProto's static initializer. The static block at the
     * end of this class makes sure that initializer has run first.
     */
    public static final Descriptor
        getDescriptor() {
      return AuthProto.internal_static_net_AuthResponse_descriptor;
    }
    
    /**
     * GeneratedMessage's reflection support uses this table to map descriptor fields onto the has,
     * get and set methods below.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AuthProto.internal_static_net_AuthResponse_fieldAccessorTable;
    }
    
    /**
     * Each constant carries its position in the enum descriptor (index) and its wire number
     * (value). The two happen to coincide here, but getValueDescriptor relies on index while
     * serialization and valueOf(int) rely on value.
     */
    public enum AuthStatus
        implements ProtocolMessageEnum {
      Success(0, 0),
      RejectedKey(1, 1),
      Rejected(2, 2),
      ;
      
      
      public final int getNumber() { return value; }
      
      /**
       * Maps a wire number back to a constant and returns null for any number it does not know,
       * such as 7. The parser then keeps that number as an unknown varint instead of failing.
       */
      public static AuthStatus valueOf(int value) {
        switch (value) {
          case 0: return Success;
          case 1: return RejectedKey;
          case 2: return Rejected;
          default: return null;
        }
      }
      
      /**
       * Looks up this constant's descriptor by index, so the constant order must match the order
       * of values in the enum descriptor.
       */
      public final EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * This enum is the first enum type nested in AuthResponse's descriptor. get(0) ties the
       * class to that position.
       */
      public static final EnumDescriptor
          getDescriptor() {
        return AuthResponse.getDescriptor().getEnumTypes().get(0);
      }
      
      /**
       * Indexed by descriptor position for valueOf(EnumValueDescriptor), so it must list constants
       * in the same order as the descriptor.
       */
      private static final AuthStatus[] VALUES = {
        Success, RejectedKey, Rejected, 
      };
      /**
       * Rejects a descriptor that belongs to another enum, then indexes VALUES by the descriptor's
       * position. For example, the descriptor for Rejected has index 2 and returns VALUES[2].
       */
      public static AuthStatus valueOf(
          EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }
      private final int index;
      private final int value;
      private AuthStatus(int index, int value) {
        this.index = index;
        this.value = value;
      }
      
      static {
        // Touching the outer class runs its static initializer, so the file descriptor exists
        // before any enum descriptor lookup.
        AuthProto.getDescriptor();
      }
    }
    
    public static final int STATUS_FIELD_NUMBER = 1;
    /**
     * Presence is tracked by a separate flag. A status set explicitly to the default Success
     * therefore still counts as present and is serialized.
     */
    private boolean hasStatus;
    private AuthStatus status_ = AuthStatus.Success;
    public boolean hasStatus() { return hasStatus; }
    public AuthStatus getStatus() { return status_; }
    
    public static final int CHALLENGE_REQUEST_FIELD_NUMBER = 2;
    private boolean hasChallengeRequest;
    private ByteString challengeRequest_ = ByteString.EMPTY;
    public boolean hasChallengeRequest() { return hasChallengeRequest; }
    public ByteString getChallengeRequest() { return challengeRequest_; }
    
    public static final int CHALLENGE_RESPONSE_FIELD_NUMBER = 3;
    private boolean hasChallengeResponse;
    private ByteString challengeResponse_ = ByteString.EMPTY;
    public boolean hasChallengeResponse() { return hasChallengeResponse; }
    public ByteString getChallengeResponse() { return challengeResponse_; }
    
    /**
     * Only status is required; both challenge fields may be absent. build and all parse methods
     * throw when this returns false.
     */
    public final boolean isInitialized() {
      if (!hasStatus) return false;
      return true;
    }
    
    /**
     * Writes present fields in ascending field-number order, then writes back any unknown fields
     * kept from parsing, so unrecognised data survives a round trip.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      if (hasStatus()) {
        // Status goes out as a varint of its wire number. RejectedKey, for example, becomes tag
        // byte 8 followed by value 1.
        output.writeEnum(1, getStatus().getNumber());
      }
      if (hasChallengeRequest()) {
        output.writeBytes(2, getChallengeRequest());
      }
      if (hasChallengeResponse()) {
        output.writeBytes(3, getChallengeResponse());
      }
      getUnknownFields().writeTo(output);
    }
    
    /**
     * A value of -1 means the size has not been computed yet. The first getSerializedSize call
     * stores the total, and later calls return it directly.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Sums the tag and payload sizes of each present field plus the unknown fields. For example,
     * status Rejected alone costs 1 tag byte and 1 value byte, giving 2.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasStatus()) {
        size += CodedOutputStream
          .computeEnumSize(1, getStatus().getNumber());
      }
      if (hasChallengeRequest()) {
        size += CodedOutputStream
          .computeBytesSize(2, getChallengeRequest());
      }
      if (hasChallengeResponse()) {
        size += CodedOutputStream
          .computeBytesSize(3, getChallengeResponse());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Each parse variant follows the same path. A fresh Builder merges the input, then buildParsed
     * turns a missing required field into InvalidProtocolBufferException.
     */
    public static AuthResponse parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static AuthResponse parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static AuthResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static AuthResponse parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static AuthResponse parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static AuthResponse parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix and consumes only that many bytes, so several messages can be
     * read back to back from one stream.
     */
    public static AuthResponse parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static AuthResponse parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static AuthResponse parseFrom(CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static AuthResponse parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return new Builder(); }
    /**
     * Starts a builder whose result has the prototype's present fields and unknown fields merged
     * in. The prototype itself is only read.
     */
    public static Builder newBuilder(AuthResponse prototype) {
      return new Builder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Mutable builder that writes straight into one result object. buildPartial hands that object
     * out and nulls the reference, so each builder yields at most one message unless clear is
     * called.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      /**
       * The message under construction. It becomes null once buildPartial has run, and accessors
       * that go through it then fail.
       */
      AuthResponse result = new AuthResponse();
      
      protected AuthResponse internalGetResult() {
        return result;
      }
      
      /**
       * Swaps in a fresh empty message, which discards all set fields and also makes the builder
       * usable again after a build.
       */
      public Builder clear() {
        result = new AuthResponse();
        return this;
      }
      
      /**
       * Produces a separate builder by merging the current result into a new one, so later setter
       * calls on either builder do not affect the other.
       */
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public Descriptor
          getDescriptorForType() {
        return AuthResponse.getDescriptor();
      }
      
      public AuthResponse getDefaultInstanceForType() {
        return AuthResponse.getDefaultInstance();
      }
      
      /**
       * When result is null the required-field check is skipped, and buildPartial reports the
       * builder as already used. Otherwise a missing status raises UninitializedMessageException.
       */
      public AuthResponse build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Called only by the parse methods. It reports a missing required field as
       * InvalidProtocolBufferException, so bad input surfaces as a single checked exception type.
       */
      private AuthResponse buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Returns the result without checking required fields, then drops the builder's reference so
       * no later setter can change the returned message.
       */
      public AuthResponse buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        AuthResponse returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * AuthResponse takes the typed path. Any other message goes to the superclass's reflective
       * merge, which matches fields by descriptor.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof AuthResponse) {
          return mergeFrom((AuthResponse)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Copies only fields present in other, so an absent field never overwrites a value already
       * set here. Unknown fields from other are merged as well.
       */
      public Builder mergeFrom(AuthResponse other) {
        if (other == AuthResponse.getDefaultInstance()) return this;
        if (other.hasStatus()) {
          setStatus(other.getStatus());
        }
        if (other.hasChallengeRequest()) {
          setChallengeRequest(other.getChallengeRequest());
        }
        if (other.hasChallengeResponse()) {
          setChallengeResponse(other.getChallengeResponse());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(CodedInputStream input)
          throws java.io.IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      /**
       * Reads tags until the input ends or an end-group tag appears. Each tag packs field number
       * and wire type as (number << 3) | type, and the case labels below match those packed
       * values.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
        // Starts from the unknown fields already held, so repeated merges add to them rather than
        // replace them.
        UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // A tag of 0 means the input is exhausted. The collected unknown fields are stored
            // before returning.
            case 0:
              this.setUnknownFields(unknownFields.build());
              return this;
            // Field numbers not handled here are kept in unknownFields. parseUnknownField returns
            // false on an end-group tag, which ends this message when it is read as a group.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                return this;
              }
              break;
            }
            // Tag 8 is field 1 with varint wire type (1 << 3 | 0). An unrecognised status number
            // is stored as an unknown varint on field 1 and hasStatus is left unchanged. On a
            // fresh builder, buildParsed then rejects the message.
            case 8: {
              int rawValue = input.readEnum();
              AuthStatus value = AuthStatus.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                setStatus(value);
              }
              break;
            }
            // Tag 18 is field 2, length-delimited (2 << 3 | 2). A second occurrence replaces the
            // earlier bytes.
            case 18: {
              setChallengeRequest(input.readBytes());
              break;
            }
            // Tag 26 is field 3, length-delimited (3 << 3 | 2). As with field 2, the last
            // occurrence wins.
            case 26: {
              setChallengeResponse(input.readBytes());
              break;
            }
          }
        }
      }
      
      
      public boolean hasStatus() {
        return result.hasStatus();
      }
      public AuthStatus getStatus() {
        return result.getStatus();
      }
      /**
       * Null is refused, so the message never holds a null status. Any accepted value, including
       * Success, marks the field present.
       */
      public Builder setStatus(AuthStatus value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasStatus = true;
        result.status_ = value;
        return this;
      }
      /**
       * Resets both the flag and the value, so getStatus returns Success again and writeTo omits
       * the field.
       */
      public Builder clearStatus() {
        result.hasStatus = false;
        result.status_ = AuthStatus.Success;
        return this;
      }
      
      public boolean hasChallengeRequest() {
        return result.hasChallengeRequest();
      }
      public ByteString getChallengeRequest() {
        return result.getChallengeRequest();
      }
      /**
       * ByteString.EMPTY is accepted and marks the field present; it is then written as a
       * zero-length field.
       */
      public Builder setChallengeRequest(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasChallengeRequest = true;
        result.challengeRequest_ = value;
        return this;
      }
      public Builder clearChallengeRequest() {
        result.hasChallengeRequest = false;
        result.challengeRequest_ = ByteString.EMPTY;
        return this;
      }
      
      public boolean hasChallengeResponse() {
        return result.hasChallengeResponse();
      }
      public ByteString getChallengeResponse() {
        return result.getChallengeResponse();
      }
      public Builder setChallengeResponse(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasChallengeResponse = true;
        result.challengeResponse_ = value;
        return this;
      }
      public Builder clearChallengeResponse() {
        result.hasChallengeResponse = false;
        result.challengeResponse_ = ByteString.EMPTY;
        return this;
      }
    }
    
    static {
      // Forces AuthProto's static initializer, so the descriptor fields read by getDescriptor and
      // internalGetFieldAccessorTable are assigned before first use.
      AuthProto.getDescriptor();
    }
  }
  
  /**
   * Message with a required nested version, a required boolean and an optional string, parsed and
   * built the same way as AuthResponse.
   */
  public static final class HostStatusInfo extends
      GeneratedMessage {
    // Use HostStatusInfo.newBuilder() to construct.
    private HostStatusInfo() {}
    
    private static final HostStatusInfo defaultInstance = new HostStatusInfo();
    public static HostStatusInfo getDefaultInstance() {
      return defaultInstance;
    }
    
    public HostStatusInfo getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptor
        getDescriptor() {
      return AuthProto.internal_static_net_HostStatusInfo_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AuthProto.internal_static_net_HostStatusInfo_fieldAccessorTable;
    }
    
    public static final int VERSION_FIELD_NUMBER = 1;
    private boolean hasVersion;
    /**
     * Default sub-message held while version is absent. mergeVersion compares against it by
     * identity to decide between merging and replacing.
     */
    private CommonProto.SystemVersionInfo version_ = CommonProto.SystemVersionInfo.getDefaultInstance();
    public boolean hasVersion() { return hasVersion; }
    public CommonProto.SystemVersionInfo getVersion() { return version_; }
    
    public static final int HOST_INIT_FIELD_NUMBER = 2;
    private boolean hasHostInit;
    private boolean hostInit_ = false;
    public boolean hasHostInit() { return hasHostInit; }
    public boolean getHostInit() { return hostInit_; }
    
    public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
    private boolean hasPublicKey;
    private String publicKey_ = "";
    public boolean hasPublicKey() { return hasPublicKey; }
    public String getPublicKey() { return publicKey_; }
    
    /**
     * Version and host init must be present, and the nested version must itself be initialized.
     * The public key may be absent here, unlike in AgentStatusInfo.
     */
    public final boolean isInitialized() {
      if (!hasVersion) return false;
      if (!hasHostInit) return false;
      if (!getVersion().isInitialized()) return false;
      return true;
    }
    
    /**
     * Version is written length-prefixed as a nested message, the flag as a varint, and the key as
     * UTF-8 bytes with a length prefix.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      if (hasVersion()) {
        output.writeMessage(1, getVersion());
      }
      if (hasHostInit()) {
        output.writeBool(2, getHostInit());
      }
      if (hasPublicKey()) {
        output.writeString(3, getPublicKey());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: host init alone costs 1 tag byte plus 1 value byte, giving 2. A nested version adds
     * 1 tag byte, a varint length prefix and its own serialized size.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasVersion()) {
        size += CodedOutputStream
          .computeMessageSize(1, getVersion());
      }
      if (hasHostInit()) {
        size += CodedOutputStream
          .computeBoolSize(2, getHostInit());
      }
      if (hasPublicKey()) {
        size += CodedOutputStream
          .computeStringSize(3, getPublicKey());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static HostStatusInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static HostStatusInfo parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static HostStatusInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static HostStatusInfo parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static HostStatusInfo parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static HostStatusInfo parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static HostStatusInfo parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static HostStatusInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static HostStatusInfo parseFrom(CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static HostStatusInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return new Builder(); }
    public static Builder newBuilder(HostStatusInfo prototype) {
      return new Builder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      /**
       * Same single-use result object as AuthResponse.Builder: it is null after buildPartial until
       * clear is called.
       */
      HostStatusInfo result = new HostStatusInfo();
      
      protected HostStatusInfo internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new HostStatusInfo();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public Descriptor
          getDescriptorForType() {
        return HostStatusInfo.getDescriptor();
      }
      
      public HostStatusInfo getDefaultInstanceForType() {
        return HostStatusInfo.getDefaultInstance();
      }
      
      public HostStatusInfo build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private HostStatusInfo buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      public HostStatusInfo buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        HostStatusInfo returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof HostStatusInfo) {
          return mergeFrom((HostStatusInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Version is merged field by field through mergeVersion rather than replaced. Host init and
       * public key are overwritten when present in other.
       */
      public Builder mergeFrom(HostStatusInfo other) {
        if (other == HostStatusInfo.getDefaultInstance()) return this;
        if (other.hasVersion()) {
          mergeVersion(other.getVersion());
        }
        if (other.hasHostInit()) {
          setHostInit(other.getHostInit());
        }
        if (other.hasPublicKey()) {
          setPublicKey(other.getPublicKey());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(CodedInputStream input)
          throws java.io.IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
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
            // Tag 10 is field 1, length-delimited (1 << 3 | 2). A repeated occurrence is merged
            // into the version already held. buildPartial accepts an incomplete sub-message here,
            // and buildParsed later rejects it through isInitialized.
            case 10: {
              CommonProto.SystemVersionInfo.Builder subBuilder = CommonProto.SystemVersionInfo.newBuilder();
              if (hasVersion()) {
                subBuilder.mergeFrom(getVersion());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setVersion(subBuilder.buildPartial());
              break;
            }
            // Tag 16 is field 2 as a varint (2 << 3 | 0).
            case 16: {
              setHostInit(input.readBool());
              break;
            }
            // Tag 26 is field 3, length-delimited, decoded as a UTF-8 string.
            case 26: {
              setPublicKey(input.readString());
              break;
            }
          }
        }
      }
      
      
      public boolean hasVersion() {
        return result.hasVersion();
      }
      public CommonProto.SystemVersionInfo getVersion() {
        return result.getVersion();
      }
      public Builder setVersion(CommonProto.SystemVersionInfo value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasVersion = true;
        result.version_ = value;
        return this;
      }
      /**
       * Calls build on the sub-builder, so an uninitialized version throws here, unlike on the
       * parse path.
       */
      public Builder setVersion(CommonProto.SystemVersionInfo.Builder builderForValue) {
        result.hasVersion = true;
        result.version_ = builderForValue.build();
        return this;
      }
      /**
       * If a non-default version is already present, the two are combined, with fields present in
       * value overriding existing ones and absent ones kept. Otherwise value is stored as given.
       */
      public Builder mergeVersion(CommonProto.SystemVersionInfo value) {
        if (result.hasVersion() &&
            result.version_ != CommonProto.SystemVersionInfo.getDefaultInstance()) {
          result.version_ =
            CommonProto.SystemVersionInfo.newBuilder(result.version_).mergeFrom(value).buildPartial();
        } else {
          result.version_ = value;
        }
        result.hasVersion = true;
        return this;
      }
      /**
       * Restores the shared default instance, so a later mergeVersion takes the replace branch.
       */
      public Builder clearVersion() {
        result.hasVersion = false;
        result.version_ = CommonProto.SystemVersionInfo.getDefaultInstance();
        return this;
      }
      
      public boolean hasHostInit() {
        return result.hasHostInit();
      }
      public boolean getHostInit() {
        return result.getHostInit();
      }
      /**
       * Setting false still marks the field present, which isInitialized requires.
       */
      public Builder setHostInit(boolean value) {
        result.hasHostInit = true;
        result.hostInit_ = value;
        return this;
      }
      public Builder clearHostInit() {
        result.hasHostInit = false;
        result.hostInit_ = false;
        return this;
      }
      
      public boolean hasPublicKey() {
        return result.hasPublicKey();
      }
      public String getPublicKey() {
        return result.getPublicKey();
      }
      /**
       * An empty string is accepted and marks the key present, so it is serialized.
       */
      public Builder setPublicKey(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasPublicKey = true;
        result.publicKey_ = value;
        return this;
      }
      public Builder clearPublicKey() {
        result.hasPublicKey = false;
        result.publicKey_ = "";
        return this;
      }
    }
    
    static {
      AuthProto.getDescriptor();
    }
  }
  
  /**
   * Same layout and handling as HostStatusInfo, except that field 2 is a recovery-mode flag and
   * all three fields are required.
   */
  public static final class AgentStatusInfo extends
      GeneratedMessage {
    // Use AgentStatusInfo.newBuilder() to construct.
    private AgentStatusInfo() {}
    
    private static final AgentStatusInfo defaultInstance = new AgentStatusInfo();
    public static AgentStatusInfo getDefaultInstance() {
      return defaultInstance;
    }
    
    public AgentStatusInfo getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final Descriptor
        getDescriptor() {
      return AuthProto.internal_static_net_AgentStatusInfo_descriptor;
    }
    
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return AuthProto.internal_static_net_AgentStatusInfo_fieldAccessorTable;
    }
    
    public static final int VERSION_FIELD_NUMBER = 1;
    private boolean hasVersion;
    private CommonProto.SystemVersionInfo version_ = CommonProto.SystemVersionInfo.getDefaultInstance();
    public boolean hasVersion() { return hasVersion; }
    public CommonProto.SystemVersionInfo getVersion() { return version_; }
    
    public static final int RECOVERY_MODE_FIELD_NUMBER = 2;
    private boolean hasRecoveryMode;
    private boolean recoveryMode_ = false;
    public boolean hasRecoveryMode() { return hasRecoveryMode; }
    public boolean getRecoveryMode() { return recoveryMode_; }
    
    public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
    private boolean hasPublicKey;
    private String publicKey_ = "";
    public boolean hasPublicKey() { return hasPublicKey; }
    public String getPublicKey() { return publicKey_; }
    
    /**
     * All three fields must be present and the nested version initialized, so a message without a
     * public key fails both build and parsing.
     */
    public final boolean isInitialized() {
      if (!hasVersion) return false;
      if (!hasRecoveryMode) return false;
      if (!hasPublicKey) return false;
      if (!getVersion().isInitialized()) return false;
      return true;
    }
    
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      if (hasVersion()) {
        output.writeMessage(1, getVersion());
      }
      if (hasRecoveryMode()) {
        output.writeBool(2, getRecoveryMode());
      }
      if (hasPublicKey()) {
        output.writeString(3, getPublicKey());
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasVersion()) {
        size += CodedOutputStream
          .computeMessageSize(1, getVersion());
      }
      if (hasRecoveryMode()) {
        size += CodedOutputStream
          .computeBoolSize(2, getRecoveryMode());
      }
      if (hasPublicKey()) {
        size += CodedOutputStream
          .computeStringSize(3, getPublicKey());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    public static AgentStatusInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static AgentStatusInfo parseFrom(
        ByteString data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static AgentStatusInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static AgentStatusInfo parseFrom(
        byte[] data,
        ExtensionRegistry extensionRegistry)
        throws InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static AgentStatusInfo parseFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static AgentStatusInfo parseFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static AgentStatusInfo parseDelimitedFrom(InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input).buildParsed();
    }
    public static AgentStatusInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeDelimitedFrom(input, extensionRegistry)
               .buildParsed();
    }
    public static AgentStatusInfo parseFrom(CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static AgentStatusInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistry extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return new Builder(); }
    public static Builder newBuilder(AgentStatusInfo prototype) {
      return new Builder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    public static final class Builder extends
        GeneratedMessage.Builder<Builder> {
      private Builder() {}
      
      /**
       * Single-use like the other builders: buildPartial nulls this field, and clear replaces it
       * with a fresh message.
       */
      AgentStatusInfo result = new AgentStatusInfo();
      
      protected AgentStatusInfo internalGetResult() {
        return result;
      }
      
      public Builder clear() {
        result = new AgentStatusInfo();
        return this;
      }
      
      public Builder clone() {
        return new Builder().mergeFrom(result);
      }
      
      public Descriptor
          getDescriptorForType() {
        return AgentStatusInfo.getDescriptor();
      }
      
      public AgentStatusInfo getDefaultInstanceForType() {
        return AgentStatusInfo.getDefaultInstance();
      }
      
      public AgentStatusInfo build() {
        if (result != null && !isInitialized()) {
          throw new UninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      private AgentStatusInfo buildParsed()
          throws InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw new UninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      public AgentStatusInfo buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        AgentStatusInfo returnMe = result;
        result = null;
        return returnMe;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof AgentStatusInfo) {
          return mergeFrom((AgentStatusInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Version merges through mergeVersion; recovery mode and public key are overwritten only
       * when present in other.
       */
      public Builder mergeFrom(AgentStatusInfo other) {
        if (other == AgentStatusInfo.getDefaultInstance()) return this;
        if (other.hasVersion()) {
          mergeVersion(other.getVersion());
        }
        if (other.hasRecoveryMode()) {
          setRecoveryMode(other.getRecoveryMode());
        }
        if (other.hasPublicKey()) {
          setPublicKey(other.getPublicKey());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      public Builder mergeFrom(CodedInputStream input)
          throws java.io.IOException {
        return mergeFrom(input, ExtensionRegistry.getEmptyRegistry());
      }
      
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistry extensionRegistry)
          throws java.io.IOException {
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
            // Tag 10, field 1, is the nested version. It merges into any version already read,
            // exactly as in HostStatusInfo.
            case 10: {
              CommonProto.SystemVersionInfo.Builder subBuilder = CommonProto.SystemVersionInfo.newBuilder();
              if (hasVersion()) {
                subBuilder.mergeFrom(getVersion());
              }
              input.readMessage(subBuilder, extensionRegistry);
              setVersion(subBuilder.buildPartial());
              break;
            }
            case 16: {
              setRecoveryMode(input.readBool());
              break;
            }
            case 26: {
              setPublicKey(input.readString());
              break;
            }
          }
        }
      }
      
      
      public boolean hasVersion() {
        return result.hasVersion();
      }
      public CommonProto.SystemVersionInfo getVersion() {
        return result.getVersion();
      }
      public Builder setVersion(CommonProto.SystemVersionInfo value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasVersion = true;
        result.version_ = value;
        return this;
      }
      public Builder setVersion(CommonProto.SystemVersionInfo.Builder builderForValue) {
        result.hasVersion = true;
        result.version_ = builderForValue.build();
        return this;
      }
      /**
       * Same rule as HostStatusInfo's mergeVersion: merge into a non-default version already
       * present, otherwise store value directly.
       */
      public Builder mergeVersion(CommonProto.SystemVersionInfo value) {
        if (result.hasVersion() &&
            result.version_ != CommonProto.SystemVersionInfo.getDefaultInstance()) {
          result.version_ =
            CommonProto.SystemVersionInfo.newBuilder(result.version_).mergeFrom(value).buildPartial();
        } else {
          result.version_ = value;
        }
        result.hasVersion = true;
        return this;
      }
      public Builder clearVersion() {
        result.hasVersion = false;
        result.version_ = CommonProto.SystemVersionInfo.getDefaultInstance();
        return this;
      }
      
      public boolean hasRecoveryMode() {
        return result.hasRecoveryMode();
      }
      public boolean getRecoveryMode() {
        return result.getRecoveryMode();
      }
      /**
       * Even false marks the field present, which isInitialized requires.
       */
      public Builder setRecoveryMode(boolean value) {
        result.hasRecoveryMode = true;
        result.recoveryMode_ = value;
        return this;
      }
      public Builder clearRecoveryMode() {
        result.hasRecoveryMode = false;
        result.recoveryMode_ = false;
        return this;
      }
      
      public boolean hasPublicKey() {
        return result.hasPublicKey();
      }
      public String getPublicKey() {
        return result.getPublicKey();
      }
      /**
       * The key is required by isInitialized, so leaving it unset or calling clearPublicKey makes
       * build throw.
       */
      public Builder setPublicKey(String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasPublicKey = true;
        result.publicKey_ = value;
        return this;
      }
      public Builder clearPublicKey() {
        result.hasPublicKey = false;
        result.publicKey_ = "";
        return this;
      }
    }
    
    static {
      // Triggers AuthProto's static initializer before this class's descriptor or accessor table
      // is read.
      AuthProto.getDescriptor();
    }
  }
  
  /**
   * Calling this from a nested class first runs this class's static initializer, which is how each
   * nested class makes sure the descriptor is built.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  /**
   * Per-message descriptors and reflection tables. The assigner below writes them once, and the
   * nested classes read them.
   */
  private static Descriptor
    internal_static_net_AuthResponse_descriptor;
  private static
    FieldAccessorTable
      internal_static_net_AuthResponse_fieldAccessorTable;
  private static Descriptor
    internal_static_net_HostStatusInfo_descriptor;
  private static
    FieldAccessorTable
      internal_static_net_HostStatusInfo_fieldAccessorTable;
  private static Descriptor
    internal_static_net_AgentStatusInfo_descriptor;
  private static
    FieldAccessorTable
      internal_static_net_AgentStatusInfo_fieldAccessorTable;
  static {
    // Serialized schema for the three messages. It must stay in step with the Java classes,
    // because descriptors are looked up by position and accessors by name.
    String descriptorData =
      "\n\nauth.proto\022\003net\032\014common.proto\"\255\001\n\014AuthRes" +
      "ponse\022,\n\006status\030\001 \002(\0162\034.net.AuthResponse." +
      "AuthStatus\022\031\n\021challenge_request\030\002 \001(\014\022\032\n\022" +
      "challenge_response\030\003 \001(\014\"8\n\nAuthStatus\022\013\n" +
      "\007Success\020\000\022\017\n\013RejectedKey\020\001\022\014\n\010Rejected" +
      "\020\002\"`\n\016HostStatusInfo\022\'\n\007version\030\001 \002(\0132\026." +
      "net.SystemVersionInfo\022\021\n\thost_init\030\002 \002(\010\022" +
      "\022\n\npublic_key\030\003 \001(\t\"e\n\017AgentStatusInfo\022\'" +
      "\n\007version\030\001 \002(\0132\026.net.SystemVersionInfo\022\025" +
      "\n\rrecovery_mode\030\002 \002(\010\022\022\n\npublic_key\030\003 \002(" +
      "\tB-\n\036com.dalralin.backup.server.netB\tAuthPr" +
      "otoH\001";
    // Callback run once the file descriptor is built. It stores the root, then derives each
    // message's descriptor and accessor table from it.
    InternalDescriptorAssigner assigner = new
    InternalDescriptorAssigner() {
      public ExtensionRegistry assignDescriptors(
          FileDescriptor root) {
        descriptor = root;
        // Indices 0, 1 and 2 follow the order of message types in the schema, and that order must
        // match the classes paired with them here.
        internal_static_net_AuthResponse_descriptor =
          getDescriptor().getMessageTypes().get(0);
        // The table finds has, get and set methods on the message and builder by these camel-case
        // names, so renaming an accessor breaks reflective access. The names also follow the
        // descriptor's field order.
        internal_static_net_AuthResponse_fieldAccessorTable = new
          FieldAccessorTable(
            internal_static_net_AuthResponse_descriptor,
            new String[] { "Status", "ChallengeRequest", "ChallengeResponse", },
            AuthResponse.class,
            AuthResponse.Builder.class);
        internal_static_net_HostStatusInfo_descriptor =
          getDescriptor().getMessageTypes().get(1);
        internal_static_net_HostStatusInfo_fieldAccessorTable = new
          FieldAccessorTable(
            internal_static_net_HostStatusInfo_descriptor,
            new String[] { "Version", "HostInit", "PublicKey", },
            HostStatusInfo.class,
            HostStatusInfo.Builder.class);
        internal_static_net_AgentStatusInfo_descriptor =
          getDescriptor().getMessageTypes().get(2);
        internal_static_net_AgentStatusInfo_fieldAccessorTable = new
          FieldAccessorTable(
            internal_static_net_AgentStatusInfo_descriptor,
            new String[] { "Version", "RecoveryMode", "PublicKey", },
            AgentStatusInfo.class,
            AgentStatusInfo.Builder.class);
        // No extension registry is returned because the schema declares no extensions.
        return null;
      }
    };
    // CommonProto's descriptor is evaluated first as an argument, because the version fields refer
    // to a type defined there. The library then links both files and calls the assigner.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.dalralin.backup.server.net.CommonProto.getDescriptor(),
        }, assigner);
  }
}
