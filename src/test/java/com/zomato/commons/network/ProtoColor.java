/*
 * A Wire enum for tests. Each constant carries its proto number, fromValue maps a number back to
 * its constant, and ADAPTER reads and writes the constant by that number under proto3 rules.
 */
package com.zomato.commons.network;

import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.RuntimeEnumAdapter;
import com.squareup.wire.Syntax;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireEnumConstant;

/** A test enum written as Wire 4 generates it from {@code enum Color { RED = 0; BLUE = 1; new = 2; }}. */
public enum ProtoColor implements WireEnum {
  RED(0),

  BLUE(1),

  /**
   * The proto name new is a Java keyword, so the constant is new_. The annotation keeps new as its
   * declared name, which is the name ProtoTest reads from JSON.
   */
  @WireEnumConstant(declaredName = "new")
  new_(2);

  public static final ProtoAdapter<ProtoColor> ADAPTER = new RuntimeEnumAdapter<>(ProtoColor.class, Syntax.PROTO_3);

  private final int value;

  ProtoColor(int value) {
    this.value = value;
  }

  public static ProtoColor fromValue(int value) {
    switch (value) {
      case 0: return RED;
      case 1: return BLUE;
      case 2: return new_;
      // An unknown number gives null instead of throwing.
      default: return null;
    }
  }

  @Override
  public int getValue() {
    return value;
  }
}
