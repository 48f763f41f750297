package org.renvivel.oca.parser;

/**
 * Token literal values and constants.
 */
public interface OcaParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 8;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 9;
  /** RegularExpression Id. */
  int IF = 11;
  /** RegularExpression Id. */
  int THEN = 12;
  /** RegularExpression Id. */
  int OR = 13;
  /** RegularExpression Id. */
  int AND = 14;
  /** RegularExpression Id. */
  int LIKE = 15;
  /** RegularExpression Id. */
  int EXECUTE = 16;
  /** RegularExpression Id. */
  int SELECT = 17;
  /** RegularExpression Id. */
  int FROM = 18;
  /** RegularExpression Id. */
  int WHERE = 19;
  /** RegularExpression Id. */
  int GROUP = 20;
  /** RegularExpression Id. */
  int CLUSTER = 21;
  /** RegularExpression Id. */
  int BY = 22;
  /** RegularExpression Id. */
  int MIN_RET = 23;
  /** RegularExpression Id. */
  int MAX_RET = 24;
  /** RegularExpression Id. */
  int PARITY = 25;
  /** RegularExpression Id. */
  int ODD = 26;
  /** RegularExpression Id. */
  int EVEN = 27;
  /** RegularExpression Id. */
  int AS = 28;
  /** RegularExpression Id. */
  int RECIPE = 29;
  /** RegularExpression Id. */
  int PRODUCT = 30;
  /** RegularExpression Id. */
  int ACTION = 31;
  /** RegularExpression Id. */
  int FILE = 32;
  /** RegularExpression Id. */
  int INPUT_FILE = 33;
  /** RegularExpression Id. */
  int INPUT_FILES = 34;
  /** RegularExpression Id. */
  int CALIB_FILES = 35;
  /** RegularExpression Id. */
  int RAW_FILES = 36;
  /** RegularExpression Id. */
  int IS = 37;
  /** RegularExpression Id. */
  int BETWEEN = 38;
  /** RegularExpression Id. */
  int TRY_BETWEEN = 39;
  /** RegularExpression Id. */
  int REGEXP = 40;
  /** RegularExpression Id. */
  int UNDEFINED = 41;
  /** RegularExpression Id. */
  int INTEGER = 42;
  /** RegularExpression Id. */
  int FLOAT = 43;
  /** RegularExpression Id. */
  int BOOLEAN = 44;
  /** RegularExpression Id. */
  int STRING = 45;
  /** RegularExpression Id. */
  int NOT = 46;
  /** RegularExpression Id. */
  int CLOSEST = 47;
  /** RegularExpression Id. */
  int INPUT = 48;
  /** RegularExpression Id. */
  int PRIORITY = 49;
  /** RegularExpression Id. */
  int ALTERNATIVES = 50;
  /** RegularExpression Id. */
  int MIN_OF = 51;
  /** RegularExpression Id. */
  int MAX_OF = 52;
  /** RegularExpression Id. */
  int AVG_OF = 53;
  /** RegularExpression Id. */
  int PREFERENCES = 54;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 55;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 56;
  /** RegularExpression Id. */
  int HEX_LITERAL = 57;
  /** RegularExpression Id. */
  int OCTAL_LITERAL = 58;
  /** RegularExpression Id. */
  int FLOATING_POINT_LITERAL = 59;
  /** RegularExpression Id. */
  int EXPONENT = 60;
  /** RegularExpression Id. */
  int BOOLEAN_LITERAL = 61;
  /** RegularExpression Id. */
  int CHARACTER_LITERAL = 62;
  /** RegularExpression Id. */
  int STRING_LITERAL = 63;
  /** RegularExpression Id. */
  int UPPERCASE_LETTER = 64;
  /** RegularExpression Id. */
  int LOWERCASE_LETTER = 65;
  /** RegularExpression Id. */
  int LETTER = 66;
  /** RegularExpression Id. */
  int DIGIT = 67;
  /** RegularExpression Id. */
  int KEYWORD = 68;
  /** RegularExpression Id. */
  int IDENTIFIER = 69;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 1;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 2;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "\"//\"",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "<token of kind 10>",
    "\"if\"",
    "\"then\"",
    "\"or\"",
    "\"and\"",
    "\"like\"",
    "\"execute\"",
    "\"select\"",
    "\"from\"",
    "\"where\"",
    "\"group\"",
    "\"cluster\"",
    "\"by\"",
    "\"minRet\"",
    "\"maxRet\"",
    "\"parity\"",
    "\"odd\"",
    "\"even\"",
    "\"as\"",
    "\"recipe\"",
    "\"product\"",
    "\"action\"",
    "\"file\"",
    "\"inputFile\"",
    "\"inputFiles\"",
    "\"calibFiles\"",
    "\"rawFiles\"",
    "\"is\"",
    "\"between\"",
    "\"tryBetween\"",
    "\"regexp\"",
    "\"undefined\"",
    "\"integer\"",
    "\"float\"",
    "\"boolean\"",
    "\"string\"",
    "\"not\"",
    "\"closest\"",
    "\"input\"",
    "\"priority\"",
    "\"alternatives\"",
    "\"minOf\"",
    "\"maxOf\"",
    "\"avgOf\"",
    "\"preferences\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<BOOLEAN_LITERAL>",
    "<CHARACTER_LITERAL>",
    "<STRING_LITERAL>",
    "<UPPERCASE_LETTER>",
    "<LOWERCASE_LETTER>",
    "<LETTER>",
    "<DIGIT>",
    "<KEYWORD>",
    "<IDENTIFIER>",
    "\",\"",
    "\";\"",
    "\"{\"",
    "\"}\"",
    "\"(\"",
    "\")\"",
    "\"=\"",
    "\"==\"",
    "\"?=\"",
    "\"!=\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\".\"",
  };

}
