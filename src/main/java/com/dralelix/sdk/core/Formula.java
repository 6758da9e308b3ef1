/*
 * Holds one parsed conversion formula: two operands, an operator chosen by ordinal and the result
 * key.
 */
package com.dralelix.sdk.core;

class Formula
{
  enum OperandType
  {
    variable,
    number
  }

  enum Operator
  {
    SUM,
    SUB,
    MULTIPLY,
    DIVIDE,
    POW,
    SQRT,
    SHIFT_LEFT,
    SHIFT_RIGHT,
    AND,
    OR,
    XOR,
    REVERSE_BITS
  }

  Operand left;
  Operand right;
  Operator operation;
  String name;

  Formula(Operand firstOperand, Operand secondOperand, int operator, String resultKey)
  {
    this.left = firstOperand;
    this.right = secondOperand;
    // An ordinal out of range throws here, so parseFormula checks it first.
    this.operation = Operator.values()[operator];
    this.name = resultKey;
  }
}
