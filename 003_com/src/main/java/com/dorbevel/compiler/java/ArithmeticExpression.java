/*
 * Models a binary arithmetic, bitwise or shift expression over two operands and compiles it to JVM
 * bytecode. The constructor fixes the result type once, and the other methods rely on it. emit
 * pushes each operand, converts it with writeConversion, then calls writeOperator for the opcode.
 * rewrite first simplifies both operands and may replace the whole node with a single constant.
 * writeSource prints the expression back as source text, and usesVariable and setSecond inspect or
 * replace the right operand.
 */
package com.dorbevel.compiler.java;

import com.dorbevel.BytecodeWriter;
import com.dorbevel.CodeGenerator;
import com.dorbevel.ConstantExpression;
import com.dorbevel.ConstantExpression2;
import com.dorbevel.DoubleConstant;
import com.dorbevel.ExpressionFilter;
import com.dorbevel.ExpressionOptimizer;
import com.dorbevel.FloatConstant;
import com.dorbevel.JavaType;
import com.dorbevel.JavaTypes;
import com.dorbevel.LongConstant;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

public class ArithmeticExpression extends JavaExpression
{
	// -----------------
	// Member variables
	// -----------------

	/**
	 * Operator code: 1 +, 2 -, 3 /, 4 *, 5 >>, 6 <<, 7 >>>, 8 &, 9 |, 10 %,
	 * 11 ^.
	 */
	public int type;

	/** Holds value of property shielded. */
	public boolean shielded;

	/**
	 * Left operand; rewrite replaces it with its rewritten form.
	 */
	public JavaExpression first;

	/**
	 * Right operand; rewrite and setSecond replace it.
	 */
	public JavaExpression second;

	/**
	 * Type of the whole expression, fixed in the constructor and not recomputed when rewrite or
	 * setSecond change an operand.
	 */
	public JavaType returnType;

	// --------------
	// Constructors
	// --------------

	public ArithmeticExpression(ByteString document, JavaExpression first, JavaExpression second, int operator) throws CompilationException {
		super(document);
		this.first = first;
		this.second = second;
		this.type = operator;
		// Codes 5, 6 and 7 are the shifts. Every other code takes the promoted type of both
		// operands, e.g. INT and LONG give LONG.
		switch (operator) {
		case 5:
		case 6:
		case 7:
			// shifts keep the type of the left operand
			returnType = first.getType();
			break;
		default:
			returnType = resultType(first.getType(), second.getType());
			break;
		}
	}

	// ---------
	// Emitting
	// ---------

	public void emit(CodeGenerator generator, BytecodeWriter writer, boolean signaled) throws java.io.IOException, CompilationException {

		// Both branches emit the same sequence except for the target type of the right operand.
		if (this.type == 6 || this.type == 5 || this.type == 7) {
			// Each conversion must come right after its operand, because the conversion opcodes
			// act on the top of the operand stack. For example, int + long has returnType LONG:
			// the int is pushed and widened with i2l, the long needs no conversion, and then the
			// long add (97) is written.
			generator.emit(first, writer, true);
			writeConversion(writer, first.getType(), returnType);
			generator.emit(second, writer, true);
			// the shift distance is always an int
			writeConversion(writer, second.getType(), JavaTypes.INT);
		} else {
			generator.emit(first, writer, true);
			writeConversion(writer, first.getType(), returnType);
			generator.emit(second, writer, true);
			writeConversion(writer, second.getType(), returnType);
		}
		ArithmeticExpression.writeOperator(writer, returnType, type);
	}

