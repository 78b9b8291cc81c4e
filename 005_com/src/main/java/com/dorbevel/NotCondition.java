/*
 * Negates one sub-expression in three-valued logic, where 0 is false, 1 is true and 2 is unknown.
 */
package com.dorbevel;

public class NotCondition implements BooleanExpression {


    private BooleanExpression operand;

    public NotCondition(BooleanExpression operand) {
        this.operand=operand;
    }

    // 0 = false, 1 = true, 2 = unknown
    public int evaluate(PropertyAccessor o) {
        int result=operand.evaluate(o);
        if (result==0)
            return 1;
        if (result==1)
            return 0;
        // Any result other than 0 or 1, not just 2, comes back as unknown.
        return 2;
    }

}
