/*
 * Combines two sub-expressions with a three-valued AND, where 0 is false, 1 is true and 2 is
 * unknown.
 */
package com.dorbevel;

public class AndCondition implements BooleanExpression {

    private BooleanExpression left;
    private BooleanExpression right;
    

    public AndCondition(BooleanExpression left, BooleanExpression right) {
        this.left=left;
        this.right=right;
    }


    // 0 = false, 1 = true, 2 = unknown
    public int evaluate(PropertyAccessor o) {
        // Both sides are always evaluated. An unknown on either side wins even over false, so 0
        // AND 2 gives 2.
        int leftResult=left.evaluate(o);
        int rightResult=right.evaluate(o);
        
        if (leftResult==2 || rightResult==2)
            return 2;

        if (leftResult==1 && rightResult==1)
            return 1;
        return 0;
    }

}