	/**
	 * Converts the value on top of the stack from one primitive type to another. It also adjusts
	 * the writer's stack count when the value's slot width changes: long and double take two
	 * slots, the others take one.
	 */
	public static void writeConversion(BytecodeWriter writer, JavaType from, JavaType to) throws java.io.IOException {
		// JVM conversion opcodes: 133 i2l, 134 i2f, 135 i2d, 136 l2i, 137 l2f,
		// 138 l2d, 139 f2i, 140 f2l, 141 f2d, 142 d2i, 143 d2l, 144 d2f,
		// 145 i2b, 146 i2c, 147 i2s
		if (from == JavaTypes.BOOLEAN || from == JavaTypes.BYTE || from == JavaTypes.CHAR || from == JavaTypes.SHORT) {
			from = JavaTypes.INT;
		}

		// A boolean target uses the byte narrowing, so int to boolean writes i2b.
		if (to == JavaTypes.BOOLEAN) {
			to = JavaTypes.BYTE;
		}

		// The same type needs no opcode. This also covers short to int, because short was mapped
		// to int above.
		if (from == to) {
			return;
		}

		if (from == JavaTypes.INT) {
			if (to == JavaTypes.BYTE) {
				writer.write(145);
			} else if (to == JavaTypes.SHORT) {
				writer.write(147);
			} else if (to == JavaTypes.CHAR) {
				writer.write(146);
			} else if (to == JavaTypes.FLOAT) {
				writer.write(134);
			} else if (to == JavaTypes.LONG) {
				writer.write(133);
				// Widening a one-slot int to a two-slot long or double grows the stack by one
				// slot.
				writer.increaseStack(1);
			} else if (to == JavaTypes.DOUBLE) {
				writer.write(135);
				writer.increaseStack(1);
			}
		} else if (from == JavaTypes.FLOAT) {
			if (to == JavaTypes.BYTE) {
				// There is no direct float-to-byte opcode, so the value goes through int: f2i and
				// then i2b. Short and char work the same way.
				writer.write(139);
				writer.write(145);
			} else if (to == JavaTypes.SHORT) {
				writer.write(139);
				writer.write(147);
			} else if (to == JavaTypes.CHAR) {
				writer.write(139);
				writer.write(146);
			} else if (to == JavaTypes.INT) {
				writer.write(139);
			} else if (to == JavaTypes.LONG) {
				writer.write(140);
				writer.increaseStack(1);
			} else if (to == JavaTypes.DOUBLE) {
				writer.write(141);
				writer.increaseStack(1);
			}
		} else if (from == JavaTypes.LONG) {
			if (to == JavaTypes.BYTE) {
				// For example, long to byte writes l2i and then i2b, and the stack shrinks by one
				// slot because the two-slot long becomes a one-slot int.
				writer.write(136);
				writer.write(145);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.SHORT) {
				writer.write(136);
				writer.write(147);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.CHAR) {
				writer.write(136);
				writer.write(146);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.INT) {
				writer.write(136);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.FLOAT) {
				writer.write(137);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.DOUBLE) {
				// l2d keeps two slots, so the stack count is unchanged. The same holds for d2l
				// below.
				writer.write(138);
			}
		} else if (from == JavaTypes.DOUBLE) {
			if (to == JavaTypes.BYTE) {
				writer.write(142);
				writer.write(145);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.SHORT) {
				writer.write(142);
				writer.write(147);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.CHAR) {
				writer.write(142);
				writer.write(146);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.INT) {
				writer.write(142);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.FLOAT) {
				writer.write(144);
				writer.decreaseStack(1);
			} else if (to == JavaTypes.LONG) {
				writer.write(143);
			}
		}

	}

	/**
	 * Returns the operator code, not the JavaType. getType returns the JavaType.
	 */
	public int getType2() {
		return type;
	}

	public void setShielded(boolean shielded) {
		this.shielded = shielded;
	}

	public boolean isShielded() {
		return shielded;
	}

