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

  Operand firstOperand;
  Operand secondOperand;
  Operator operator;
  String resultKey;

  Formula(Operand firstOperand, Operand secondOperand, int operator, String resultKey)
  {
    this.firstOperand = firstOperand;
    this.secondOperand = secondOperand;
    // The operator must be an Operator ordinal, or this index throws, so callers range-check it
    // first.
    this.operator = Operator.values()[operator];
    this.resultKey = resultKey;
  }
}
