/*
 * Builds an expression as text from a list of named Formula nodes, starting from the node named
 * "result". Each operand that is a variable is resolved recursively to its own expression text and
 * spliced in place of its name. If any name cannot be resolved, or its operation produces no text,
 * the whole result is null. The name initialValue resolves to " in ".
 */
package com.dralelix.sdk.core;

import java.util.HashMap;
import java.util.List;

class FormulaResolver {

    /**
     * Keyed by Formula name, so a later formula with the same name replaces an earlier one.
     */
    HashMap<String, Formula> variablesByName = new HashMap<>();

    FormulaResolver(List<Formula> variables){
        for(Formula f : variables)
            variablesByName.put(f.name, f);
    }

    String evaluateResult(){
        return evaluate("result");
    }

    private String evaluate(String varName){
        if(varName == null)
            return null;
        // Matched case-insensitively, while the map lookup below is case-sensitive.
        if(varName.equalsIgnoreCase("initialValue"))
            return " in ";
        Formula var = variablesByName.get(varName);

        if(var == null)
            return null;

        // formulaFor surrounds every token with spaces so that an operand name appears as " name "
        // and can be replaced as a whole word.
        String formula = formulaFor(var);

        if(formula == null || formula.equals(""))
            return null;

        if(var.left.type == Formula.OperandType.variable) {
            String leftValue = evaluate(var.left.value);
            if(leftValue == null){
                return null;
            }
            // replaceAll reads the name as a regular expression. For example, with a =
            // MULTIPLY(initialValue, 3) and result = SUM(a, 2), the result text becomes " ( ( in *
            // 3 ) + 2 ) ".
            formula = formula.replaceAll(" " + var.left.value + " ", leftValue);
        }

        // right is checked for null because SQRT and REVERSE_BITS build their text from left
        // alone.
        if(var.right != null && var.right.type == Formula.OperandType.variable) {
            String rightValue = evaluate(var.right.value);
            if(rightValue == null){
                return null;
            }
            formula = formula.replaceAll(" " + var.right.value + " ", rightValue);
        }

        return formula;
    }

    private String formulaFor(Formula f){
        String res = "";
        switch(f.operation){
            case SUM:               res = " ( " + f.left.value + " + " + f.right.value + " ) "; break;
            case SUB:               res = " ( " + f.left.value + " - " + f.right.value + " ) "; break;
            case MULTIPLY:          res = " ( " + f.left.value + " * " + f.right.value + " ) "; break;
            case DIVIDE:            res = " ( " + f.left.value + " / " + f.right.value + " ) "; break;
            case POW:               res = " pow ( " + f.left.value + " , " + f.right.value + " ) "; break;
            case SQRT:              res = " sqrt ( " + f.left.value + " ) "; break;
            case SHIFT_LEFT:        res = " ( " + f.left.value + " << " + f.right.value + " ) "; break;
            case SHIFT_RIGHT:       res = " ( " + f.left.value + " >> " + f.right.value + " ) "; break;
            case AND:               res = " ( " + f.left.value + " & " + f.right.value + " ) "; break;
            case OR:                res = " ( " + f.left.value + " | " + f.right.value + " ) "; break;
            case XOR:               res = " ( " + f.left.value + " ^ " + f.right.value + " ) "; break;
            case REVERSE_BITS:      res = " reverse ( " + f.left.value + " ) "; break;
        }
        return res;
    }
}
