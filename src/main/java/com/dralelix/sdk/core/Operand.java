/*
 * One formula operand: its type chosen by ordinal and its raw string value.
 */
package com.dralelix.sdk.core;

class Operand
{
  Formula.OperandType type;
  String value;

  Operand(int type, String value)
  {
    this.type = Formula.OperandType.values()[type];
    this.value = value;
  }
}
