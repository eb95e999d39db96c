/*
 * Compiles the byte and word pack and unpack instructions. The constructor sorts the token type
 * into byte mode (PKB, UNPKB) or word mode (PKW, UPKW), packing or unpacking, a result type and a
 * word index. validate demands at least one input for a word pack or one output for a word unpack.
 * emit writes one instruction with the parameters padded to a fixed slot count. Packing modes
 * produce a receiver; unpacking passes the caller's through.
 */
package unnamed;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Обрабатывает инструкции упаковки и распаковки байт и слов.
 */
public class PackInstruction extends OperandNode {

    // Побайтовый режим (PKB и UNPKB)
    private boolean packed;
    // Режим упаковки
    private boolean pack;
    private int index;
    private String opName;

    public PackInstruction(ProgramCompiler parser, int tokenType, List<Expr> params) {
        super(parser, params);
        // 136 and 152 are byte packs and 156 a byte unpack; 153 to 155 are word packs; every other
        // type is treated as a word unpack.
        switch (tokenType) {
            case 136:
            case 152:
            case 156:
                packed = true;
                pack = tokenType != 156;
                // Example: 152 gives type 43, 136 gives 173, and 156 gives 0.
                dataType = !pack ? 0 : tokenType == 152 ? 43 : 173;
                opName = pack ? "PKB" : "UNPKB";
                break;
            case 153:
            case 154:
            case 155:
                dataType = tokenType == 153 ? 23 : 43;
                pack = true;
                opName = "PKW";
                break;
            default:
                dataType = 0;
                pack = false;
                opName = "UPKW";
                break;
        }
        // 153/157 give index 1, 154/158 index 0 and 155/159 index 2. Byte types keep -1, which is
        // never written because byte mode adds no index operand.
        index = switch (tokenType) {
            case 153 -> 1;
            case 154 -> 0;
            case 155 -> 2;
            case 157 -> 1;
            case 158 -> 0;
            case 159 -> 2;
            default -> -1;
        };
    }

    @Override
    public List<String> validate() {
        List<String> errors = super.validate();
        if (!packed) {
            int pc = paramCount();
            // Unpacking skips index 0, the source. With parameters [src, null] this fails because
            // every later entry is null; paramAt also returns null past the end.
            if (IntStream.range(pack ? 0 : 1,pc).allMatch(i -> paramAt(i) == null))
                errors.add("requires at least one " + (pack ? "in" : "out") + "put parameters");
        }
        return errors;
    }

    /**
     * Slot counts are PKB 32 padded with false, UNPKB 33, PKW 4 and UPKW 5 padded with empty. Word
     * mode prepends its index, and packing appends the receiver.
     */
    @Override
    public Expr emit(Expr left) {
        left = pack ? resolveSelf(left) : left;
        if (packed) {
            List<Expr> params = resolveParams();
            Expr child;
            // A byte-mode call with one non-null parameter just emits that parameter into the
            // receiver and adds no instruction.
            if (params.size() == 1 && (child = params.get(0)) != null)
                return child.emit(left);
        }
        // Создаем и добавляем инструкцию
        compiler.addInstruction(new Instruction2(compiler, opName, Stream.of(
                Stream.of(trueOperand()),
                packed ? Stream.empty() : Stream.of(new ConstantElement(compiler, index)),
                paramSlots(packed ? (pack ? 32 : 33) : (pack ? 4 : 5),packed && pack ? falseOperand() : emptyOperand()),
                pack ? Stream.of(left) : Stream.empty()
        ).flatMap(str -> str).map(o -> (Expr) o).toList()));
        // When unpacking, this is the caller's receiver unchanged, possibly null.
        return left;
    }

}