	/**
	 * When signaled is true, the whole expression is wrapped in parentheses. Operands are always
	 * written with true, so nested expressions appear parenthesized, e.g. "(a + (b * c))". An
	 * operator code outside 1 to 11 writes the two operands with nothing between them.
	 */
	public void writeSource(StringBuffer source, String offset, boolean signaled) {
		if (signaled)
			source.append("(");
		first.writeSource(source, offset, true);
		switch (this.type) {
		case 1:
			source.append(" + ");
			break;
		case 2:
			source.append(" - ");
			break;
		case 3:
			source.append(" / ");
			break;
		case 4:
			source.append(" * ");
			break;
		case 5:
			source.append(" >> ");
			break;
		case 6:
			source.append(" << ");
			break;
		case 7:
			source.append(" >>> ");
			break;
		case 8:
			source.append(" & ");
			break;
		case 9:
			source.append(" | ");
			break;
		case 10:
			source.append(" % ");
			break;
		case 11:
			source.append(" ^ ");
			break;
		}
		second.writeSource(source, offset, true);
		if (signaled)
			source.append(")");
	}

	public JavaType getType() {
		return returnType;
	}

	/**
	 * Promotes two operand types by widest first: DOUBLE, then FLOAT, then LONG, then INT. Only a
	 * few pairs of narrow types keep a narrow type: BYTE with BYTE gives BYTE, BYTE with SHORT
	 * gives SHORT, and CHAR with CHAR gives CHAR. Any other pair, such as CHAR with BYTE, BOOLEAN
	 * with BOOLEAN, or an unlisted type, falls through to INT.
	 */
	public static JavaType resultType(JavaType t1, JavaType t2) {
		if (t1 == JavaTypes.DOUBLE || t2 == JavaTypes.DOUBLE) {
			return JavaTypes.DOUBLE;
		} else if (t1 == JavaTypes.FLOAT || t2 == JavaTypes.FLOAT) {
			return JavaTypes.FLOAT;
		} else if (t1 == JavaTypes.LONG || t2 == JavaTypes.LONG) {
			return JavaTypes.LONG;
		} else if (t1 == JavaTypes.INT || t2 == JavaTypes.INT) {
			return JavaTypes.INT;
		} else if (t1 == JavaTypes.BYTE) {
			if (t2 == JavaTypes.BYTE) {
				return JavaTypes.BYTE;
			} else if (t2 == JavaTypes.SHORT) {
				return JavaTypes.SHORT;
			}
		} else if (t1 == JavaTypes.CHAR) {
			if (t2 == JavaTypes.CHAR) {
				return JavaTypes.CHAR;
			}
		} else if (t1 == JavaTypes.SHORT) {
			// SHORT is accepted on either side with BYTE, so (SHORT, BYTE) and (BYTE, SHORT) both
			// give SHORT.
			if (t2 == JavaTypes.SHORT || t2 == JavaTypes.BYTE) {
				return JavaTypes.SHORT;
			}
		}
		return JavaTypes.INT;
	}

