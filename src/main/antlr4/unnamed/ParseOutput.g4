/*
 * Structured-text parser. ProgramCompiler and StructuredTextChecker read the tree by child
 * position, so the shapes here are fixed: binary operators are [operand, operator token, operand],
 * a statement that ends in ';' has two children, every call sits alone under a 'with' node, a
 * function call is [name rule holding the keyword, '(', argument wrapper, ')'], and a loop with an
 * empty body has its closing keyword where the body would be.
 */
parser grammar ParseOutput;

options { tokenVocab = TextGrammarLexer; }

program : statementList? EOF ;

// Compound statements may stand without a ';'; a ';' of its own is skipped by the compiler.
statementList
	: ( statement
	  | ifStatement
	  | caseStatement
	  | forStatement
	  | whileStatement
	  | repeatStatement
	  | SEMI
	  )+
	;

statement
	: ( assignment
	  | exitStatement
	  | continueStatement
	  | returnStatement
	  | callStatement
	  ) SEMI
	;

assignment : tagAccess ASSIGN expression ;

callStatement : expression ;

exitStatement : EXIT ;

continueStatement : CONTINUE ;

returnStatement : RETURN ;

ifStatement : IF conditionalBlock (ELSIF conditionalBlock)* (ELSE statementList?)? END_IF ;

conditionalBlock : expression THEN statementList? ;

caseStatement : CASE expression OF (caseLabel COLON statementList?)+ (ELSE statementList?)? END_CASE ;

caseLabel
	: caseLabel COMMA caseLabel           # caseList
	| caseConstant RANGE caseConstant     # caseRange
	| caseConstant                        # caseValue
	;

caseConstant : (PLUS | MINUS)? INTEGER ;

forStatement : FOR tagAccess ASSIGN expression TO expression (BY expression)? DO statementList? END_FOR ;

whileStatement : WHILE expression DO statementList? END_WHILE ;

repeatStatement : REPEAT statementList? UNTIL expression END_REPEAT ;

expression : expr ;

// Alternatives listed first bind tighter. A minus before a power applies to the whole power, and
// a signed integer is one literal, so "BY -1" is a constant step.
expr
	: expr (POWER | CARET) expr                                  # powerExpression
	| MINUS expr (POWER | CARET) expr                            # negatedPower
	| (PLUS | MINUS)? INTEGER                                    # integerLiteral
	| (PLUS | MINUS)? REAL                                       # realLiteral
	| MINUS expr                                                 # negation
	| NOT expr                                                   # notExpression
	| expr (STAR | SLASH | MOD | PERCENT | BACKSLASH) expr       # multiplicativeExpression
	| expr (PLUS | MINUS) expr                                   # additiveExpression
	| expr (LT | GT | LE | GE) expr                              # relationalExpression
	| expr (EQ | NE) expr                                        # equalityExpression
	| expr (AND | AMP) expr                                      # andExpression
	| expr XOR expr                                              # xorExpression
	| expr OR expr                                               # orExpression
	| TIME_LITERAL                                               # timeLiteral
	| STRING                                                     # stringLiteral
	| TRUE                                                       # trueLiteral
	| FALSE                                                      # falseLiteral
	| LPAREN expression RPAREN                                   # parenthesizedExpression
	| ( mathFunction
	  | stringFunction
	  | systemInstruction
	  | functionBlockCall
	  | inlineCode
	  )                                                          # with
	| tagAccess                                                  # primaryExpression
	;

// Tag references. The root of a structure path is the identifier token itself, followed
// directly by its parts; an indexed member is a namePart.
tagAccess
	: tagAccess DOT INTEGER                                      # bitAccess
	| ID arrayIndex (structureMember | namePart)+                # arrayMemberAccess
	| ID structureMember* namePart (structureMember | namePart)* # memberAccess
	| ID arrayIndex                                              # arrayAccess
	| ID (DOT ID)+                                               # qualifiedVariable
	| ID                                                         # variable
	;

arrayIndex
	: LBRACK expression RBRACK                                   # index
	| LBRACK expression COMMA expression RBRACK                  # doubleIndex
	;

structureMember : DOT ID ;

namePart : structureMember arrayIndex ;

// The parts of a structure path as one sequence; paths themselves hold their parts directly.
structureParts : (structureMember | namePart | arrayIndex)+ ;

mathFunction : mathFunctionName LPAREN callArguments RPAREN ;

stringFunction : stringFunctionName LPAREN callArguments RPAREN ;

systemInstruction : systemInstructionName LPAREN callArguments RPAREN ;

functionBlockCall : tagAccess LPAREN (namedArgumentList | argumentList) RPAREN ;

inlineCode : inlineCodeName LPAREN RPAREN ;

callArguments
	: namedArgumentList                                          # namedCall
	| argumentList                                               # positionalCall
	;

// Empty places are allowed: "a,,b", "a," and ",b"; an empty list is an empty node.
argumentList : argument? (COMMA argument?)* ;

argument : expression ;

namedArgumentList : ID ASSIGN expression (COMMA ID ASSIGN expression)* ;

mathFunctionName
	: PI | E | DEG | RAD | SIN | COS | TAN | ASIN | ACOS | ATAN | SINR | COSR | TANR
	| ASINR | ACOSR | ATANR | FLOOR | CEIL | MROUND | MROUNDUP | MROUNDDN | TRUNCATE
	| LOG | LN | ABS | INV | SQRT | RANDOM | MIN | MAX | AVG | MEDIAN | STDDEV
	| AND | OR | XOR
	;

stringFunctionName
	: LEN | LEFT | RIGHT | MID | CONCAT | INSERT | DELETE | REPLACE | FIND | FIND_HEX
	| COMPARE | STRING_TO_NUM | NUM_TO_STRING | STRING_TO_ARRAY | ARRAY_TO_STRING
	;

systemInstructionName
	: FALLING_EDGE | RISING_EDGE | LIMIT | SEL | SUM_SELECTED
	| ARRAY_BCOPY | ARRAY_MEDIAN | ARRAY_MIN | ARRAY_MAX | ARRAY_COUNT_GT | ARRAY_COUNT_LT
	| ARRAY_STDDEV | ARRAY_SUM | ARRAY_AVG | ARRAY_FILL | ARRAY_SHR | ARRAY_SHL | ARRAY_ROR
	| ARRAY_ROL | ARRAY_COPY | ARRAY_PACK_BOOL | ARRAY_PACK_8_16 | ARRAY_PACK_8_32
	| ARRAY_PACK_16_32 | ARRAY_UNPACK_BOOL | ARRAY_UNPACK_16_8 | ARRAY_UNPACK_32_8
	| ARRAY_UNPACK_32_16 | BCOPY | INT_TO_REAL | REAL_TO_INT | BOOL_TO_INT | SHL | SHR | ROL
	| ROR | ABSENC_32 | ABSENC_64 | ABSENC_128 | ABSENC_180 | ABSENC_256 | ABSENC_360
	| ABSENC_512 | ABSENC_720 | ABSENC_1024 | ABSENC_2048 | ABSENC_4096 | PACK_BITS
	| PACK_8_16 | PACK_8_32 | PACK_16_32 | UNPACK_BITS | UNPACK_16_8 | UNPACK_32_8
	| UNPACK_32_16 | SIGNMAG_TO_TWOS | TWOS_TO_SIGNMAG
	;

inlineCodeName : CALL_TASK | UDI ;
