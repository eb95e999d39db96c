/*
 * Tokens of the structured-text language. The order of the rules fixes the token numbers that the
 * compiler and the checker test: ';' is 6, OR 10, XOR 11, AND 13, ELSIF 17, ELSE 20, BY 26 and
 * END_CASE 37, and the function keywords take 57 to 163, the codes of their Instruction entries,
 * so that a keyword's token type is its instruction code. Each keyword is a rule of one upper-case
 * literal, which is the name Instruction reads from the vocabulary. Identifiers (ID) follow at 164.
 * Comments and white space are hidden, so character offsets stay those of the source.
 */
lexer grammar TextGrammarLexer;

options { caseInsensitive = true; }

ASSIGN : ':=' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
COLON : ':' ;
SEMI : ';' ;
LBRACK : '[' ;
RBRACK : ']' ;
DOT : '.' ;
OR : 'OR' ;
XOR : 'XOR' ;
AMP : '&' ;
AND : 'AND' ;
NOT : 'NOT' ;
IF : 'IF' ;
THEN : 'THEN' ;
ELSIF : 'ELSIF' ;
END_IF : 'END_IF' ;
CASE : 'CASE' ;
ELSE : 'ELSE' ;
OF : 'OF' ;
FOR : 'FOR' ;
TO : 'TO' ;
DO : 'DO' ;
END_FOR : 'END_FOR' ;
BY : 'BY' ;
WHILE : 'WHILE' ;
END_WHILE : 'END_WHILE' ;
REPEAT : 'REPEAT' ;
UNTIL : 'UNTIL' ;
END_REPEAT : 'END_REPEAT' ;
EXIT : 'EXIT' ;
CONTINUE : 'CONTINUE' ;
RETURN : 'RETURN' ;
TRUE : 'TRUE' ;
FALSE : 'FALSE' ;
END_CASE : 'END_CASE' ;
RANGE : '..' ;
EQ : '=' ;
NE : '<>' ;
LT : '<' ;
GT : '>' ;
LE : '<=' ;
GE : '>=' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
MOD : 'MOD' ;
PERCENT : '%' ;
BACKSLASH : '\\' ;
POWER : '**' ;
CARET : '^' ;

WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
BLOCK_COMMENT : '(*' .*? '*)' -> channel(HIDDEN) ;
LINE_COMMENT : '//' ~[\r\n]* -> channel(HIDDEN) ;