	/**
	 * Operands are rewritten before the constant check, so nested constant subexpressions fold
	 * bottom-up; for example, (2 + 3) * 4 becomes 5 * 4 and then 20. The method returns either a
	 * new constant node or this same node.
	 */
	public JavaExpression rewrite(ExpressionOptimizer optimizer) throws CompilationException {

		first = optimizer.rewrite(first);
		second = optimizer.rewrite(second);

		// fold operations on two constants into a single constant
		if (first instanceof ConstantExpression && second instanceof ConstantExpression) {

			Number firstN = ((ConstantExpression) first).getNumber();
			Number secondN = ((ConstantExpression) second).getNumber();

			// Int-like results are computed in int arithmetic and are not narrowed here. For
			// example, two BYTE constants 100 and 100 fold to 200 with type BYTE. Shift codes 5 to
			// 7 have no case, so shifts are never folded and fall through to return this.
			if (returnType == JavaTypes.INT || returnType == JavaTypes.BYTE || returnType == JavaTypes.CHAR || returnType == JavaTypes.SHORT) {
				switch (type) {
				case 1:
					// The folded constant takes returnType, the type of the whole expression.
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() + secondN.intValue());
				case 2:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() - secondN.intValue());
				case 3:
					// Integer folding follows Java semantics. 7 / 2 folds to 3, and a zero divisor
					// throws ArithmeticException during rewrite instead of producing a constant.
					// The same holds for % and for the long cases.
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() / secondN.intValue());
				case 4:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() * secondN.intValue());
				case 8:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() & secondN.intValue());
				case 9:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() | secondN.intValue());
				case 10:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() % secondN.intValue());
				case 11:
					return new ConstantExpression2(data, offset, length, returnType, firstN.intValue() ^ secondN.intValue());
				}
			} else if (returnType == JavaTypes.FLOAT) {
				// Float and double results fold only +, -, /, * and %. Bitwise codes have no case
				// and return this. For example, 7.0f / 2 folds to 3.5f.
				switch (type) {
				case 1:
					return new FloatConstant(data, offset, length, firstN.floatValue() + secondN.floatValue());
				case 2:
					return new FloatConstant(data, offset, length, firstN.floatValue() - secondN.floatValue());
				case 3:
					return new FloatConstant(data, offset, length, firstN.floatValue() / secondN.floatValue());
				case 4:
					return new FloatConstant(data, offset, length, firstN.floatValue() * secondN.floatValue());
				case 10:
					return new FloatConstant(data, offset, length, firstN.floatValue() % secondN.floatValue());
				}
			} else if (returnType == JavaTypes.LONG) {
				switch (type) {
				case 1:
					return new LongConstant(data, offset, length, firstN.longValue() + secondN.longValue());
				case 2:
					return new LongConstant(data, offset, length, firstN.longValue() - secondN.longValue());
				case 3:
					return new LongConstant(data, offset, length, firstN.longValue() / secondN.longValue());
				case 4:
					return new LongConstant(data, offset, length, firstN.longValue() * secondN.longValue());
				case 8:
					return new LongConstant(data, offset, length, firstN.longValue() & secondN.longValue());
				case 9:
					return new LongConstant(data, offset, length, firstN.longValue() | secondN.longValue());
				case 10:
					return new LongConstant(data, offset, length, firstN.longValue() % secondN.longValue());
				case 11:
					return new LongConstant(data, offset, length, firstN.longValue() ^ secondN.longValue());
				}

			} else if (returnType == JavaTypes.DOUBLE) {
				switch (type) {
				case 1:
					return new DoubleConstant(data, offset, length, firstN.doubleValue() + secondN.doubleValue());
				case 2:
					return new DoubleConstant(data, offset, length, firstN.doubleValue() - secondN.doubleValue());
				case 3:
					return new DoubleConstant(data, offset, length, firstN.doubleValue() / secondN.doubleValue());
				case 4:
					return new DoubleConstant(data, offset, length, firstN.doubleValue() * secondN.doubleValue());
				case 10:
					return new DoubleConstant(data, offset, length, firstN.doubleValue() % secondN.doubleValue());
				}
			}
		}
		return this;
	}

	/**
	 * Writes the single opcode for an operator code and operand type. Codes 21 to 33 give the same
	 * opcode as the plain code they are listed with, e.g. 26 behaves like 1 (add) and 21 like 11
	 * (xor). An operator code with no case throws InternalError. A type outside the four groups
	 * writes nothing.
	 */
	public static void writeOperator(BytecodeWriter writer, JavaType type, int operator) throws java.io.IOException {
		// JVM arithmetic opcodes; operator codes 21 to 33 share the opcode of
		// their plain counterpart
		if (type == JavaTypes.INT || type == JavaTypes.SHORT || type == JavaTypes.BYTE || type == JavaTypes.BOOLEAN || type == JavaTypes.CHAR) {
			switch (operator) {
			case 26:
			case 1:
				writer.writeOpcode(96, false);
				break;
			case 27:
			case 2:
				writer.writeOpcode(100, false);
				break;
			case 28:
			case 3:
				writer.writeOpcode(108, false);
				break;
			case 29:
			case 4:
				writer.writeOpcode(104, false);
				break;
			case 31:
			case 5:
				writer.writeOpcode(122, false);
				break;
			case 32:
			case 6:
				writer.writeOpcode(120, false);
				break;
			case 33:
			case 7:
				writer.writeOpcode(124, false);
				break;
			case 8:
			case 22:
				writer.writeOpcode(126, false);
				break;
			case 9:
			case 23:
				writer.writeOpcode(128, false);
				break;
			case 10:
			case 30:
				writer.writeOpcode(112, false);
				break;
			case 11:
			case 21:
				writer.writeOpcode(130, false);
				break;
			default:
				throw new InternalError("Unknown divider: " + operator);
			}
		} else if (type == JavaTypes.FLOAT) {
			// Float has no shift or bitwise opcodes, so codes for those operators throw
			// InternalError here.
			switch (operator) {
			case 26:
			case 1:
				writer.writeOpcode(98, false);
				break;
			case 27:
			case 2:
				writer.writeOpcode(102, false);
				break;
			case 28:
			case 3:
				writer.writeOpcode(110, false);
				break;
			case 29:
			case 4:
				writer.writeOpcode(106, false);
				break;
			case 10:
			case 30:
				writer.writeOpcode(114, false);
				break;
			default:
				throw new InternalError("Unknown float divider: " + operator);
			}
		} else if (type == JavaTypes.LONG) {
			// For long, the shifts pass false as the second argument, unlike the other long
			// opcodes, which pass true.
			switch (operator) {
			case 26:
			case 1:
				writer.writeOpcode(97, true);
				break;
			case 27:
			case 2:
				writer.writeOpcode(101, true);
				break;
			case 28:
			case 3:
				writer.writeOpcode(109, true);
				break;
			case 29:
			case 4:
				writer.writeOpcode(105, true);
				break;
			case 31:
			case 5:
				writer.writeOpcode(123, false);
				break;
			case 32:
			case 6:
				writer.writeOpcode(121, false);
				break;
			case 33:
			case 7:
				writer.writeOpcode(125, false);
				break;
			case 8:
			case 22:
				writer.writeOpcode(127, true);
				break;
			case 9:
			case 23:
				writer.writeOpcode(129, true);
				break;
			case 10:
			case 30:
				writer.writeOpcode(113, true);
				break;
			case 11:
			case 21:
				writer.writeOpcode(131, true);
				break;
			default:
				throw new InternalError("Unknown divider: " + operator);
			}
		} else if (type == JavaTypes.DOUBLE) {
			// Double, like float, accepts only add, subtract, divide, multiply and remainder.
			switch (operator) {
			case 26:
			case 1:
				writer.writeOpcode(99, true);
				break;
			case 27:
			case 2:
				writer.writeOpcode(103, true);
				break;
			case 28:
			case 3:
				writer.writeOpcode(111, true);
				break;
			case 29:
			case 4:
				writer.writeOpcode(107, true);
				break;
			case 10:
			case 30:
				writer.writeOpcode(115, true);
				break;
			default:
				throw new InternalError("Unknown divider: " + operator);
			}
		}
	}

	public JavaExpression getSecond() {
		return second;
	}

	/**
	 * Reports whether either operand uses a variable accepted by the filter. The right operand is
	 * not checked once the left one matches.
	 */
	public boolean usesVariable(ExpressionFilter filter) throws CompilationException {
		if (first.usesVariable(filter)) {
			return true;
		}
		if (second.usesVariable(filter)) {
			return true;
		}
		return false;
	}

	/**
	 * Replacing the right operand stretches this node's span from its own offset to the end of the
	 * new operand. For example, offset 10 with a new second at offset 14 and length 6 gives length
	 * 10. returnType is left unchanged.
	 */
	public void setSecond(JavaExpression second) {
		this.second = second;
		this.length = second.offset + second.length - offset;
	}

}
