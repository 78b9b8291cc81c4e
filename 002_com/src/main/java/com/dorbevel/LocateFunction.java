/*
 * Models a locate call that searches a string for a substring, with an optional start position, in
 * the query expression tree. A null start selects the two-argument form: childCount reports 2
 * instead of 3, and validate, splay and appendTo all skip it. appendTo renders through the parser
 * format's two- or three-argument locate template when that template differs from the default, and
 * otherwise writes a literal locate(...). validate checks that the first two operands are strings
 * and that start is numeric, while the call itself reports numeric type 1.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LocateFunction extends SplayNode {
  /**
   * Indexes follow argument order: 0 is the substring, 1 the searched string and 2 the start.
   * Other indexes return null, and index 2 yields null in the two-argument form.
   */
  public SplayNode getChild(int i) {
    switch(i) {
      case 0: return substring;
      case 1: return string;
      case 2: return start;
    }

    return null;
  }

  /**
   * Calling setChild(2, node) with a non-null node stores a start even when there was none, which
   * switches this node to the three-argument form.
   */
  public void setChild(int i, SplayNode sn) {
    switch(i) {
      case 0: substring = sn; break;
      case 1: string = sn; break;
      case 2: start = sn; break;
    }
  }

  public void appendTo(EjbQueryParser format, StringBuffer string_buffer, boolean flag)
          throws CompilationException {
    // The start operand decides which template applies: getLocateFormat for two arguments and
    // getLocate3Format for three.
    if (start == null) {
      if (format != null && format.getFormat() != null && !format.getFormat().getLocateFormat().equals("locate({1}, {2})"))
      {
        StringBuffer childOperand = new StringBuffer();
        substring.appendTo(format, childOperand, false);
        // Placeholders are filled one at a time. For example, template "INSTR({2}, {1})" with
        // substring 'a' and string name gives "INSTR(name, 'a')".
        String applyFormat = StringUtils.replaceString(format.getFormat().getLocateFormat(), "{1}", childOperand.toString());

        StringBuffer childOperand2 = new StringBuffer();
        string.appendTo(format, childOperand2, false);
        string_buffer.append(StringUtils.replaceString(applyFormat, "{2}", childOperand2.toString()));
      }
      else
      {
          string_buffer.append("locate(");
          substring.appendTo(format, string_buffer, false);
          string_buffer.append(", ");
          string.appendTo(format, string_buffer, false);
          string_buffer.append(")");
      }
    } else if (format != null && format.getFormat() != null && !format.getFormat().getLocate3Format().equals("locate({1}, {2}, {3})"))
    {
      StringBuffer childOperand = new StringBuffer();
      substring.appendTo(format, childOperand, false);
      String applyFormat = StringUtils.replaceString(format.getFormat().getLocate3Format(), "{1}", childOperand.toString());

      StringBuffer op2 = new StringBuffer();
      string.appendTo(format, op2, false);

      applyFormat = StringUtils.replaceString(applyFormat, "{2}", op2.toString());

      StringBuffer op3 = new StringBuffer();
      start.appendTo(format, op3, false);

      applyFormat = StringUtils.replaceString(applyFormat, "{3}", op3.toString());

      string_buffer.append(applyFormat);
    }
    else
    {
        string_buffer.append("locate(");
        substring.appendTo(format, string_buffer, false);
        string_buffer.append(", ");
        string.appendTo(format, string_buffer, false);
        string_buffer.append(", ");
        start.appendTo(format, string_buffer, false);
        string_buffer.append(")");
    }
  }


  /**
   * start may be null to build the two-argument form.
   */
  public LocateFunction(CharString text,
                        SplayNode substring,
                        SplayNode string,
                        SplayNode start) {
    super(text, -1);
    this.substring = substring;
    this.string = string;
    this.start = start;
    JoinNode.markPathUsed(substring);
    JoinNode.markPathUsed(start);
    JoinNode.markPathUsed(string);
  }

  public int childCount() {
    return start == null ? 2 : 3;
  }

  /**
   * Each operand is type-checked before it is validated. The first mismatch in argument order
   * therefore stops validation with an exception that names that operand's text.
   */
  public void validate(EjbQueryParser compiler) throws EJBQueryParseException {
    if (substring.getType() != 2)
      throw new EJBQueryParseException
        ("Expected string expression, not a " +
         typeName(substring.getType()) +
         " expression: '" + substring.getText() + "'",
         substring.getText());
    else
      substring.validate(compiler);

    if (string.getType() != 2)
      throw new EJBQueryParseException
        ("Expected string expression, not a " +
         typeName(string.getType()) +
         " expression: '" + string.getText() + "'",
         string.getText());
    else
      string.validate(compiler);

    if(start != null) {
      if(start.getType() != 1)
        throw new EJBQueryParseException
          ("Expected numeric expression, not a " +
           typeName(start.getType()) +
           " expression: '" + start.getText() + "'",
           start.getText());
      else
        start.validate(compiler);
    }
  }

  public SplayNode splay(EjbQueryParser compiler)
    throws EJBQueryParseException {
    substring = substring.splay(compiler);
    string = string.splay(compiler);
    if(start != null)
      start = start.splay(compiler);
    return super.splay(compiler);
  }

  public int getType() {
    return 1;
  }

  private SplayNode substring;
  private SplayNode string;
  private SplayNode start;
}
