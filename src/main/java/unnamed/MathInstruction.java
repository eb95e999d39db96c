/*
 * Compiles arithmetic functions and the constants PI and E. Each node first tries its text as a
 * MathConstant and otherwise looks up a MathFunction by symbol and argument count. Nested
 * MathInstruction parameters are folded recursively before the outer node picks its receiver.
 * collectOperands and collectFunctionCodes walk the same tree depth first, inner functions before
 * outer, so that a single MathInst can list every operand and function code. A constant node adds
 * no instruction; it only yields its value or emits it into a receiver.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_MATH;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Обрабатывает математические функции и константы.
 */
public class MathInstruction extends OperandNode {

    /**
     * Математические функции
     */
    private enum MathFunction {
        
        /**
         * Symbol constructors always set two arguments, so "+" resolves to ADD only when two
         * parameters are present.
         */
        ADD("+"),
        SUBSTRACT("-"),
        MULTIPLY("*"),
        DIVIDE("/"),
        /**
         * The no-argument constructor takes the whole name as the symbol with one argument, so
         * SQRT matches one parameter.
         */
        SQRT,
        SINR,
        TANR,
        COSR,
        POWER("^","**"),
        LOG,
        /**
         * The name splits at its first digit into symbol SUM and count 2, so SUM with three
         * parameters resolves to SUM3.
         */
        SUM2,
        SUM3,
        SUM4,
        SUM5,
        AVG2,
        AVG3,
        AVG4,
        AVG5,
        MIN2,
        MIN3,
        MIN4,
        MIN5,
        MAX2,
        MAX3,
        MAX4,
        MAX5,
        SIN,
        TAN,
        COS,
        LN,
        EQ("="),
        /**
         * MOD2 uses the symbol constructor, so its digit is not parsed: the symbols are MOD and %
         * with two arguments.
         */
        MOD2("MOD","%"),
        DIVINT2("\\"),
        ASINR,
        ACOSR,
        ATANR,
        ASIN,
        ACOS,
        ATAN,
        ABS,
        INV,
        FLOOR,
        CEIL,
        MROUND2,
        MROUNDUP2,
        MROUNDDN2,
        TRUNCATE,
        DEG,
        RAD,
        DECIMAL,
        AND2,
        OR2,
        XOR2,
        /**
         * Splits into symbol RANDOM with zero arguments.
         */
        RANDOM0;

        // Символы 
        private List<String> symbols;
        // Количество аргументов
        private int argCount;

        // Название функции определяется по начертанию и количеству аргументов
        private static MathFunction findBySymbol(String symbol, int argCount) {
            // The first constant in declaration order wins. null is returned when no symbol/count
            // pair matches, for example SQRT with two parameters.
            return Stream.of(values())
                .filter(f -> f.symbols.contains(symbol) && f.argCount == argCount)
                .findFirst().orElse(null);
        }

        // Функция, количество аргументов которой задано цифровым суффиксом имени (без суффикса - 1)
        MathFunction() {
            String name = name();
            // Index of the first digit in the name, or -1 when there is none.
            int n = IntStream.range(0, name.length())
                             .filter(i -> Character.isDigit(name.charAt(i)))
                             .findFirst()
                             .orElse(-1);
            // Начертание
            symbols = List.of(n < 0 ? name : name.substring(0, n));
            argCount = n < 0 ? 1 :
                // Суффикс задает количество аргументов
                Integer.valueOf(name.substring(n));
        }

        // Функция с 2 аргументами
        MathFunction(String... symbols) {
            this.symbols = List.of(symbols);
            argCount = 2;
        }

    };

    /**
     * Математические константы
     */
    private enum MathConstant {
        
        /**
         * Both values box to Double, so fold always takes the floatValue branch for them.
         */
        PI(Math.PI),
        E(Math.E);

        // Значение
        private Number value;

        MathConstant(Number value) {
            this.value = value;
        }

        // Значение для свертки константы
        private Number getValue() {
            return value;
        }
        
    }

    // Функция или константа
    private MathFunction function;
    private MathConstant constant;

    public MathInstruction(ProgramCompiler parser, ParseTree ctx, List<Expr> params) {
        // A rule context supplies its start token; any other tree node is cast to a Token payload.
        this(parser, ctx instanceof ParserRuleContext prc ? prc.getStart() : (Token) ctx.getPayload(), params);
    }

    public MathInstruction(ProgramCompiler parser, ParseTree ctx, String suffix, int index, List<Expr> params) {
        // The name comes from suffix and the offset from index, while the position still comes
        // from the tree node.
        this(parser, (ctx instanceof ParserRuleContext prc ? prc.getStart() : (Token) ctx.getPayload()).getStartIndex(), index, suffix, params);
    }