// function keywords, in the order of their instruction codes 57 (0x39) to 163 (0xa3)
FALLING_EDGE : 'FALLING_EDGE' ;
RISING_EDGE : 'RISING_EDGE' ;
PI : 'PI' ;
E : 'E' ;
DEG : 'DEG' ;
RAD : 'RAD' ;
SIN : 'SIN' ;
COS : 'COS' ;
TAN : 'TAN' ;
ASIN : 'ASIN' ;
ACOS : 'ACOS' ;
ATAN : 'ATAN' ;
SINR : 'SINR' ;
COSR : 'COSR' ;
TANR : 'TANR' ;
ASINR : 'ASINR' ;
ACOSR : 'ACOSR' ;
ATANR : 'ATANR' ;
FLOOR : 'FLOOR' ;
CEIL : 'CEIL' ;
MROUND : 'MROUND' ;
MROUNDUP : 'MROUNDUP' ;
MROUNDDN : 'MROUNDDN' ;
TRUNCATE : 'TRUNCATE' ;
LOG : 'LOG' ;
LN : 'LN' ;
ABS : 'ABS' ;
INV : 'INV' ;
SQRT : 'SQRT' ;
RANDOM : 'RANDOM' ;
MIN : 'MIN' ;
MAX : 'MAX' ;
AVG : 'AVG' ;
MEDIAN : 'MEDIAN' ;
STDDEV : 'STDDEV' ;
LEN : 'LEN' ;
LEFT : 'LEFT' ;
RIGHT : 'RIGHT' ;
MID : 'MID' ;
CONCAT : 'CONCAT' ;
INSERT : 'INSERT' ;
DELETE : 'DELETE' ;
REPLACE : 'REPLACE' ;
FIND : 'FIND' ;
FIND_HEX : 'FIND_HEX' ;
COMPARE : 'COMPARE' ;
STRING_TO_NUM : 'STRING_TO_NUM' ;
NUM_TO_STRING : 'NUM_TO_STRING' ;
STRING_TO_ARRAY : 'STRING_TO_ARRAY' ;
ARRAY_TO_STRING : 'ARRAY_TO_STRING' ;
LIMIT : 'LIMIT' ;
SEL : 'SEL' ;
SUM_SELECTED : 'SUM_SELECTED' ;
ARRAY_BCOPY : 'ARRAY_BCOPY' ;
ARRAY_MEDIAN : 'ARRAY_MEDIAN' ;
ARRAY_MIN : 'ARRAY_MIN' ;
ARRAY_MAX : 'ARRAY_MAX' ;
ARRAY_COUNT_GT : 'ARRAY_COUNT_GT' ;
ARRAY_COUNT_LT : 'ARRAY_COUNT_LT' ;
ARRAY_STDDEV : 'ARRAY_STDDEV' ;
ARRAY_SUM : 'ARRAY_SUM' ;
ARRAY_AVG : 'ARRAY_AVG' ;
ARRAY_FILL : 'ARRAY_FILL' ;
ARRAY_SHR : 'ARRAY_SHR' ;
ARRAY_SHL : 'ARRAY_SHL' ;
ARRAY_ROR : 'ARRAY_ROR' ;
ARRAY_ROL : 'ARRAY_ROL' ;
ARRAY_COPY : 'ARRAY_COPY' ;
ARRAY_PACK_BOOL : 'ARRAY_PACK_BOOL' ;
ARRAY_PACK_8_16 : 'ARRAY_PACK_8_16' ;
ARRAY_PACK_8_32 : 'ARRAY_PACK_8_32' ;
ARRAY_PACK_16_32 : 'ARRAY_PACK_16_32' ;
ARRAY_UNPACK_BOOL : 'ARRAY_UNPACK_BOOL' ;
ARRAY_UNPACK_16_8 : 'ARRAY_UNPACK_16_8' ;
ARRAY_UNPACK_32_8 : 'ARRAY_UNPACK_32_8' ;
ARRAY_UNPACK_32_16 : 'ARRAY_UNPACK_32_16' ;
BCOPY : 'BCOPY' ;
INT_TO_REAL : 'INT_TO_REAL' ;
REAL_TO_INT : 'REAL_TO_INT' ;
BOOL_TO_INT : 'BOOL_TO_INT' ;
SHL : 'SHL' ;
SHR : 'SHR' ;
ROL : 'ROL' ;
ROR : 'ROR' ;
ABSENC_32 : 'ABSENC_32' ;
ABSENC_64 : 'ABSENC_64' ;
ABSENC_128 : 'ABSENC_128' ;
ABSENC_180 : 'ABSENC_180' ;
ABSENC_256 : 'ABSENC_256' ;
ABSENC_360 : 'ABSENC_360' ;
ABSENC_512 : 'ABSENC_512' ;
ABSENC_720 : 'ABSENC_720' ;
ABSENC_1024 : 'ABSENC_1024' ;
ABSENC_2048 : 'ABSENC_2048' ;
ABSENC_4096 : 'ABSENC_4096' ;
PACK_BITS : 'PACK_BITS' ;
PACK_8_16 : 'PACK_8_16' ;
PACK_8_32 : 'PACK_8_32' ;
PACK_16_32 : 'PACK_16_32' ;
UNPACK_BITS : 'UNPACK_BITS' ;
UNPACK_16_8 : 'UNPACK_16_8' ;
UNPACK_32_8 : 'UNPACK_32_8' ;
UNPACK_32_16 : 'UNPACK_32_16' ;
SIGNMAG_TO_TWOS : 'SIGNMAG_TO_TWOS' ;
TWOS_TO_SIGNMAG : 'TWOS_TO_SIGNMAG' ;
CALL_TASK : 'CALL_TASK' ;
UDI : 'UDI' ;

ID : [A-Z_] [A-Z0-9_]* ;
INTEGER
	: [0-9]+
	| ('16#' | '0X') [0-9A-F]+
	| '8#' [0-7]+
	| ('2#' | '0B') [01]+
	;
REAL
	: [0-9]+ '.' [0-9]+ EXPONENT?
	| [0-9]+ EXPONENT
	;
TIME_LITERAL : ('T' | 'TIME') '#' '-'? (DURATION '_'?)+ ;
STRING : '\'' ('$' . | ~['$\r\n])* '\'' ;

fragment EXPONENT : 'E' [+-]? [0-9]+ ;
fragment DURATION : [0-9]+ ('.' [0-9]+)? ('D' | 'H' | 'M' | 'S' | 'MS') ;
