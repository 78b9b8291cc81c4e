package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

/**
 * Query expression node for the SUBSTRING function, with a source string,
 * a start position and an optional length.
 */

public class SubstringExpression
extends SplayNode
{
  /**
   * Children in getChild/setChild order: 0 source, 1 start, 2 length. Length may be null.
   */
  private SplayNode source;
  private SplayNode start;
  private SplayNode length;

  public SplayNode getChild(int index) {
    switch (index) {
    case 0:
      return source;
    case 1:
      return start;
    case 2:
      return length;
    default:
      return null;
    }
  }

  public void setChild(int index, SplayNode node) {
    switch (index) {
    case 0:
      this.source=node;
      break;
    case 1:
      this.start=node;
      break;
    case 2:
      this.length=node;
      break;
    }
  }

  /**
   * Write out the SQL text of the substring call, using the backend's
   * substring template when it differs from the default one.
   * @param parser parser for query
   * @param target target output
   * @param forceExpand passed on by callers
   */

  public void appendTo(
    EjbQueryParser parser, StringBuffer target, boolean forceExpand)
  throws CompilationException
  {
    // Plain substr text is emitted when there is no parser or backend, or when the backend
    // template equals the default; otherwise each placeholder is filled in.
    if (length == null) {
      if (parser == null || parser.getBackendConfig() == null ||
        parser.getBackendConfig().getSubstringTemplate().equals("substr({1}, {2})")) {
        target.append("substr(");
        source.appendTo(parser, target, false);
        target.append(", ");
        start.appendTo(parser, target, false);
        target.append(")");
      } else {
        BackendConfig bench = parser.getBackendConfig();

        StringBuffer sourceBuffer = new StringBuffer();
        source.appendTo(parser, sourceBuffer, false);
        String substrline = bench.getSubstringTemplate();
        // The template is filled in order {1} source, {2} start, with each child rendered to its
        // own buffer first. For example, "SUBSTRING({1} FROM {2})" gives "SUBSTRING(name FROM 3)".
        String substrline1 = StringUtils.replaceString(substrline,
          "{1}", sourceBuffer.toString());
        StringBuffer startBuffer = new StringBuffer();
        start.appendTo(parser, startBuffer, false);
        String substrline2 = StringUtils.replaceString(substrline1,
          "{2}", startBuffer.toString());

        target.append(substrline2);
      }
    } else { // length is not null, 3 param
      // Same choice for the three-argument form, with {3} taking the length.
      if (parser == null || parser.getBackendConfig() == null ||
        parser.getBackendConfig().getSubstringLengthTemplate().equals("substr({1}, {2}, {3})")) {
        target.append("substr(");
        source.appendTo(parser, target, false);
        target.append(", ");
        start.appendTo(parser, target, false);
        target.append(", ");
        length.appendTo(parser, target, false);
        target.append(")");
      } else {
        BackendConfig bench = parser.getBackendConfig();

        StringBuffer sourceBuffer = new StringBuffer();
        source.appendTo(parser, sourceBuffer, false);
        String substrline1 = bench.getSubstringLengthTemplate();
        String substrline2 = StringUtils.replaceString(substrline1,
          "{1}", sourceBuffer.toString());
        StringBuffer startBuffer = new StringBuffer();
        start.appendTo(parser, startBuffer, false);
        String substrline3 = StringUtils.replaceString(substrline2,
          "{2}", startBuffer.toString());
        StringBuffer lengthBuffer = new StringBuffer();
        length.appendTo(parser, lengthBuffer, false);
        String substrline4 = StringUtils.replaceString(substrline3,
          "{3}", lengthBuffer.toString());

        target.append(substrline4);
      }
    }
  }

  /**
   * Create a substring expression.
   * @param name text of the expression
   * @param source string expression
   * @param start start position expression
   * @param length length expression, may be null
   */

  public SubstringExpression(
    CharString name, SplayNode source, SplayNode start, SplayNode length)
  {
    // Children are stored and then marked through ExpressionNode.markPathUsed, including length
    // when it is null.
    super(name, -1);

    this.source = source;
    this.start=start;
    this.length=length;

    ExpressionNode.markPathUsed(source);
    ExpressionNode.markPathUsed(start);
    ExpressionNode.markPathUsed(length);
  }

  /** Return number of arguments.
   */

  public int childCount() {
    // Two when no length was given, so only the source and start count as arguments.
    return length!=null ? 3 : 2;
  }

  /**
   * Validate node, to allow node to check if the expression is allowed.
   * It should also check if all sub nodes are allowed.
   * @param parser parser for query
   */

  public void validate(EjbQueryParser parser)
  throws EJBQueryParseException
  {
    // Children are validated before their types are read.
    this.source.validate(parser);
    this.start.validate(parser);

    // The source must report type 2, the same type this node returns from getType.
    if (source.getType() != 2)
      throw new EJBQueryParseException(
        "Expected string expression, not a "
        + typeName(source.getType())
        + " expression: '"
        + source.getText()
        + "'",
        source.getText()
      );

    // Start, and length when given, must report type 1.
    if (start.getType() != 1)
      throw new EJBQueryParseException(
        "Expected numeric expression, not a "
        + typeName(start.getType())
        + " expression: '"
        + start.getText()
        + "'",
        start.getText()
      );

    if (length!=null) {
      this.length.validate(parser);
      if (length.getType() != 1)
        throw new EJBQueryParseException(
          "Expected numeric expression, not a "
          + typeName(length.getType())
          + " expression: '"
          + length.getText()
          + "'",
          length.getText()
        );
    }
  }

  /**
   * Splays the child nodes, then this node.
   */

  public SplayNode splay(EjbQueryParser parser)
  throws EJBQueryParseException
  {
    // Each child is replaced by the node its splay returns, before this node is splayed.
    source=source.splay(parser);
    start=start.splay(parser);
    if (length!=null)
      length=length.splay(parser);
    return super.splay(parser);
  }

  /**
   * Return the type of the node
   */
  public int getType() {
    return 2;
  }
}
