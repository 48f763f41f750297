/*
 * Gives numeric ids to the parse-tree node kinds and a name for each one. Each id is also the
 * position of its name in jjtNodeName, so that a node's id looks up its printable name. For
 * example, JJTEQUALS is 22 and jjtNodeName[22] is "Equals". Adding or reordering a kind means
 * changing the constant and the array entry together.
 */
package org.renvivel.oca.parser;

/**
 * Ids and names of the parse tree nodes.
 * 
 */
public interface OcaParserTreeConstants
{
  int JJTSTART = 0;
  /**
   * Id 1 belongs to the "void" entry rather than to a visitable node kind, so no visitor method in
   * the document corresponds to it.
   */
  int JJTVOID = 1;
  int JJTIFSTATEMENT = 2;
  int JJTEXECUTE = 3;
  int JJTSELECTEXECUTESTATEMENT = 4;
  int JJTSELECTASSOCIATESTATEMENT = 5;
  int JJTALTERNATIVES = 6;
  int JJTPREFERENCES = 7;
  int JJTACTIONRULE = 8;
  int JJTMINRET = 9;
  int JJTMAXRET = 10;
  int JJTPARITY = 11;
  int JJTRECIPE = 12;
  int JJTPRODUCT = 13;
  int JJTPRODUCTKEYWORDDEFINITION = 14;
  int JJTPRODUCTKEYWORD = 15;
  int JJTPRIORITY = 16;
  int JJTMETAKEYWORDDEFINITION = 17;
  int JJTMETAKEYWORD = 18;
  int JJTLOGICALOR = 19;
  int JJTLOGICALAND = 20;
  int JJTLOGICALNOT = 21;
  int JJTEQUALS = 22;
  int JJTPOSSIBLYEQUALS = 23;
  int JJTNOTEQUALS = 24;
  int JJTLESSTHAN = 25;
  int JJTGREATERTHAN = 26;
  int JJTLESSTHANOREQUAL = 27;
  int JJTGREATERTHANOREQUAL = 28;
  int JJTLIKE = 29;
  int JJTIS = 30;
  int JJTBETWEEN = 31;
  int JJTTRYBETWEEN = 32;
  int JJTREGEXP = 33;
  int JJTADDITION = 34;
  int JJTSUBTRACTION = 35;
  int JJTMULTIPLICATION = 36;
  int JJTDIVISION = 37;
  int JJTREMAINDER = 38;
  int JJTKEYWORD = 39;
  int JJTINPUTFILEKEYWORD = 40;
  int JJTINTCONST = 41;
  int JJTFLOATCONST = 42;
  int JJTBOOLEANCONST = 43;
  int JJTSTRINGCONST = 44;
  int JJTTYPECONST = 45;


  /**
   * The array must keep one entry for each id from 0 to 45, in id order. It holds 46 names, and a
   * missing or shifted entry would mislabel every later node kind.
   */
  String[] jjtNodeName = {
    "Start",
    "void",
    "IfStatement",
    "Execute",
    "SelectExecuteStatement",
    "SelectAssociateStatement",
    "Alternatives",
    "Preferences",
    "ActionRule",
    "MinRet",
    "MaxRet",
    "Parity",
    "Recipe",
    "Product",
    "ProductKeywordDefinition",
    "ProductKeyword",
    "Priority",
    "MetaKeywordDefinition",
    "MetaKeyword",
    "LogicalOr",
    "LogicalAnd",
    "LogicalNot",
    "Equals",
    "PossiblyEquals",
    "NotEquals",
    "LessThan",
    "GreaterThan",
    "LessThanOrEqual",
    "GreaterThanOrEqual",
    "Like",
    "Is",
    "Between",
    "TryBetween",
    "Regexp",
    "Addition",
    "Subtraction",
    "Multiplication",
    "Division",
    "Remainder",
    "Keyword",
    "InputFileKeyword",
    "IntConst",
    "FloatConst",
    "BooleanConst",
    "StringConst",
    "TypeConst",
  };

}
