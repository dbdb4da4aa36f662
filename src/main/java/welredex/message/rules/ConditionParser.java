package welredex.message.rules;

import java.util.Vector;

import welredex.message.rules.ExpressionNode.AndOrNode;
import welredex.message.rules.ExpressionNode.ArithNode;
import welredex.message.rules.ExpressionNode.BetweenNode;
import welredex.message.rules.ExpressionNode.BracketedNode;
import welredex.message.rules.ExpressionNode.CastNode;
import welredex.message.rules.ExpressionNode.CompareNode;
import welredex.message.rules.ExpressionNode.IdentifierNode;
import welredex.message.rules.ExpressionNode.InNode;
import welredex.message.rules.ExpressionNode.IsNullNode;
import welredex.message.rules.ExpressionNode.LikeNode;
import welredex.message.rules.ExpressionNode.NegateNode;
import welredex.message.rules.ExpressionNode.NotNode;
import welredex.message.rules.ExpressionNode.RefNode;
import welredex.message.rules.ExpressionNode.TokenNode;
import welredex.message.rules.ExpressionNode.UnaryNode;
import welredex.message.rules.Scanner.Token;

public class ConditionParser extends Parser implements ConditionTokenTypes, DataTypes {
  private Scanner.Token tokenEOI;

  ///////////////////////////////////////////////////////////////////////////
  // Public Interface
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This method is used to parse the "WHERE clause" portion of a query (that is, all of the
   * booleans).  The syntax is defined as follows:
   * NOT expression | expression (AND | OR) expression |
   * arithExpr (> | >= | < | <= | <> | =) arithExpr | arithExpr [NOT] BETWEEN arithExpr AND arithExpr |
   * (identifier | reference) IS [NOT] NULL | identifier [NOT] IN (literal {, literal}) |
   * identifier [NOT] LIKE string [ESCAPE char]
   */
  public ExpressionNode parseCondition(String in) throws ParserException {
    return (ExpressionNode) parse(in);
  }

