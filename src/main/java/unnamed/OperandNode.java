/*
 * Base for expression nodes that need a receiver. It holds the parameter list and a receiver fixed
 * on first use by cacheOrSupply. It also caches true, false and empty constants so that subclasses
 * can compare them by identity. Each parameter helper calls resolveParams first, which emits every
 * parameter without a receiver and replaces the list with the results. Constructors therefore
 * inspect the raw list, while emit code reads the emitted one.
 */
package unnamed;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Базовый класс для требующей приемник инструкции.
 */
public abstract class OperandNode extends Expr {

    // Параметры
    private List<Expr> params;
    // Приемник
    private Expr result;

    // Системные константы
    private Expr trueCache,falseCache,emptyCache;

    // Входы произвольного количества
    protected OperandNode(ProgramCompiler parser, List<Expr> params) {
        super(parser);
        // Stored as passed; resolveParams later replaces the field with a new list instead of
        // changing this one.
        this.params = params;
    }

    protected OperandNode(ProgramCompiler parser, TerminalNode node, List<Expr> params) {
        this(parser, node, 0, params);
    }

    protected OperandNode(ProgramCompiler parser, TerminalNode node, int offset, List<Expr> params) {
        // The position is the start index of the node's token.
        this(parser, node.getSymbol().getStartIndex(), offset, params);
    }

    OperandNode(ProgramCompiler parser, Token node, List<Expr> params) {
        this(parser, node.getStartIndex(), 0, params);
    }

    protected OperandNode(ProgramCompiler parser, int position, int offset, List<Expr> params) {
        super(parser, position, offset);
        this.params = params;
    }

    /**
     * Возвращает приемник, при первом вызове закрепляя его.
     *  
     * @param left приемник или {@code null}
     * @param f поставщик приемника, если он не задан
     * @return приемник
     */
    Expr cacheOrSupply(Expr left, java.util.function.Supplier<Expr> f) {
        // Only the first call counts: later calls return the stored receiver and ignore both left
        // and f. If f yields null, nothing is fixed and the next call tries again.
        if (result == null) {
            if (left != null)
                result = left;
            else
                result = f.get();
        }
        return result;
    }

    /**
     * Анализирует и создает приемник с подходящим ему типом.
     * 
     * @param left необязательный приемник
     * @return экземпляр приемника
     */
    Expr resolveSelf(Expr left) {
        CompileContext settings = compiler.getSettings();
        boolean f = isFloat();
        // A numeric node gets a TagElement with DataSpec kind 1 and type 63 when float, or 0 and
        // 43 otherwise. A boolean node gets a LogicElement, and anything else gets null.
        return cacheOrSupply(left,
            // Создаем результат в зависимости от требуемого типа
            () -> isNumber() ? new TagElement(compiler, new DataSpec(settings.getDataArea(),f ? 1 : 0), f ? 63 : 43)
                             : isBoolean() ? new LogicElement(compiler) : null);
    }

    /**
     * Выходной результат операции.
     * 
     * @return приемник
     */
    Expr result() {
        // null until cacheOrSupply has fixed a receiver.
        return result;
    }

    /**
     * Количество входов.
     * 
     * @return число входящих параметров
     */
    @Override
    public int paramCount() {
        return params.size();
    }

    /**
     * Входной параметр по индексу.
     * 
     * @param index индекс входа
     * @return входной элемент или {@code null} если этот индекс указывает за границу массива
     */
    protected Expr paramAt(int index) {
        // Only the upper bound is checked, so index must not be negative.
        return index < params.size() ? params.get(index) : null;
    }

    /**
     * Возвращает параметры.
     * 
     * @return список параметров
     */
    Stream<Expr> paramStream() {
        return params.stream();
    }

    /**
     * Выводит входящие параметры и сохраняет результаты.
     * 
     * @return выведенные параметры
     */
    protected List<Expr> resolveParams() {
        // Every helper call repeats this pass over the previous results. Null entries stay null,
        // and a fresh list replaces the field each time.
        this.params = params.stream().map(p -> p == null ? null : p.emit(null)).collect(Collectors.toList());
        return params;
    }

    /**
     * Системные логические и пустые константы.
     * 
     * @return экземпляр константы
     */
    Expr trueOperand()   { return trueCache  != null ? trueCache  : (trueCache  = new LogicElement(compiler,true)); }
    Expr falseOperand()  { return falseCache != null ? falseCache : (falseCache = new LogicElement(compiler,false)); }
    /**
     * Each constant is created once per node, so identity checks such as != emptyOperand() work.
     * An equal constant that is a different object is not treated as empty.
     */
    Expr emptyOperand()  { return emptyCache != null ? emptyCache : (emptyCache = new ConstantElement(compiler,-268435455-1)); }

    /**
     * Выведенный параметр по индексу.
     * 
     * @param index индекс входа
     * @return параметр или пустой операнд, если он отсутствует или индекс указывает за границу массива
     */
    Expr paramOrEmpty(int index) {
        List<Expr> params = resolveParams();
        Expr param;
        // Negative or out-of-range indices and null entries all give the empty operand; with three
        // parameters, index 5 gives empty.
        return index < 0 || index >= params.size() || (param = params.get(index)) == null ? emptyOperand() : param;
    }

    /**
     * Параметр, выбираемый в зависимости от ранга другого параметра.
     * 
     * @param index индекс параметра, ранг которого проверяется
     * @param child индекс возвращаемого параметра
     * @return параметр или пустой операнд в зависимости от ранга
     */
    Expr rankedParamOrEmpty(int index, int child) {
        List<Expr> params = resolveParams();
        // The child is returned only when the parameter at index has rank above 1, so a scalar
        // blanks the slot. index itself must be in range.
        return params.get(index).getRank() > 1 && child >= 0 && child < params.size() ? paramOrEmpty(child) : emptyOperand();
    }

    /**
     * Выравнивание длины списка параметров.
     * 
     * @param length число позиций
     * @param empty значение для отсутствующих параметров
     * @return поток параметров заданной длины
     */
    Stream<Expr> paramSlots(int length, Expr empty) {
        List<Expr> params = resolveParams();
        java.util.function.Function<Expr,Expr>   get     = p -> p != null ? p : empty;
        java.util.function.Function<Integer,Expr> detect  = i -> get.apply(i < params.size() ? params.get(i) : null);
        // Pads or cuts to length: with two parameters and length 4, slots 2 and 3 get the filler,
        // and null entries are replaced as well.
        return IntStream.range(0,length).mapToObj(detect::apply);
    }

    @Override
    public int[] shape(CompileContext settings) {
        // Uses the receiver, so this is valid only after cacheOrSupply has fixed one.
        return result.shape(settings);
    }

}