    private MathInstruction(ProgramCompiler parser, Token node, List<Expr> params) {
        // A plain token supplies both the position and the name, with offset 0.
        this(parser, node.getStartIndex(), 0, node.getText(), params);
    }

    private MathInstruction(ProgramCompiler parser, int position, int offset, String text, List<Expr> params) {
        super(parser, position, offset, params);
        text = text.toUpperCase();
        // valueOf throws for any text other than PI or E, and the catch turns that into a function
        // lookup.
        try {
            // Выбираем константу или функцию
            constant = MathConstant.valueOf(text);
            // Константа
            dataType = 63;
        } catch (Exception ex) {
            // The lookup uses the parameter count, so one symbol maps to different functions.
            // Text that matches no function is rejected.
            function = MathFunction.findBySymbol(text, params.size());
            if (function == null)
                throw new IllegalArgumentException("Unknown math function " + text + " with " + params.size() + " arguments");
            // Тип результата - если где-то параметр с плавающей точкой, то результат с плавающей точкой
            dataType = params.stream().anyMatch(p -> p.isFloat()) ? 63 : 43;
        }
    }

    /**
     * Свертка константы и вывод параметров.
     *
     * @param left фиксированный приемник
     * @return приемник функции
     */
    private Expr fold(Expr left) {
        // Дочерние элементы
        var paramGroups = paramStream().collect(Collectors.partitioningBy(p -> p instanceof MathInstruction));
        // Выполняем все обычные инструкции
        paramGroups.get(false).forEach(p -> p.emit(null));
        // Выполняем все вложенные функции
        paramGroups.get(true).forEach(p -> ((MathInstruction)p).fold(null));
        // Приемник еще не определен
        if (left == null) {
            // Reached only without a receiver. For a function, all-constant parameters select
            // DataSpec 0 and type 43; otherwise DataSpec 4 and type 63. Plain parameters were
            // emitted before nested functions were folded.
            boolean constants = paramGroups.values().stream()
                                           .flatMap(List::stream)
                                           .allMatch(p -> p.isConstant());
            // v is assigned inside the condition below, before it is tested for null.
            Number v;
            // Обычная функция
            left = function != null
                 ? new TagElement(compiler,new DataSpec(compiler.getSettings().getDataArea(),constants ? 0 : 4),constants ? 43 : 63)
                 // Значение константы
                 : constant != null && (v = constant.getValue()) != null
                 ? (v instanceof Integer ? new TagElement(compiler,v.intValue()) : new TagElement(compiler,v.floatValue())) : null;
        }
        // resolveSelf keeps the first receiver, so later folds or emits reuse it.
        return resolveSelf(left);
    }

    /**
     * A constant folds without a receiver into a literal TagElement, and it is then emitted into
     * the caller's receiver if one is given. A function folds into the caller's receiver and adds
     * one MathInst for its whole tree.
     */
    @Override
    public Expr emit(Expr left) {
        // Свернутая константа
        Expr res = fold(constant != null ? null : left);
        // Обычная функция
        if (function != null) {
            setInstruction(AdcInst_MATH::new);
            // Nested MathInstructions go through fold, not emit, so only the outermost node adds a
            // MathInst.
            compiler.addInstruction(new MathInst(compiler,this));
            return res;
        } else
            return left == null ? res : res.emit(left);
    }

    /**
     * Depth first: operands of nested functions come first, then this function's own parameters,
     * with nested nodes listed as themselves, then its receiver. For (a+b)*c this gives a, b, r1,
     * the a+b node, c, r2.
     */
    public List<Expr> collectOperands() {
        List<Expr> operands = new ArrayList<>();
        // Сначала операнды вложенных функций
        paramStream().filter(p -> p instanceof MathInstruction)
                     .forEach(n -> operands.addAll(((MathInstruction)n).collectOperands()));
        if (function != null) {
            paramStream().forEach(n -> operands.add(n));
            // result() is null until fold has fixed a receiver, so this must run after emit.
            operands.add(result());
        }
        return operands;
    }

    /**
     * Codes follow the order of collectOperands: for (a+b)*c that is ADD's ordinal 0, then
     * MULTIPLY's ordinal 2.
     */
    public List<Expr> collectFunctionCodes() {
        List<Expr> codes = new ArrayList<>();
        // Сначала коды вложенных функций
        paramStream().filter(p -> p instanceof MathInstruction)
                     .forEach(n -> codes.addAll(((MathInstruction)n).collectFunctionCodes()));
        // The enum ordinal is the code, so inserting or reordering constants changes the emitted
        // codes.
        if (function != null)
            codes.add(new ConstantElement(compiler,function.ordinal()));
        return codes;
    }

}