  public Node parse(String in) throws ParserException {
    return defaultParse(in);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Parser implementation
  ///////////////////////////////////////////////////////////////////////////
  protected Scanner createScanner() {
    return new ConditionScanner();
  }

  protected Node parseExpression() throws ParserException {
    return parseExpr();
  }

  protected ExpressionNode parseExpr() throws ParserException {
    ExpressionNode rtn, expr1;
    Token token;

    switch (peekToken().id) {
      case NOT:
        nextToken();
        expr1 = parseBoolExpr();
        verifyBooleanParticipant(expr1);
        expr1 = new NotNode(expr1);
        break;
      default:
        expr1 = parseBoolExpr();
    }
    token = peekToken();
    // Check for OR/AND
    switch (token.id) {
      case AND:
      case OR:
        nextToken();
        // Parse the right-hand side of the AND/OR expression.
        ExpressionNode expr2 = parseExpr();

        verifyBooleanParticipant(expr1);
        verifyBooleanParticipant(expr2);

        // AND binds tighter than OR: X AND Y OR Z is (X AND Y) OR Z.
        if ((token.id == AND) && (expr2 instanceof AndOrNode) && ((AndOrNode) expr2).or)
          rtn = new AndOrNode(new AndOrNode(expr1, ((AndOrNode) expr2).lnode, false),
              ((AndOrNode) expr2).rnode, true);
        else
          rtn = new AndOrNode(expr1, expr2, token.id == OR);
        break;
      default:
        // Default clause. Just return expr1.
        rtn = expr1;
    }
    return rtn;
  }

  // BoolExpr          ::= ArithExpr ( > | >= | < | <= | <> | = ) ArithExpr |
  //                      ArithExpr [NOT] BETWEEN ArithExpr AND ArithExpr |
  //                      (Identifier | Reference) IS [NOT] NULL |
  //                      Identifier [NOT] IN (Literal {, Literal}) |
  //                      Identifier [NOT] LIKE StringLiteral [ESCAPE StringLiteral]
  private ExpressionNode parseBoolExpr() throws ParserException {
    ExpressionNode rtn, expr1, expr2, expr3;
    Vector list;
    Token token, arithToken;

    expr1 = parseArithExpr1();

    // Possible cross followed by ArithExpr
    token = peekToken();
    switch (token.id) {
      case CROSS:
      case DASH:
        nextToken();
        verifyArithmeticParticipant(expr1);
        expr2 = parseArithExpr();
        verifyArithmeticParticipant(expr2);
        expr1 = joinArith(expr1, token, expr2);
        break;
      default:
        break;
    }

    token = peekToken();

    switch (token.id) {
      case GT:
      case GE:
      case LT:
      case LE:
        nextToken();

        expr2 = parseArithExpr1();

        // Possible cross followed by ArithExpr
        arithToken = peekToken();
        switch (arithToken.id) {
          case CROSS:
          case DASH:
            nextToken();
            verifyArithmeticParticipant(expr2);
            expr3 = parseArithExpr();
            verifyArithmeticParticipant(expr3);
            expr2 = joinArith(expr2, arithToken, expr3);
            break;
          default:
            break;
        }

        verifyArithmeticParticipant(expr1);
        verifyArithmeticParticipant(expr2);

        return new CompareNode(expr1, expr2, (token.id == GT) || (token.id == GE),
            ((token.id == GE) || (token.id == LE)), ((token.id == LT) || (token.id == LE)));

      case EQ:
      case NE:
        nextToken();

        expr2 = parseArithExpr1();

        // Possible cross followed by ArithExpr
        arithToken = peekToken();
        switch (arithToken.id) {
          case CROSS:
          case DASH:
            nextToken();
            verifyArithmeticParticipant(expr2);
            expr3 = parseArithExpr();
            verifyArithmeticParticipant(expr3);
            expr2 = joinArith(expr2, arithToken, expr3);
            break;
          default:
            break;
        }

        return new CompareNode(expr1, expr2, token.id == NE, token.id == EQ, token.id == NE);

      case BETWEEN:
        nextToken();

        expr2 = parseArithExpr1();

        // Possible cross followed by ArithExpr
        token = peekToken();
        switch (token.id) {
          case CROSS:
          case DASH:
            nextToken();
            verifyArithmeticParticipant(expr2);
            expr3 = parseArithExpr();
            verifyArithmeticParticipant(expr3);
            expr2 = joinArith(expr2, token, expr3);
            break;
          default:
            break;
        }

        matchToken(AND);
        expr3 = parseArithExpr1();

        // Possible cross followed by ArithExpr
        token = peekToken();
        switch (token.id) {
          case CROSS:
          case DASH:
            nextToken();
            verifyArithmeticParticipant(expr3);
            ExpressionNode expr4 = parseArithExpr();
            verifyArithmeticParticipant(expr4);
            expr3 = joinArith(expr3, token, expr4);
            break;
          default:
            break;
        }

        verifyArithmeticParticipant(expr1);
        verifyArithmeticParticipant(expr2);
        verifyArithmeticParticipant(expr3);

        return new BetweenNode(expr1, expr2, expr3);

      case IN:
        nextToken();
        if (!(expr1 instanceof IdentifierNode)) {
          unexpected(token);
          return null;
        }
        matchToken(LBRAC);
        token = peekToken();
        expr2 = parseArithElement();
        if (!(expr2 instanceof TokenNode)) {
          unexpected(token);
          list = null;
        } else if (peekToken().id == COMMA) {
          nextToken();
          list = parseList();
          list.add(expr2);
        } else {
          list = new Vector();
          list.add(expr2);
        }
        matchToken(RBRAC);
        return new InNode(expr1, list);

      case IS:
        nextToken();
        if (!(expr1 instanceof IdentifierNode) && !(expr1 instanceof RefNode)) {
          unexpected(token);
          return null;
        }
        boolean notNull = false;
        token = nextToken();
        if (token.id == NOT) {
          token = nextToken();
          notNull = true;
        }
        if (token.id != NULL) {
          unexpected(token);
          return null;
        }

        UnaryNode node = new IsNullNode(expr1);
        if (notNull)
          node = new NotNode(node);
        return node;

      case LIKE:
        nextToken();

        if (!(expr1 instanceof IdentifierNode)) {
          unexpected(token);
          rtn = null;
        } else {
          token = nextToken();
          if (token.id != QUOTED) {
            unexpected(token);
            rtn = null;
          } else {
            if (peekToken().id == ESCAPE) {
              nextToken();
              Token t = nextToken();
              if ((t.id != QUOTED) || (t.value.length() != 3)) {
                unexpected(t);
                rtn = null;
              } else {
                rtn = new LikeNode(expr1, token.value, t.value.charAt(1));
              }
            } else {
              rtn = new LikeNode(expr1, token.value, '\u0000');
            }
          }
        }
        return rtn;

      case NOT:
        nextToken();
        token = nextToken();
        if (token.id == LIKE) {
          if (!(expr1 instanceof IdentifierNode)) {
            unexpected(token);
            return null;
          }

          token = nextToken();
          if (token.id != QUOTED) {
            unexpected(token);
            rtn = null;
          } else {
            if (peekToken().id == ESCAPE) {
              nextToken();
              Token t = nextToken();
              if ((t.id != QUOTED) || (t.value.length() != 3)) {
                unexpected(t);
                rtn = null;
              } else {
                rtn = new LikeNode(expr1, token.value, t.value.charAt(1));
              }
            } else {
              rtn = new LikeNode(expr1, token.value, '\u0000');
            }
          }
          return new NotNode(rtn);
        } else if (token.id == IN) {
          if (!(expr1 instanceof IdentifierNode)) {
            unexpected(token);
            return null;
          }
          matchToken(LBRAC);
          token = peekToken();
          expr2 = parseArithElement();
          if (!(expr2 instanceof TokenNode)) {
            unexpected(token);
            list = null;
          } else if (peekToken().id == COMMA) {
            nextToken();
            list = parseList();
            list.add(expr2);
          } else {
            list = new Vector();
            list.add(expr2);
          }
          matchToken(RBRAC);
          return new NotNode(new InNode(expr1, list));
        } else if (token.id == BETWEEN) {
          expr2 = parseArithExpr1();

          // Possible cross followed by ArithExpr
          token = peekToken();
          switch (token.id) {
            case CROSS:
            case DASH:
              nextToken();
              verifyArithmeticParticipant(expr2);
              expr3 = parseArithExpr();
              verifyArithmeticParticipant(expr3);
              expr2 = joinArith(expr2, token, expr3);
              break;
            default:
              break;
          }

          matchToken(AND);
          expr3 = parseArithExpr1();

          // Possible cross followed by ArithExpr
          token = peekToken();
          switch (token.id) {
            case CROSS:
            case DASH:
              nextToken();
              verifyArithmeticParticipant(expr3);
              ExpressionNode expr4 = parseArithExpr();
              verifyArithmeticParticipant(expr4);
              expr3 = joinArith(expr3, token, expr4);
              break;
            default:
              break;
          }

          verifyArithmeticParticipant(expr1);
          verifyArithmeticParticipant(expr2);
          verifyArithmeticParticipant(expr3);

          return new NotNode(new BetweenNode(expr1, expr2, expr3));
        }

        unexpected(token);
        return null;

      default:
        return expr1;
    }
  }

  private ExpressionNode parsePatternExpr(ExpressionNode leftNode) throws ParserException {
    ExpressionNode node;
    Token token = nextToken();
    if (token.id != QUOTED) {
      unexpected(token);
      return null;
    }

    if (peekToken().id == ESCAPE) {
      nextToken();
      Token t = nextToken();
      if ((t.id != QUOTED) || (t.value.length() != 3)) {
        unexpected(t);
        return null;
      }
      node = new LikeNode(leftNode, token.value, t.value.charAt(1));
    } else {
      node = new LikeNode(leftNode, token.value, '\u0000');
    }
    return node;
  }

  private Vector parseList() throws ParserException {
    Vector rtn;
    Token token = peekToken();
    ExpressionNode expr = parseArithElement();
    if (!(expr instanceof TokenNode)) {
      unexpected(token);
      return null;
    }
    if (peekToken().id == COMMA) {
      nextToken();
      rtn = parseList();
      rtn.add(expr);
    } else {
      rtn = new Vector();
      rtn.add(expr);
    }
    return rtn;
  }

  private ExpressionNode parseArithExpr() throws ParserException {
    ExpressionNode node1 = parseArithExpr1();
    Token token = peekToken();
    switch (token.id) {
      case CROSS:
      case DASH:
        nextToken();

        verifyArithmeticParticipant(node1);

        ExpressionNode node2 = parseArithExpr();

        verifyArithmeticParticipant(node2);

        return joinArith(node1, token, node2);
      default:
        return node1;
    }
  }

  private ExpressionNode parseArithExpr1() throws ParserException {
    Token token;

    ExpressionNode node1;
    switch (peekToken().id) {
      case DASH:
        nextToken();

        node1 = parseArithElement();

        verifyArithmeticParticipant(node1);

        node1 = new NegateNode(node1);

        break;
      case CROSS:
        nextToken();

        node1 = parseArithElement();

        verifyArithmeticParticipant(node1);

        break;
      default:
        node1 = parseArithElement();
    }

    // Possible star, slash followed by ArithExpr
    token = peekToken();
    switch (token.id) {
      case STAR:
      case SLASH:
        nextToken();
        verifyArithmeticParticipant(node1);
        ExpressionNode node2 = parseArithExpr1();
        verifyArithmeticParticipant(node2);
        return joinArith(node1, token, node2);

      default:
        return node1;
    }
  }

  // Joins left op right, right holding the rest of the chain (b - c of a - b - c): left goes
  // below the leftmost operator of op's level in right, so that + - and * / group from the left,
  // (a - b) - c and (a / b) * c.
  private ExpressionNode joinArith(ExpressionNode left, Token op, ExpressionNode right) {
    ExpressionNode node = right;
    ArithNode parent = null;
    while ((node instanceof ArithNode) && ((((ArithNode) node).opid >= STAR) == (op.id >= STAR))) {
      parent = (ArithNode) node;
      node = parent.lnode;
    }
    if (parent == null) return new ArithNode(left, right, op);
    parent.lnode = new ArithNode(left, node, op);
    return right;
  }

  private ExpressionNode parseArithExpr2() throws ParserException {
    ExpressionNode node;
    switch (peekToken().id) {
      case CROSS:
        nextToken();

        node = parseArithElement();
        verifyArithmeticParticipant(node);

        break;
      case DASH:
        nextToken();

        node = parseArithElement();
        verifyArithmeticParticipant(node);

        node = new NegateNode(node);

        break;
      default:
        node = parseArithElement();
    }
    return node;
  }

  private ExpressionNode parseArithElement() throws ParserException {
    Token token = nextToken();
    switch (token.id) {
      case INTEGER: // exact numeric literal
        return new TokenNode(TYPE_EXACT_NUMERIC, token.value);
      case QUOTED: // string literal
        return new TokenNode(TYPE_STRING, token.value);
      case FLOAT:
        return new TokenNode(TYPE_APPROX_NUMERIC, token.value);
      case NUMERIC:
        return new TokenNode(TYPE_APPROX_NUMERIC, token.value);
      case IDENTIFIER: // identifier, optionally followed by .identifier references
        ExpressionNode node = new IdentifierNode(token.value);
        while (peekToken().id == DOT) {
          nextToken();
          token = nextToken();
          if (token.id != IDENTIFIER) {
            unexpected(token);
            return null;
          }
          node = new RefNode(node, new IdentifierNode(token.value));
        }
        return node;
      case TRUE:
        return new TokenNode(TYPE_BOOLEAN, token.value);
      case FALSE:
        return new TokenNode(TYPE_BOOLEAN, token.value);
      case CAST:
        matchToken(LBRAC);
        node = parseExpr();
        matchToken(AS);
        token = nextToken();
        if (token.id != IDENTIFIER) {
          unexpected(token);
          return null;
        }
        matchToken(RBRAC);
        return new CastNode(node, new IdentifierNode(token.value));
      case LBRAC:
        ExpressionNode rtn = parseExpr();
        matchToken(RBRAC);
        return new BracketedNode(rtn);
      default:
        unexpected(token);
        return null;
    }
  }

  // Only untyped and numeric expressions take part in arithmetic.
  private void verifyArithmeticParticipant(ExpressionNode node) throws ParserException {
    switch (node.getType()) {
      case TYPE_UNTYPED:
      case TYPE_EXACT_NUMERIC:
      case TYPE_APPROX_NUMERIC:
        return;
      default:
        throw new ParserException("Type of expression cannot be used in an arithmetic operation");
    }
  }

  // Only untyped and boolean expressions take part in boolean operations.
  private void verifyBooleanParticipant(ExpressionNode node) throws ParserException {
    switch (node.getType()) {
      case TYPE_UNTYPED:
      case TYPE_BOOLEAN:
        return;
      default:
        throw new ParserException("Type of expression cannot be used in a boolean operation");
    }
  }

  /**
   * This subclass of the SQL Scanner adds the ">=", "<=" and "<>" tokens.
   * It also adds the tokens that we need to denote different types of numbers,
   * i.e., floats vs. decimals vs. integers.
   */
  class ConditionScanner extends Scanner {
    public Scanner.Token nextToken() throws ParserException {
      return defaultNextToken();
    }

    protected Token scanNumber(char ch) throws ParserException {
      // Integers become exact literals, numbers with a decimal point become
      // NUMERICs and numbers with an exponent become FLOATs.
      StringBuffer sbuf = new StringBuffer();

      boolean seenPoint = false;
      boolean seenExponent = false;

      sbuf.append(ch);

      while ((index < in.length()) && Character.isDigit(in.charAt(index))) {
        sbuf.append(in.charAt(index++));
      }

      if ((index < in.length()) && !seenPoint && (in.charAt(index) == '.')) {
        sbuf.append('.');
        index++;
        seenPoint = true;
      }

      while ((index < in.length()) && !seenExponent) {
        char expch = in.charAt(index);

        if (Character.toUpperCase(expch) == 'E') {
          sbuf.append('E');
          index++;

          seenExponent = true;
          seenPoint = true;

          if ((index < in.length()) && (in.charAt(index) == '-')) {
            sbuf.append('-');
            index++;
          }

          while ((index < in.length()) && Character.isDigit(in.charAt(index))) {
            sbuf.append(in.charAt(index++));
          }

          break;
        }

        if (Character.isDigit(expch)) {
          sbuf.append(expch);
          index++;
          continue;
        }

        if (seenPoint) break;

        if (expch == '.') {
          sbuf.append('.');
          index++;
          seenPoint = true;

          while ((index < in.length()) && Character.isDigit(in.charAt(index))) {
            sbuf.append(in.charAt(index++));
          }

          if (index < in.length()) {
            char peek = in.charAt(index);
            if (Character.toUpperCase(peek) == 'E') {
              seenExponent = true;
              sbuf.append('E');
              index++;

              if ((index < in.length()) && (in.charAt(index) == '-')) {
                sbuf.append('-');
                index++;
              }

              while ((index < in.length()) && (Character.isDigit(in.charAt(index)))) {
                sbuf.append(in.charAt(index++));
              }
            }
          }
          break;
        }
        break;
      }

      String numval = sbuf.toString();
      if (seenExponent) return new Token(FLOAT, numval);
      else if (seenPoint) return new Token(NUMERIC, numval);
      return new Token(INTEGER, numval);
    }

    protected Token scanOther(char ch) throws ParserException {
      if (ch == '>') {
        if (index >= in.length()) return tokenGT;
        if (in.charAt(index) == '=') {
          index++;
          return tokenGE;
        }
        return tokenGT;
      } else if (ch == '<') {
        if (index >= in.length()) return tokenLT;
        char ch2 = in.charAt(index);
        if (ch2 == '=') {
          index++;
          return tokenLE;
        } else if (ch2 == '>') {
          index++;
          return tokenNE;
        } else return tokenLT;
      }

      return super.scanOther(ch);
    }
  }

  Token tokenGT = scanner.addReserved(GT, ">");
  Token tokenGE = scanner.addReserved(GE, ">=");
  Token tokenLT = scanner.addReserved(LT, "<");
  Token tokenLE = scanner.addReserved(LE, "<=");
  Token tokenNE = scanner.addReserved(NE, "<>");
  private Token tokenNOT = scanner.addReserved(NOT, "NOT");

  {
    scanner.addReserved(COMMA, ",");
    scanner.addReserved(LBRAC, "(");
    scanner.addReserved(RBRAC, ")");
    scanner.addReserved(CROSS, "+");
    scanner.addReserved(DASH, "-");
    scanner.addReserved(STAR, "*");
    scanner.addReserved(SLASH, "/");
    scanner.addReserved(EQ, "=");
    scanner.addReserved(IS, "IS");
    scanner.addReserved(NULL, "NULL");
    scanner.addReserved(TRUE, "TRUE");
    scanner.addReserved(FALSE, "FALSE");
    scanner.addReserved(OR, "OR");
    scanner.addReserved(AND, "AND");
    scanner.addReserved(BETWEEN, "BETWEEN");
    scanner.addReserved(IN, "IN");
    scanner.addReserved(ESCAPE, "ESCAPE");
    scanner.addReserved(LIKE, "LIKE");
    scanner.addReserved(DOT, ".");
    scanner.addReserved(CAST, "CAST");
    scanner.addReserved(AS, "AS");
  }
}

interface ConditionTokenTypes extends Scanner.TokenTypes {
  int COMMA = 4;
  int LBRAC = 5;
  int RBRAC = 6;
  int GT = 7;
  int GE = 8;
  int LT = 9;
  int LE = 10;
  int NE = 11;
  int BETWEEN = 12;
  int AND = 13;
  int OR = 14;
  int EQ = 15;
  int CROSS = 16;
  int DASH = 17;
  int STAR = 18;
  int SLASH = 19;
  int IS = 20;
  int NULL = 21;
  int TRUE = 22;
  int FALSE = 23;
  int IN = 24;
  int ESCAPE = 25;
  int LIKE = 26;
  int FLOAT = 27;
  int NUMERIC = 28;
  int NOT = 29;
  int DOT = 30;
  int CAST = 31;
  int AS = 32;
}
