/*
 * A Wire message for tests that holds a name, a ProtoColor, a count and a repeated list of tags.
 * ADAPTER is built from the @WireField annotations, so each field's tag, adapter and label decide
 * how it is encoded. Its type URL lets AnyMessage pack the message. newBuilder moves every field
 * and the unknown fields into a mutable Builder, and build goes back through the full constructor,
 * so a rebuilt item keeps the fields it was built from.
 */
package com.zomato.commons.network;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.Syntax;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;
import java.util.List;
import java.util.Objects;
import okio.ByteString;

/**
 * A test message written as Wire 4 generates it from
 * {@code message Item { string name = 1; Color color = 2; int32 item_count = 3; repeated string tags = 4; }}.
 */
public final class ProtoItem extends Message<ProtoItem, ProtoItem.Builder> {
  public static final ProtoAdapter<ProtoItem> ADAPTER = ProtoAdapter.newMessageAdapter(ProtoItem.class, "type.googleapis.com/test.Item", Syntax.PROTO_3);

  private static final long serialVersionUID = 0L;

  /**
   * OMIT_IDENTITY means that under proto3 a field holding its default value, such as an empty
   * name, is not written.
   */
  @WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.OMIT_IDENTITY)
  public final String name;

  @WireField(tag = 2, adapter = "com.zomato.commons.network.ProtoColor#ADAPTER", label = WireField.Label.OMIT_IDENTITY)
  public final ProtoColor color;

  /**
   * jsonName makes Gson write this field as itemCount. ProtoTest also expects the snake_case
   * item_count to be read.
   */
  @WireField(tag = 3, adapter = "com.squareup.wire.ProtoAdapter#INT32", label = WireField.Label.OMIT_IDENTITY, jsonName = "itemCount")
  public final Integer item_count;

  @WireField(tag = 4, adapter = "com.squareup.wire.ProtoAdapter#STRING", label = WireField.Label.REPEATED)
  public final List<String> tags;

  public ProtoItem(String name, ProtoColor color, Integer item_count, List<String> tags) {
    this(name, color, item_count, tags, ByteString.EMPTY);
  }

  public ProtoItem(String name, ProtoColor color, Integer item_count, List<String> tags, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.name = name;
    this.color = color;
    this.item_count = item_count;
    this.tags = Internal.immutableCopyOf("tags", tags);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.name = name;
    builder.color = color;
    builder.item_count = item_count;
    builder.tags = Internal.copyOf(tags);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ProtoItem)) return false;
    ProtoItem o = (ProtoItem) other;
    // Unknown fields take part in equality. Two items that differ only in fields this class
    // doesn't declare are therefore not equal.
    return unknownFields().equals(o.unknownFields()) && Objects.equals(name, o.name)
        && Objects.equals(color, o.color) && Objects.equals(item_count, o.item_count) && tags.equals(o.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hash(unknownFields(), name, color, item_count, tags);
  }

  public static final class Builder extends Message.Builder<ProtoItem, Builder> {
    /**
     * The Builder defaults are the proto3 zero values. ProtoTest expects a JSON body with a null
     * name to build an item whose name is empty.
     */
    public String name = "";

    public ProtoColor color = ProtoColor.RED;

    public Integer item_count = 0;

    public List<String> tags = Internal.newMutableList();

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder color(ProtoColor color) {
      this.color = color;
      return this;
    }

    public Builder item_count(Integer item_count) {
      this.item_count = item_count;
      return this;
    }

    public Builder tags(List<String> tags) {
      Internal.checkElementsNotNull(tags);
      this.tags = tags;
      return this;
    }

    @Override
    public ProtoItem build() {
      // The unknown fields gathered by the builder are passed into the new message.
      return new ProtoItem(name, color, item_count, tags, super.buildUnknownFields());
    }
  }
}
