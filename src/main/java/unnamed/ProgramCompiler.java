/*
 * Compiles a parsed program into an ordered instruction list and a tree of expression and
 * control-block nodes, as an ANTLR visitor whose visit overrides each forward to a compile method.
 * Statements become ControlBlocks chained in source order. Expressions become Expr nodes, and
 * calling bind on a node is what turns it into a value. Instructions are appended in emission
 * order through addInstruction, so jumps and compares land exactly where the visit reaches them.
 * Three stacks (conditionFlags, outputFlags, pendingAssignments) are pushed and popped in step
 * around assignments, arguments, indexes and expressions, and tell createCall whether an indexed
 * name is read or written. currentDefinition must be set before an argument list is visited,
 * because argument compilation reads its parameters.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_ACMP;
import com.renlalio.common.model.instruction.AdcInst_CPC;
import com.renlalio.common.model.instruction.AdcInst_NOE;
import com.renlalio.common.model.structures.PDSDefinitions;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.udi.TextProgramSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Keeps per-compilation state only: caches, the instruction list and context stacks live in
 * instance fields, so one instance serves one program source.
 */
public class ProgramCompiler extends BaseCompiler {

    /**
     * Instructions in emission order; the position of each entry is mirrored in
     * instructionIndexes.
     */
    private List<AbstractOperandBinding> instructions = new ArrayList<>();
    /**
     * Reverse lookup from an instruction to its list position, filled only by addInstruction.
     */
    private HashMap<AbstractOperandBinding, Integer> instructionIndexes = new HashMap<>();
    /**
     * One TagReference per tag name, compared case-insensitively, so "Cnt[1]" and "CNT[2]" share
     * the same reference object.
     */
    private TreeMap<String, Expr> blockCache = new TreeMap<>((a, b) -> a.compareToIgnoreCase(b));
    /**
     * Constants keyed by Number equality, so Integer 1 and Float 1.0f are separate entries,
     * because Integer.equals never matches a Float.
     */
    private Map<Number, ConstOperand> constantCache = new HashMap<>();
    /**
     * Innermost entry decides, for an indexed name in output position, whether ArrayElement gets
     * null (true or empty stack) or true (false).
     */
    private Stack<Boolean> conditionFlags = new Stack<>();
    /**
     * Innermost entry is true while compiling something that is written to, such as an assignment
     * target or an output parameter.
     */
    private Stack<Boolean> outputFlags = new Stack<>();
    /**
     * One frame per open assignment or expression; it collects output ArrayElements whose
     * complete() runs when that frame is popped.
     */
    private Stack<List<ArrayElement>> pendingAssignments = new Stack<>();
    /**
     * Above zero while compiling index lists, which stops createCall from treating names inside
     * indexes as outputs.
     */
    private int argumentDepth;
    /**
     * Nesting depth of while, for and repeat loops; it is raised on entry and lowered on exit of
     * each loop compiler.
     */
    private int loopDepth;
    /**
     * Definition whose parameter list drives argument compilation; the argument compilers save and
     * restore it around nested calls.
     */
    private Instruction currentDefinition;

    public ProgramCompiler(CompileContext ctx, TextProgramSource src) {
        super(ctx, src);
    }

    /**
     * Resolves the name through the compile context's tag table and reports errors at the rule's
     * first token.
     */
    private Expr createNamedCall(ParserRuleContext ctx, String name, Expr[] args) {
        return createCall(ctx.getStart(), compileContext.getTags().get(name), args);
    }

    /**
     * Without operands, picks a wrapper by tag kind in a fixed order: array, then boolean, then
     * string, then constant (float or int value), else plain TagElement. With operands, builds an
     * ArrayElement over the cached reference, reports its errors, and collapses it to a fixed
     * element when every index is a known constant.
     */
    public Expr createCall(Token tk, AdcAbstractTag tag, Expr[] operands) {
        // A null array and an empty array both mean a bare reference with no indexing.
        if (operands == null || operands.length == 0) {
            return tag.isArrayTag()
                ? new TagReference(this, tag)
                : tag.isBooleanTag()
                    ? new LogicElement(this, tag)
                    : tag.isStringTag()
                        ? new StrOperand(this, tag)
                        : tag instanceof AdcConstTag ct
                            ? tag.isFloatTag()
                                ? new TagElement(this, ct.getNumber().floatValue())
                                : new TagElement(this, ct.getIntValue())
                            : new TagElement(this, tag);
        }
        String tagName = tag.getTagName();
        // Reuse of the cached reference means every indexed access to one tag shares one
        // TagReference.
        Expr ref = blockCache.get(tagName);
        if (ref == null) {
            ref = new TagReference(this, tag);
            blockCache.put(tagName, ref);
        }
        // Example: for target a[i] in an assignment, depth is 0 and the output flag is true, so
        // condParam is true; while i itself is compiled, compileIndex has raised argumentDepth, so
        // condParam is false.
        boolean condParam = argumentDepth == 0 && !outputFlags.isEmpty() && outputFlags.peek();
        // The third argument is false for reads, null for outputs whose condition flag is true or
        // absent, and true for outputs under a false condition flag, such as an assignment target.
        var el = new ArrayElement(this, ref, operands, condParam && (conditionFlags.isEmpty() || conditionFlags.peek())
            ? null
            : condParam);

        // Errors are reported but the element is still built and returned, so compilation
        // continues past a bad index.
        el.collectErrors().forEach(e -> reportError(e, tk));

        // String tags never take the constant-index shortcut, because their operands are not
        // element indexes.
        if (!tag.isStringTag()) {
            int dim = tag.getRank();
            // all indexes constant: address the element directly
            if (dim == operands.length && Stream.of(operands).allMatch(o -> o == null || o instanceof ConstantValued cv && cv.hasConstant())) {
                var aTag = new AdcArrayTag(tag, Stream.of(operands).mapToInt(o -> (Integer) ((ConstantValued) o).constantValue()).toArray());
                // The shortcut returns before the queueing step below, so the ArrayElement built
                // above is dropped and never completed.
                return ref.isBoolean()
                    ? new LogicElement(this, aTag)
                    : new TagElement(this, aTag);
            }
        }

        // Structure elements are never queued; only plain output elements wait for completion.
        if (condParam && !el.isStructure()) {
            // Needs a pending frame on the stack, which compileAssignmentStatement and
            // compileExpression push; without one, Stack.peek throws EmptyStackException.
            pendingAssignments.peek().add(el);
        }
        return el;
    }

    /**
     * Expands to a StatementSet only when both sides are TagElements and either left is a
     * structure compatible with right, or left is a non-structure array. Any other pair falls
     * through: right is bound with no target and left is returned for the caller to bind. otl is
     * passed into the generated copy and array-assign instructions unchanged.
     */
    private Expr compileAssignment(ParserRuleContext ctx, Expr left, Expr right, ArrayAssign.Spec extra, boolean otl) {
        boolean dst = left.isStructure();
        if (left instanceof TagElement && right instanceof TagElement
            && (dst ? left.isCompatible(right) : left.isArray())) {
            var assignments = new StatementSet(this);
            // Structure copy: members pair up by name, and each pair is split by whether it has
            // index information.
            if (dst) {
                List<Map.Entry<Expr, Expr>> atomic = new ArrayList<>();
                List<Map.Entry<Expr, Expr>> members = new ArrayList<>();
                List<ArrayAssign.Spec> memSpecs = new ArrayList<>();
                Token tk = ctx.getStart();

                // Iteration follows left's member keys, and each key is looked up in right's map,
                // so right must expose every member name of left.
                Map m1 = left.resolveMembers(tk);
                Map m2 = right.resolveMembers(tk);
                for (String key : (Set<String>) m1.keySet()) {
                    Expr mem1 = (Expr) m1.get(key);
                    Expr mem2 = (Expr) m2.get(key);
                    Expr[] dims1 = mem1.getIndexes();
                    Expr[] dims2 = mem2.getIndexes();
                    // A member without indexes on either side is copied as a single value; indexed
                    // members become an array assignment instead.
                    if (dims1 == null || dims2 == null) {
                        atomic.add(Map.entry(mem1, mem2));
                    } else {
                        members.add(Map.entry(mem1.getArray(), mem2.getArray()));
                        // The spec takes positions 0, 1, 2 and 3 of the left indexes and 0 and 2
                        // of the right, so these arrays need at least four and three entries;
                        // bind(extra) then merges in the caller's spec.
                        memSpecs.add(new ArrayAssign.Spec(dims1[0], dims1[1], dims2[0], dims1[2], dims1[3], dims2[2], null).bind(extra));
                    }
                }

                if (!members.isEmpty()) {
                    // All indexed members share one ArrayAssign built from the defaults of opcode
                    // 124.
                    assignments.add(new ArrayAssign(this, ctx.getStart(), members, memSpecs, otl, Instruction.getByCode(124).getDefaults()));
                }

                // Every atomic member goes into a single CPY instruction rather than one
                // instruction per member.
                int num = atomic.size();
                if (num > 0) {
                    // The leading constant grows by 8 per member: with 3 atomic members it is 16 +
                    // 3 * 8 = 40, and the count operand is 3.
                    List<Expr> ops = new ArrayList<>(List.of(
                        new ConstantElement(this, 16 + num * 8),
                        new LogicElement(this, true),
                        new ConstantElement(this, otl ? 1 : 0),
                        new ConstantElement(this, num)));
                    // peek runs before forEach for each element of a sequential stream, so ops
                    // receives key1, value1, key2, value2 in that order.
                    atomic.stream().peek(e -> ops.add(e.getKey())).forEach(e -> ops.add(e.getValue()));
                    assignments.add(new GenericInst(this, "CPY", 0, output -> ops.stream()));
                }
            } else if (extra != null) {
                // When either side is an indexed element, the spec's offsets come from that
                // element's indexes and the side is replaced by its underlying array.
                if (left instanceof ArrayElement || right instanceof ArrayElement) {
                    Expr n1;
                    Expr n2;
                    n2 = extra.getLeft();
                    n1 = extra.getRight();
                    Expr n3 = extra.getOther();
                    // The left element's indexes at positions 2 and 3 replace the spec's left and
                    // right values.
                    if (left instanceof ArrayElement) {
                        var deps = left.getIndexes();
                        n2 = deps[2];
                        n1 = deps[3];
                        left = left.getArray();
                    }
                    // The right element's index at position 2 replaces the spec's other value.
                    if (right instanceof ArrayElement) {
                        n3 = right.getIndexes()[2];
                        right = right.getArray();
                    }
                    // The first three operands and the extra value are carried over from the
                    // caller's spec unchanged.
                    extra = new ArrayAssign.Spec(extra.getOperand1(), extra.getOperand2(), extra.getOperand3(), n2, n1, n3, extra.getExtra());
                }
                var arp = new ArrayAssign(this, ctx.getStart(), List.of(Map.entry(left, right)), List.of(extra), otl, Instruction.getByCode(124).getDefaults());
                // Errors found by the array assignment are reported against the whole rule, and
                // the assignment is still added.
                arp.collectErrors().forEach(e -> this.reportError(e, ctx));

                assignments.add(arp);
            } else {
                // A whole-array copy with no spec is rejected; the returned StatementSet stays
                // empty.
                reportError("invalid array assignment. Please use array functions", ctx);
            }
            return assignments;
        }
        // Non-array path: right is bound to a temporary and left is returned unbound for the
        // caller to bind.
        right.bind((Expr) null);
        return left;
    }

    public CompileContext getSettings() {
        return compileContext;
    }

    /**
     * Memoizes one ConstOperand per number. creator runs only on a cache miss, and its result is
     * stored before being returned.
     */
    public ConstOperand getOrCreateConstant(Number num, Supplier<ConstOperand> creator) {
        ConstOperand row = constantCache.get(num);
        if (row == null) {
            constantCache.put(num, row = creator.get());
        }
        return row;
    }

    /**
     * The index is recorded before appending, so it equals the new entry's list position; adding
     * the same object twice leaves the later position in the map.
     */
    public void addInstruction(AbstractOperandBinding i) {
        instructionIndexes.put(i, instructions.size());
        instructions.add(i);
    }

    @Override
    List<AbstractOperandBinding> getInstructions() {
        return instructions;
    }

    public int getInstructionCount() {
        return instructions.size();
    }

    /**
     * Unboxes the stored Integer, so an instruction never passed to addInstruction makes this
     * throw NullPointerException.
     */
    public int indexOf(AbstractOperandBinding instr) {
        return instructionIndexes.get(instr);
    }

    /**
     * Returns null for any index at or past the end; a negative index still reaches ArrayList.get
     * and throws.
     */
    public AbstractOperandBinding instructionAt(int i) {
        return i < getInstructionCount() ? instructions.get(i) : null;
    }

    /**
     * Records the source line and column of a rule or token in the shared position table, so later
     * reports point at this spot.
     */
    private void markPosition(ParseTree ctx) {
        Token tk = ctx instanceof ParserRuleContext r ? r.getStart() : ctx instanceof TerminalNode n ? n.getSymbol() : null;
        if (tk != null) {
            var src = getSource();
            char ch;
            // Starting at -1 makes the token's own first character count as column 0.
            int col = -1;
            String text = src.getContent();
            // column of the token within its line
            for (int i = tk.getStartIndex(); i >= 0 && (ch = text.charAt(i)) != '\n' && ch != '\r'; i--) {
                col++;
            }
            // ANTLR lines are 1-based, so one is subtracted to store a 0-based line.
            compileContext.getPositions().setPosition(src, tk.getLine() - 1, col);
        }
    }

    /**
     * Reports only while inside at least one loop; elsewhere the message is dropped.
     */
    public void reportLoopDiagnostic(Token tk, String error) {
        if (loopDepth > 0) {
            reportError(tk, error);
        }
    }

    /**
     * A statement node with a single child compiles to null; otherwise only its first child is
     * compiled.
     */
    public Expr compileOptional(ParseOutput.StatementContext node) {
        return node.getChildCount() > 1 ? (Expr) compileChild(0, node) : null;
    }

    /**
     * Compiles each statement and links control flow: every statement is chained from the most
     * recent ControlBlock, and only ControlBlocks are added to the list and become the new link
     * target.
     */
    public Expr compileBlock(ParseOutput.StatementListContext ctx) {
        StatementList list = new StatementList(this);
        ControlBlock previous = null;
        int childCount = ctx.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ParseTree child = ctx.getChild(i);
            // Terminal tokens of type 6 are skipped and produce nothing.
            if (!(child instanceof TerminalNode node) || node.getSymbol().getType() != 6) {
                // The position is marked before visiting, so errors inside the statement are
                // attributed to it.
                markPosition(child);
                Expr statement = (Expr) child.accept(this);
                if (previous != null) {
                    previous.chain(statement);
                }
                if (statement instanceof ControlBlock block) {
                    // Each block records its predecessor, which is null for the first block in the
                    // list.
                    block.add(null, new Expr[]{previous});
                    list.addStatement(block);
                    previous = block;
                }
            }
        }
        // The last ControlBlock becomes the list's end, or null when the list holds none.
        list.setLast(previous);
        return list;
    }

    /**
     * The right-hand value is compiled first, before any flags are pushed, so its names count as
     * reads. The target is then compiled under output true and condition false, so an indexed
     * target is queued in the new pending frame. The three stacks are popped together, and queued
     * elements complete only after the assignment is bound.
     */
    public Expr compileAssignmentStatement(ParseOutput.AssignmentContext ctx) {
        Expr value = (Expr) compileChild(2, ctx);
        conditionFlags.push(false);
        outputFlags.push(true);
        pendingAssignments.push(new ArrayList<>());
        Expr target = (Expr) compileChild(0, ctx);
        // A type mismatch is only reported; the assignment is still built.
        if (!target.accepts(value)) {
            reportError("assignment of incompatible types", ctx);
        }
        // The value is passed as the first operand and the target as the second, then the result
        // is bound to the target.
        Expr result = compileAssignment(ctx, value, target, null, false).bind(target);
        conditionFlags.pop();
        outputFlags.pop();
        pendingAssignments.pop().forEach(element -> element.complete());
        // Marks the value emitted so it is not emitted again where it is used later.
        value.setEmitted(true);
        return result;
    }

    public Expr compileCallStatement(ParseOutput.CallStatementContext ctx) {
        // Wrapping in a ControlBlock lets compileBlock chain call statements like other control
        // flow.
        return new ControlBlock(this).wrap((Expr) super.visitCallStatement(ctx));
    }

    /**
     * Children alternate between a token and a branch: child 1 is the first branch, and while the
     * following token has type 17, an unconditional Jump is emitted and the next branch is
     * compiled. A type 20 token then introduces an optional final body. The Jump for each extra
     * branch is added before that branch's instructions, and the block records it against the
     * previous branch's end.
     */
    public Expr compileIf(ParseOutput.IfStatementContext ctx) {
        ControlBlock block = new ControlBlock(this);
        ControlBlock branch = (ControlBlock) compileChild(1, ctx);
        int i = 1;
        while (true) {
            i++;
            // i now points at the token after the current branch; any other type ends the chain.
            if (((TerminalNode) ctx.getChild(i)).getSymbol().getType() != 17) {
                break;
            }
            Jump jump = new Jump(this);
            addInstruction(jump);
            i++;
            ControlBlock next = (ControlBlock) compileChild(i, ctx);
            branch.chain(next);
            block.add(jump, new Expr[]{branch.getEnd()});
            branch = next;
        }
        Expr elseBody = null;
        // The post-increment leaves i on the child after the type 20 token, whether or not a body
        // follows it.
        if (((TerminalNode) ctx.getChild(i++)).getSymbol().getType() == 20) {
            Jump jump = new Jump(this);
            addInstruction(jump);
            // The final body is compiled only when the child is a rule node; when chaining it onto
            // the last branch fails, the branch is added to the block directly.
            if (!(ctx.getChild(i) instanceof TerminalNode) && (elseBody = (Expr) compileChild(i, ctx)) != null
                    && !branch.chain(elseBody)) {
                block.add(null, new Expr[]{branch});
            }
            block.add(jump, branch.getEnd(), elseBody);
        }
        // With no final body, the block ends at the last branch.
        if (elseBody == null) {
            block.add(null, branch, branch.getEnd());
        }
        return block;
    }

    /**
     * The condition (child 0) is bound once, negated, and handed to a Jump that is emitted before
     * the body, so the jump's instruction precedes every body instruction. The condition must be
     * Negatable, and its negation must bind to a LogicElement, or the casts throw
     * ClassCastException.
     */
    public Expr compileConditionalBlock(ParseOutput.ConditionalBlockContext ctx) {
        markPosition(ctx);
        ControlBlock block = new ControlBlock(this);
        Expr condition = ((Expr) compileChild(0, ctx)).bind((Expr) null);
        Jump jump = new Jump(this, (LogicElement) ((Addressable) condition).invert().bind((Expr) null));
        addInstruction(jump);
        block.setEmitted(true);
        block.add(jump);
        // ANTLR getChild returns null past the last child, so a missing body gives a null body.
        block.setBody(ctx.getChild(2) != null ? (Expr) compileChild(2, ctx) : null);
        return block;
    }

    /**
     * Exit, continue and return emit no instructions here; each is a marker block for the
     * surrounding control flow.
     */
    public Expr compileExit(ParseOutput.ExitStatementContext ctx) {
        return new ControlBlock.Exit(this);
    }

    public Expr compileContinue(ParseOutput.ContinueStatementContext ctx) {
        return new ControlBlock.Continue(this);
    }

    public Expr compileReturn(ParseOutput.ReturnStatementContext ctx) {
        return new ControlBlock.Return(this);
    }

    /**
     * Instructions come out in this order: the condition jump on the negated condition, the body,
     * then an unconditional loopJump. loopDepth covers the body so that reportLoopDiagnostic fires
     * inside it.
     */
    public Expr compileWhile(ParseOutput.WhileStatementContext ctx) {
        loopDepth++;
        ControlBlock loop = new ControlBlock.Loop(this);
        Expr condition = (Expr) compileChild(1, ctx);
        Jump conditionJump = new Jump(this, (LogicElement) ((Addressable) condition).invert().bind((Expr) null));
        addInstruction(conditionJump);
        loop.setEmitted(true);
        // A terminal at child 3 means the loop has no body.
        Expr body = ctx.getChild(3) instanceof TerminalNode ? null : (Expr) compileChild(3, ctx);
        Jump loopJump = new Jump(this);
        addInstruction(loopJump);
        loop.add(loopJump, body);
        if (body != null) {
            // Chaining the body to the loop links its end back to the loop head.
            body.chain(loop);
        }
        loop.add(conditionJump, new Expr[]{body});
        loopDepth--;
        return loop;
    }

    /**
     * Children 1, 3 and 5 hold the counter, start and end; non-numeric ones are only reported.
     * Start is assigned to the counter, then a compare, an exit jump, the body, the counter
     * increment and a back jump follow in that order. The step must be a TagElement holding a
     * numeric constant for the direction test to work.
     */
    public Expr compileFor(ParseOutput.ForStatementContext ctx) {
        loopDepth++;
        ControlBlock loop = new ControlBlock.Loop(this);
        Expr counter = (Expr) compileChild(1, ctx);
        if (!counter.isNumber()) {
            reportError("For loop counter '" + ctx.getChild(1).getText() + "' is not numerical", ctx);
        }
        // Start and end are bound to temporaries before the counter assignment uses them.
        Expr start = ((Expr) compileChild(3, ctx)).bind((Expr) null);
        if (!start.isNumber()) {
            reportError("For loop start count '" + ctx.getChild(3).getText() + "' is not numerical", ctx);
        }
        Expr end = ((Expr) compileChild(5, ctx)).bind((Expr) null);
        if (!end.isNumber()) {
            reportError("For loop end count '" + ctx.getChild(5).getText() + "' is not numerical", ctx);
        }
        // current is the counter after the start has been assigned to it; it serves as the compare
        // operand and the increment target.
        Expr current = start.bind(counter);
        current.setEmitted(false);
        int bodyIndex = 7;
        Expr step;
        // an explicit step shifts the body two children further
        if (((TerminalNode) ctx.getChild(6)).getSymbol().getType() == 26) {
            step = (Expr) compileChild(7, ctx);
            bodyIndex += 2;
        } else {
            // With no explicit step, the step is the literal 1 and the body stays at child 7.
            step = new TagElement(this, 1);
        }
        LogicElement compareResult = new LogicElement(this);
        ControlBlock check = new ControlBlock(this);
        // Example: step 1 gives ascending 1 and compare mode 2; step -1, and also step 0, give
        // ascending 0 and compare mode 4.
        int ascending = ((Number) ((TagElement) step).constantValue()).doubleValue() > 0.0 ? 1 : 0;
        addInstruction(new Instruction2(this, "COMP",
                List.of(new ConstantElement(this, ascending != 0 ? 2 : 4), current, end, compareResult)));
        check.setEmitted(true);
        // exitJump is conditioned on the compare result and is placed right after the compare.
        Jump exitJump = new Jump(this, compareResult);
        addInstruction(exitJump);
        Expr body = ctx.getChild(bodyIndex) instanceof TerminalNode ? null : (Expr) compileChild(bodyIndex, ctx);
        ControlBlock bodyBlock = body == null ? null : new ControlBlock(this);
        // The increment is built after the body is compiled, so it follows the body's
        // instructions.
        new MathInstruction(this, ctx.getChild(1), "+", 0, List.of(current, step)).bind(current);
        Jump loopJump = new Jump(this);
        addInstruction(loopJump);
        if (bodyBlock != null) {
            bodyBlock.add(null, body);
        }
        check.add(loopJump, (Expr) null);
        if (body != null) {
            // Routes the body's end through bodyBlock to check, so control reaches the increment
            // and the back jump.
            body.chainThrough(bodyBlock, check);
        }
        loop.add(exitJump, new Expr[]{body});
        loopDepth--;
        return loop;
    }

    /**
     * The body comes first, then the condition jump on the negated condition, so the test follows
     * the body. An empty body moves the condition from child 3 to child 2.
     */
    public Expr compileRepeat(ParseOutput.RepeatStatementContext ctx) {
        loopDepth++;
        ControlBlock loop = new ControlBlock.Loop(this);
        boolean emptyBody = ctx.getChild(1) instanceof TerminalNode;
        Expr body = emptyBody ? null : (Expr) compileChild(1, ctx);
        int conditionIndex = emptyBody ? 2 : 3;
        // The token just before the condition is marked, so condition errors point at it.
        markPosition(ctx.getChild(conditionIndex - 1));
        ControlBlock bodyBlock = new ControlBlock(this);
        Expr condition = (Expr) compileChild(conditionIndex, ctx);
        Jump jump = new Jump(this, (LogicElement) ((Addressable) condition).invert().bind((Expr) null));
        addInstruction(jump);
        // The condition is marked emitted because the jump above already consumed it.
        condition.setEmitted(true);
        bodyBlock.add(null, body);
        loop.add(jump, (Expr) null);
        if (body != null) {
            body.chain(bodyBlock);
        }
        loop.add(null, new Expr[]{body});
        loopDepth--;
        return loop;
    }

    /**
     * The selector (child 1) is bound once and shared by every label. From child 3 on, each label
     * compiles to a CompareElement test and a Jump, followed by optional statements and an
     * unconditional end Jump. A terminal of type 20 or 37 ends the scan, and type 20 may be
     * followed by a final statement list.
     */
    public Expr compileCase(ParseOutput.CaseStatementContext ctx) {
        ControlBlock block = new ControlBlock(this);
        Expr selector = ((Expr) compileChild(1, ctx)).bind((Expr) null);
        ControlBlock previous = null;
        int i = 3;
        int childCount = ctx.getChildCount();
        while (i < childCount) {
            ParseTree child = ctx.getChild(i);
            markPosition(child);
            int type;
            if (!(child instanceof TerminalNode)
                    || (type = ((TerminalNode) child).getSymbol().getType()) != 20 && type != 37) {
                ControlBlock branch = new ControlBlock(this);
                CompareElement label = new CompareElement(this, selector, (CompareElement) compileChild(i, ctx));
                Jump jump = new Jump(this, (LogicElement) label.bind((Expr) null));
                addInstruction(jump);
                branch.setEmitted(true);
                StatementList statements = null;
                // Skips the label and the token after it; a statement list at the new position is
                // optional.
                i += 2;
                if (ctx.getChild(i) instanceof ParseOutput.StatementListContext) {
                    statements = (StatementList) compileChild(i, ctx);
                    i++;
                }
                branch.add(jump);
                if (previous != null) {
                    previous.chain(branch);
                }
                previous = branch;
                Jump endJump = new Jump(this);
                addInstruction(endJump);
                // Each branch's end jump is recorded with its statements, which may be null when
                // the branch is empty.
                block.add(endJump, new Expr[]{statements});
                continue;
            }
            i++;
            Expr last = previous;
            // Only type 20 followed by a rule node compiles a final list; it chains from the last
            // branch, so at least one label must come before it.
            if (type == 20 && !(ctx.getChild(i) instanceof TerminalNode)) {
                last = (StatementList) compileChild(i, ctx);
                previous.chain(last);
            }
            block.add(null, last, previous);
            break;
        }
        return block;
    }

    public Expr compileCaseValue(ParseOutput.CaseValueContext ctx) {
        // Single value taken verbatim from the first child's text; parsing happens in CompareElement.
        return new CompareElement(this, ctx.getChild(0).getText());
    }

    public Expr compileCaseRange(ParseOutput.CaseRangeContext ctx) {
        // Range bounds come from children 0 and 2, with the range token between them.
        return new CompareElement(this, ctx.getChild(0).getText(), ctx.getChild(2).getText());
    }

    public Expr compileCaseList(ParseOutput.CaseListContext ctx) {
        // Merges the labels from children 0 and 2 into one combined label.
        return new CompareElement((CompareElement) compileChild(0, ctx), (CompareElement) compileChild(2, ctx));
    }

    /**
     * A malformed integer is reported and then rethrown, which aborts the visit of the enclosing
     * tree.
     */
    public Expr compileInteger(ParseOutput.IntegerLiteralContext ctx) {
        String text = ctx.getText();
        try {
            return new TagElement(this, TagElement.parseIntLiteral(text));
        } catch (NumberFormatException e) {
            reportError("invalid integer '" + text + "'", ctx);
            throw e;
        }
    }

    public Expr compileReal(ParseOutput.RealLiteralContext ctx) {
        String text = ctx.getText();
        try {
            float value = Float.parseFloat(text);
            // Overflow counts as invalid: "1e40" parses to Infinity and is reported and rethrown
            // like malformed text.
            if (Float.isInfinite(value) || Float.isNaN(value)) {
                throw new NumberFormatException("invalid float string '" + text + "'");
            }
            return new TagElement(this, value);
        } catch (NumberFormatException e) {
            reportError("invalid float '" + text + "'", ctx);
            throw e;
        }
    }

    /**
     * Unlike the numeric literals, a bad time is only reported; compilation continues with the
     * value 0.
     */
    public Expr compileTime(ParseOutput.TimeLiteralContext ctx) {
        int value = 0;
        try {
            value = TagElement.parseTimeLiteral(ctx.getText());
        } catch (NumberFormatException e) {
            reportError("invalid time constant", ctx);
        }
        return new TagElement(this, value);
    }

    public Expr compileNegation(ParseOutput.NegationContext ctx) {
        // Unary minus becomes multiplication by -1, so -x compiles as x * -1.
        return new MathInstruction(this, ctx.getChild(0), "*", 0, List.of((Expr) compileChild(1, ctx), new TagElement(this, -1)));
    }

    public Expr compileAdditive(ParseOutput.AdditiveExpressionContext ctx) {
        // The operator comes from the token at child 1, between the two operands.
        return new MathInstruction(this, ctx.getChild(1), List.of((Expr) compileChild(0, ctx), (Expr) compileChild(2, ctx)));
    }

    public Expr compileMultiplicative(ParseOutput.MultiplicativeExpressionContext ctx) {
        return new MathInstruction(this, ctx.getChild(1), List.of((Expr) compileChild(0, ctx), (Expr) compileChild(2, ctx)));
    }

    /**
     * Children 0 to 3 are sign, base, power token and exponent; the result is 0 - (base ^
     * exponent), so -2^2 yields 0 - 4 = -4.
     */
    public Expr compileNegatedPower(ParseOutput.NegatedPowerContext ctx) {
        MathInstruction power = new MathInstruction(this, ctx.getChild(2), "^", 0,
                List.of((Expr) compileChild(1, ctx), (Expr) compileChild(3, ctx)));
        return new MathInstruction(this, ctx.getChild(0), "-", 0, List.of(new TagElement(this, 0), power));
    }

    public Expr compilePower(ParseOutput.PowerExpressionContext ctx) {
        return new MathInstruction(this, ctx.getChild(1), "^", 0, List.of((Expr) compileChild(0, ctx), (Expr) compileChild(2, ctx)));
    }

    public Expr compileParenthesized(ParseOutput.ParenthesizedExpressionContext ctx) {
        // Parentheses add no node; only the inner expression at child 1 is returned.
        return (Expr) compileChild(1, ctx);
    }

    public Expr compileVariable(ParseOutput.VariableContext ctx) {
        // The whole rule text, qualifiers included, is the tag name.
        return createNamedCall(ctx, ctx.getText(), null);
    }

    public Expr compileQualifiedVariable(ParseOutput.QualifiedVariableContext ctx) {
        return createNamedCall(ctx, ctx.getText(), null);
    }

    public Expr compileIndex(ParseOutput.IndexContext ctx) {
        // Raising argumentDepth keeps names inside the index from being treated as outputs.
        argumentDepth++;
        IndexList indexes = new IndexList(this, (Expr) compileChild(1, ctx));
        argumentDepth--;
        return indexes;
    }

    public Expr compileDoubleIndex(ParseOutput.DoubleIndexContext ctx) {
        argumentDepth++;
        // Child 3 is passed before child 1, so IndexList receives the second written index first.
        IndexList indexes = new IndexList(this, (Expr) compileChild(3, ctx), (Expr) compileChild(1, ctx));
        argumentDepth--;
        return indexes;
    }

    /**
     * While the indexes are compiled, read-context flags are pushed and each index is bound to a
     * temporary. The flags are popped before createCall, so the element itself sees the enclosing
     * context's flags.
     */
    public Expr compileArrayAccess(ParseOutput.ArrayAccessContext ctx) {
        conditionFlags.push(true);
        outputFlags.push(false);
        Expr[] indexes = Stream.of(((IndexList) compileChild(1, ctx)).getIndexValues())
                .map(index -> index.bind((Expr) null)).toArray(size -> new Expr[size]);
        conditionFlags.pop();
        outputFlags.pop();
        return createNamedCall(ctx, ctx.getChild(0).getText(), indexes);
    }

    public Expr compileMemberAccess(ParseOutput.MemberAccessContext ctx) {
        return compileCompositeName(ctx);
    }

    public Expr compileArrayMemberAccess(ParseOutput.ArrayMemberAccessContext ctx) {
        return compileCompositeName(ctx);
    }

    public Expr compileNamePart(ParseOutput.NamePartContext ctx) {
        // Only the first index value of the part is kept.
        IndexList indexes = ctx.getChildCount() > 1 ? (IndexList) compileChild(1, ctx) : null;
        return new NamePart(this, ctx.getChild(0), indexes == null ? null : indexes.getIndexValues()[0]);
    }

    /**
     * Builds one tag name from the parts' name texts and the literal text of other children, and
     * collects each bound index along the way. Read-context flags are held while the parts
     * compile. The index list is reversed at the end, so the last written index becomes operand 0.
     */
    private Expr compileCompositeName(ParserRuleContext ctx) {
        String name = "";
        List<Expr> indexes = new ArrayList<>();
        conditionFlags.push(true);
        outputFlags.push(false);
        int childCount = ctx.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ParseTree child = ctx.getChild(i);
            Expr part = (Expr) child.accept(this);
            if (part instanceof NamePart namePart) {
                name = name + namePart.getNameText();
                Expr index = namePart.getIndex();
                if (index != null) {
                    indexes.add(index.bind((Expr) null));
                }
            } else if (part instanceof IndexList indexList) {
                indexes.add(indexList.getIndexValues()[0].bind((Expr) null));
            } else {
                // Children that are neither name parts nor index lists, such as separators, add
                // their raw text to the name.
                name = name + child.getText();
            }
        }
        conditionFlags.pop();
        outputFlags.pop();
        Collections.reverse(indexes);
        return createNamedCall(ctx, name, indexes.toArray(size -> new Expr[size]));
    }

    public Expr compileBitAccess(ParseOutput.BitAccessContext ctx) {
        // The bit number is child 2 parsed with Integer.valueOf, which throws
        // NumberFormatException for non-numeric text.
        Expr bit = new BitAccessElement(this, (Expr) compileChild(0, ctx), Integer.valueOf(ctx.getChild(2).getText()).intValue());
        bit.collectErrors().forEach(error -> reportError(error, ctx));
        return bit;
    }

    public Expr compileTrue(ParseOutput.TrueLiteralContext ctx) {
        return new LogicElement(this, true);
    }

    public Expr compileFalse(ParseOutput.FalseLiteralContext ctx) {
        return new LogicElement(this, false);
    }

    public Expr compileNot(ParseOutput.NotExpressionContext ctx) {
        // The operand is bound before deciding, so it is evaluated exactly once.
        Expr operand = ((Expr) compileChild(1, ctx)).bind((Expr) null);
        // A negatable operand is inverted without emitting an instruction.
        if (operand instanceof Addressable negatable) {
            return negatable.invert();
        }
        // Otherwise a LOGICW instruction is built with true, the operand, -1 and constant 4 ahead
        // of the output slot.
        return new GenericInst(this, "LOGICW", 43,
                output -> Stream.of(new Expr[]{new LogicElement(this, true), operand, new TagElement(this, -1),
                        new ConstantElement(this, 4), output}));
    }

    public Expr compileEquality(ParseOutput.EqualityExpressionContext ctx) {
        // Both sides are bound to temporaries, left before right, and the operator token goes to
        // Comparison unchanged.
        return new Comparison(this, (TerminalNode) ctx.getChild(1), ((Expr) compileChild(0, ctx)).bind((Expr) null),
                ((Expr) compileChild(2, ctx)).bind((Expr) null));
    }

    public Expr compileRelational(ParseOutput.RelationalExpressionContext ctx) {
        return new Comparison(this, (TerminalNode) ctx.getChild(1), ((Expr) compileChild(0, ctx)).bind((Expr) null),
                ((Expr) compileChild(2, ctx)).bind((Expr) null));
    }

    public Expr compileAnd(ParseOutput.AndExpressionContext ctx) {
        return compileLogical(ctx, LogicElement.Junction.AND);
    }

    public Expr compileOr(ParseOutput.OrExpressionContext ctx) {
        return compileLogical(ctx, LogicElement.Junction.OR);
    }

    /**
     * A numeric left side makes this an arithmetic Operation using the operator token. Otherwise
     * both sides are bound, left first, into a LOGICB instruction with constant 4 before the
     * output.
     */
    public Expr compileXor(ParseOutput.XorExpressionContext ctx) {
        Expr left = (Expr) compileChild(0, ctx);
        if (left.isNumber()) {
            return new MathInstruction(this, ctx.getChild(1), List.of(left, (Expr) compileChild(2, ctx)));
        }
        Expr leftValue = left.bind((Expr) null);
        Expr rightValue = ((Expr) compileChild(2, ctx)).bind((Expr) null);
        return new GenericInst(this, "LOGICB", 14,
                output -> Stream.of(new Expr[]{leftValue, rightValue, new ConstantElement(this, 4), output}));
    }

    /**
     * A numeric left side gives an arithmetic Operation named after the operator. Otherwise a
     * LogicElement whose operator is null or equal to this one is kept as is, so a AND b AND c
     * extends one chain; anything else is bound and converted with toLogic. If either side is a
     * BitElement, the result is a BitElement.
     */
    private Expr compileLogical(ParseTree tree, LogicElement.Junction operator) {
        Expr left = (Expr) compileChild(0, tree);
        if (left.isNumber()) {
            return new MathInstruction(this, tree.getChild(1), operator.toString(), 0, List.of(left, (Expr) compileChild(2, tree)));
        }
        LogicElement.Junction leftOperator;
        if (!(left instanceof LogicElement)
                || (leftOperator = ((LogicElement) left).getConnector()) != null && leftOperator != operator) {
            left = left.bind((Expr) null).toLogic();
        }
        // The right side is compiled after the left has possibly been bound, which keeps the left
        // side's instructions first.
        Expr right = (Expr) compileChild(2, tree);
        LogicElement.Junction rightOperator;
        if (!(right instanceof LogicElement)
                || (rightOperator = ((LogicElement) right).getConnector()) != null && rightOperator != operator) {
            right = right.bind((Expr) null).toLogic();
        }
        // Both casts rely on toLogic returning a LogicElement.
        LogicElement leftLogic = (LogicElement) left;
        LogicElement rightLogic = (LogicElement) right;
        return Stream.of(new LogicElement[]{leftLogic, rightLogic}).anyMatch(element -> element instanceof BitAccessElement)
                ? new BitAccessElement(this, leftLogic, rightLogic, operator)
                : new LogicElement(this, leftLogic, rightLogic, operator);
    }

    /**
     * Each expression gets its own pending frame, so output elements created inside it complete
     * once it is fully built. Its errors are collected after the visit. Under a call statement the
     * value is bound and marked emitted, because nothing else consumes it.
     */
    public Expr compileExpression(ParseOutput.ExpressionContext ctx) {
        ParserRuleContext parent = ctx.getParent();
        pendingAssignments.push(new ArrayList<>());
        Expr expression = (Expr) super.visitExpression(ctx);
        expression.collectErrors().forEach(error -> reportError(error, ctx));
        if (parent instanceof ParseOutput.CallStatementContext) {
            expression.bind((Expr) null);
            expression.setEmitted(true);
        }
        pendingAssignments.pop().forEach(element -> element.complete());
        return expression;
    }

    /**
     * Positional arguments: index counts separators, so argument k is compiled against parameter
     * k, or with a null parameter past the end. Example: "a,,b" gives [a, null, b] with b matched
     * to parameter 2, "a," gives [a, null], and ",b" gives [null, b]. currentDefinition is
     * restored because nested calls in arguments overwrite it.
     */
    public Expr compileArguments(ParseOutput.ArgumentListContext ctx) {
        ArgumentList arguments = new ArgumentList(this);
        // The parameter list is read on entry, before any nested call can replace
        // currentDefinition.
        List parameters = this.currentDefinition.getParameters();
        ParseTree last = null;
        boolean afterArgument = false;
        // A list with no children yields an empty ArgumentList.
        if (ctx.children != null) {
            Instruction definition = this.currentDefinition;
            int index = 0;
            int childCount = ctx.getChildCount();
            int size = parameters.size();
            for (int i = 0; i < childCount; i++) {
                ParseTree child = ctx.getChild(i);
                if (child instanceof TerminalNode) {
                    // a separator without a preceding argument leaves an empty slot
                    if (afterArgument) {
                        afterArgument = false;
                    } else {
                        arguments.add(null);
                    }
                    index++;
                } else {
                    arguments.add(compileArgument(index < size ? (Instruction.FunctionParameter) parameters.get(index) : null, child));
                    afterArgument = true;
                }
                last = child;
            }
            this.currentDefinition = definition;
        }
        // A trailing separator means one more empty slot.
        if (last instanceof TerminalNode) {
            arguments.add(null);
        }
        return arguments;
    }

    /**
     * Named arguments are paired as name text and value tree, reordered by orderArguments, and the
     * k-th reordered tree is compiled against parameter k. currentDefinition is restored
     * afterwards, as in compileArguments.
     */
    public Expr compileNamedArguments(ParseOutput.NamedArgumentListContext ctx) {
        ArgumentList arguments = new ArgumentList(this);
        ArrayList named = new ArrayList<>();
        ParseTree parent = ctx.getParent();
        if (parent instanceof ParseOutput.NamedCallContext) {
            parent.getParent();
        }
        // each named argument spans four children: name, operator, value, separator
        IntStream.range(0, (ctx.getChildCount() + 1) / 4).map(i -> i * 4)
                .forEach(i -> named.add(Map.entry(ctx.getChild(i).getText(), ctx.getChild(i + 2))));
        List ordered = this.currentDefinition.bindArguments(named);
        List parameters = this.currentDefinition.getParameters();
        Instruction definition = this.currentDefinition;
        int size = ordered.size();
        int parameterCount = parameters.size();
        for (int i = 0; i < size; i++) {
            arguments.add(compileArgument(i < parameterCount ? (Instruction.FunctionParameter) parameters.get(i) : null,
                    (ParseTree) ordered.get(i)));
        }
        this.currentDefinition = definition;
        return arguments;
    }

    /**
     * The argument is compiled with condition flag equal to the parameter's input role and output
     * flag equal to its output role, so indexed names inside pick up that usage. A null tree gives
     * a null argument and no error.
     */
    private Expr compileArgument(Instruction.FunctionParameter parameter, ParseTree tree) {
        conditionFlags.push(parameter != null && parameter.isInput());
        boolean output = parameter != null && parameter.isOutput();
        outputFlags.push(output);
        Expr argument = tree == null ? null : (Expr) tree.accept(this);
        // For an output parameter, the error fires when the argument is not ConstantValued or when
        // it does hold a constant.
        if (output && argument != null && (!(argument instanceof ConstantValued constant) || constant.hasConstant())) {
            reportError("parameter '" + parameter.getName() + "' must be an output", tree);
        }
        conditionFlags.pop();
        outputFlags.pop();
        return argument;
    }

    /**
     * The function token's type selects the definition. Failures while resolving or validating are
     * reported, and the call is still built from whatever arguments were collected, possibly none.
     * Types 87 to 91 build a MathFunction; the rest build an Operation.
     */
    public Expr compileMathFunction(ParseOutput.MathFunctionContext ctx) {
        TerminalNode function = (TerminalNode) ctx.getChild(0).getChild(0);
        int type = function.getSymbol().getType();
        List<Expr> arguments = Collections.emptyList();
        try {
            currentDefinition = Instruction.getByCode(type);
            arguments = ((ArgumentList) compileChild(2, ctx)).getArguments();
            currentDefinition.validateArguments(arguments);
        } catch (Exception e) {
            reportError(e.getMessage(), ctx);
        }
        OperandNode call;
        switch (type) {
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
                call = new MathFunction(this, function, type, arguments);
                break;
            default:
                call = new MathInstruction(this, function, arguments);
                break;
        }
        return call;
    }

    public Expr compileString(ParseOutput.StringLiteralContext ctx) {
        String text = ctx.getText();
        return new StrOperand(this, unquote(text));
    }

    /**
     * Arguments are bound before validation, and several cases are composed from length, substring
     * and concatenation nodes. Example for 94: length 5 and count 2 give start 5 - 2 + 1 = 4,
     * taking characters 4 and 5. Example for 97 with length 5 and position 3: head length 2, then
     * argument 1, then a tail from 3 of length 5 - 3 + 1 = 3.
     */
    public Expr compileStringFunction(ParseOutput.StringFunctionContext ctx) {
        TerminalNode function = (TerminalNode) ctx.getChild(0).getChild(0);
        int type = function.getSymbol().getType();
        currentDefinition = Instruction.getByCode(type);
        // The result data type is captured before arguments compile, because nested calls replace
        // currentDefinition.
        int dataType = currentDefinition.getDataType().getDataType();
        List<Expr> arguments = ((ArgumentList) compileChild(2, ctx)).getArguments().stream()
                .map(argument -> argument.bind((Expr) null)).toList();
        try {
            currentDefinition.validateArguments(arguments);
        } catch (Exception e) {
            reportError(e.getMessage(), ctx);
        }
        TagElement one = new TagElement(this, 1);
        OperandNode call;
        switch (type) {
            case 92:
                call = new LengthFunction(this, arguments);
                break;
            case 93:
                // Starts at position 1 and takes argument 1 as the count.
                call = new SubstringFunction(this, function, 0, arguments.get(0), one, arguments.get(1));
                break;
            case 94:
                {
                    Expr length = new LengthFunction(this, List.of(arguments.get(0))).bind((Expr) null);
                    Expr count = arguments.get(1);
                    MathInstruction start = new MathInstruction(this, function, "+", 0,
                            List.of(new MathInstruction(this, function, "-", 0, List.of(length, count)), one));
                    call = new SubstringFunction(this, function, 1, arguments.get(0), start, count);
                    break;
                }
            case 95:
                // Takes argument 2 as the start position and argument 1 as the count.
                call = new SubstringFunction(this, function, 0, arguments.get(0), arguments.get(2), arguments.get(1));
                break;
            case 96:
                call = new ConcatFunction(this, function, 0, arguments);
                break;
            case 97:
                {
                    Expr text = arguments.get(0);
                    Expr position = arguments.get(2);
                    Expr headLength = new MathInstruction(this, function, "-", 0, List.of(position, one)).bind((Expr) null);
                    Expr length = new LengthFunction(this, List.of(text)).bind((Expr) null);
                    Expr tailLength = new MathInstruction(this, function, "+", 1,
                            List.of(new MathInstruction(this, function, "-", 1, List.of(length, position)), one))
                            .bind((Expr) null);
                    call = new ConcatFunction(this, function, 4,
                            List.of(new SubstringFunction(this, function, 2, text, one, headLength), arguments.get(1),
                            new SubstringFunction(this, function, 3, text, position, tailLength)));
                    break;
                }
            // Example with length 5, position 2 and count 2: head length 1, tail start 4 and tail
            // length 5 - 4 + 1 = 2, so characters 2 and 3 are left out.
            case 98:
                {
                    Expr text = arguments.get(0);
                    Expr position = arguments.get(2);
                    Expr headLength = new MathInstruction(this, function, "-", 0, List.of(position, one)).bind((Expr) null);
                    Expr tailStart = new MathInstruction(this, function, "+", 1, List.of(position, arguments.get(1)))
                            .bind((Expr) null);
                    Expr length = new LengthFunction(this, List.of(text)).bind((Expr) null);
                    Expr tailLength = new MathInstruction(this, function, "+", 2,
                            List.of(new MathInstruction(this, function, "-", 2, List.of(length, tailStart)), one))
                            .bind((Expr) null);
                    call = new ConcatFunction(this, function, 5,
                            List.of(new SubstringFunction(this, function, 3, text, one, headLength),
                            new SubstringFunction(this, function, 4, text, tailStart, tailLength)));
                    break;
                }
            // Same layout as 98 but with count from argument 2 and position from argument 3, and
            // argument 1 placed between head and tail.
            case 99:
                {
                    Expr text = arguments.get(0);
                    Expr position = arguments.get(3);
                    Expr headLength = new MathInstruction(this, function, "-", 0, List.of(position, one)).bind((Expr) null);
                    Expr tailStart = new MathInstruction(this, function, "+", 1, List.of(position, arguments.get(2)))
                            .bind((Expr) null);
                    Expr length = new LengthFunction(this, List.of(text)).bind((Expr) null);
                    Expr tailLength = new MathInstruction(this, function, "+", 2,
                            List.of(new MathInstruction(this, function, "-", 2, List.of(length, tailStart)), one))
                            .bind((Expr) null);
                    call = new ConcatFunction(this, function, 5,
                            List.of(new SubstringFunction(this, function, 3, text, one, headLength), arguments.get(1),
                            new SubstringFunction(this, function, 4, text, tailStart, tailLength)));
                    break;
                }
            case 100:
            case 101:
                call = new StringSearch(this, function, arguments);
                break;
            case 102:
                // The ACMP instruction receives a result element, true, the first three arguments
                // and the output slot.
                call = new GenericInst(this, function, 0, dataType,
                        (result, output) -> Stream.of(new Expr[]{new ScanStringElement(this, result, 1, 32),
                        new LogicElement(this, true), arguments.get(0), arguments.get(1), arguments.get(2), output}),
                        AdcInst_ACMP::new);
                break;
            case 103:
                call = new StringConversion(this, function, arguments);
                break;
            case 104:
                call = new PackDecimalInstruction(this, function, arguments);
                break;
            case 105:
            case 106:
                {
                    // 105 and 106 share the CPC form and differ only in the mode constant, 0 or 1.
                    int mode = type == 105 ? 0 : 1;
                    call = new GenericInst(this, function, 0, dataType,
                            (result, output) -> Stream.of(new Expr[]{new ScanStringElement(this, result, 1, 32),
                            new LogicElement(this, true), new ConstantElement(this, mode), arguments.get(0), output}),
                            AdcInst_CPC::new);
                    break;
                }
            default:
                // Unknown types are reported and yield null.
                reportError("unknown function '" + function.getText() + "'", ctx);
                call = null;
                break;
        }
        return call;
    }

    /**
     * An unknown definition is reported and yields null; otherwise dispatch goes by category, then
     * by token type. Any type with no case yields null without an error.
     */
    public Expr compileSystemInstruction(ParseOutput.SystemInstructionContext ctx) {
        TerminalNode function = (TerminalNode) ctx.getChild(0).getChild(0);
        int type = function.getSymbol().getType();
        String text = function.getText();
        currentDefinition = Instruction.getByCode(type);
        if (currentDefinition == null) {
            reportError("unknown system instruction '" + text + "'", ctx);
            return null;
        }
        List<Expr> arguments = ((ArgumentList) compileChild(2, ctx)).getArguments();
        try {
            currentDefinition.validateArguments(arguments);
        } catch (Exception e) {
            reportError(e.getMessage(), ctx);
        }
        int size = arguments.size();
        Expr result;
        switch (currentDefinition.getCategory()) {
            case LOGIC:
                // The default is read here, because GenericInst calls the lambda later, after
                // other calls may have replaced currentDefinition.
                int defaultMode = ((Integer) currentDefinition.getDefault(0)).intValue();
                result = new GenericInst(this, function, 0, currentDefinition.getDataType().getDataType(),
                        (call, output) -> Stream.of(new Expr[]{new ScanStringElement(this, call, 1, 32),
                        new ConstantElement(this, defaultMode),
                        arguments.get(0), output}), AdcInst_NOE::new);
                break;
            case APPLICATION:
                switch (type) {
                    case 107:
                        result = new LimitInstruction(this, arguments);
                        break;
                    case 108:
                        result = new SwitchInstruction(this, arguments);
                        break;
                    case 109:
                        result = new SystemCallInstruction(this, arguments);
                        break;
                    default:
                        result = null;
                        break;
                }
                break;
            case ARRAY:
                // Types 111 to 118 share ArrayOperation and skip the switch below.
                if (type >= 111 && type <= 118) {
                    result = new AstatInstruction(this, function, currentDefinition, arguments);
                    break;
                }
                switch (type) {
                    case 110:
                        // Arguments 2 to 4 are required spec values and 5 to 8 are optional; the
                        // trailing true is passed as the otl flag.
                        result = compileAssignment(ctx, arguments.get(0), arguments.get(1),
                                new ArrayAssign.Spec(arguments.get(2), arguments.get(3), arguments.get(4),
                                size > 5 ? arguments.get(5) : null, size > 6 ? arguments.get(6) : null,
                                size > 7 ? arguments.get(7) : null, size > 8 ? arguments.get(8) : null), true);
                        break;
                    case 119:
                        result = new ArrayFillInstruction(this, function, arguments, currentDefinition.getDefaults());
                        break;
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                        result = new CntrlInstruction(this, function, type, text, arguments);
                        break;
                    case 124:
                        // Same spec layout as 110, but the otl flag is false.
                        result = compileAssignment(ctx, arguments.get(0), arguments.get(1),
                                new ArrayAssign.Spec(arguments.get(2), arguments.get(3), arguments.get(4),
                                size > 5 ? arguments.get(5) : null, size > 6 ? arguments.get(6) : null,
                                size > 7 ? arguments.get(7) : null, size > 8 ? arguments.get(8) : null), false);
                        break;
                    case 125:
                    case 126:
                    case 127:
                    case 128:
                    case 129:
                    case 130:
                    case 131:
                    case 132:
                        result = new ArrayInstruction(this, function, type, arguments, currentDefinition.getDefaults());
                        break;
                    default:
                        result = null;
                        break;
                }
                break;
            case DATA_HANDLING:
                // Types 141 to 151 all become ConversionFunction.
                if (type >= 141 && type <= 151) {
                    result = new AbsEncoder(this, type, arguments);
                    break;
                }
                switch (type) {
                    case 133:
                        // Moves the first argument into the second.
                        result = arguments.get(0).moveTo(arguments.get(1), true);
                        break;
                    case 134:
                    case 135:
                        // Returns the first argument itself, with no new node.
                        result = arguments.get(0);
                        break;
                    case 136:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                        result = new PackInstruction(this, type, arguments);
                        break;
                    case 137:
                    case 138:
                    case 139:
                    case 140:
                        result = new BitFunction(this, function, type, arguments);
                        break;
                    case 160:
                    case 161:
                        result = new PackFunction(this, type == 160, arguments);
                        break;
                    default:
                        result = null;
                        break;
                }
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * The block expression (child 0) names the definition, and arguments are compiled under the
     * caller's flags. The block node is then built with output true and condition false pushed.
     * PDS.valueOf throws IllegalArgumentException when the definition name is not an enum
     * constant.
     */
    public Expr compileFunctionBlockCall(ParseOutput.FunctionBlockCallContext ctx) {
        Expr block = (Expr) compileChild(0, ctx);
        currentDefinition = Instruction.getByName(block.getTypeName());
        List<Expr> arguments = ((ArgumentList) compileChild(2, ctx)).getArguments();
        Token start = ctx.getStart();
        outputFlags.push(true);
        conditionFlags.push(false);
        PDSDefinitions.PDS pds = PDSDefinitions.PDS.valueOf(currentDefinition.getName());
        PresetBase call;
        switch (pds) {
            case CTU:
            case CTD:
            case CTUD:
                call = new CountInstruction(this, start, block, arguments,
                        pds == PDSDefinitions.PDS.CTUD ? null : Boolean.valueOf(pds == PDSDefinitions.PDS.CTU));
                break;
            case TON:
            case TOF:
                call = new TimerBlock(this, start, block, arguments, pds == PDSDefinitions.PDS.TON);
                break;
            case TP:
                call = new TimerInstruction(this, start, block, arguments);
                break;
            case SR:
            case RS:
                {
                    // SR and RS build with condition true on top of the pushed false entry, and it
                    // is popped right after.
                    conditionFlags.push(true);
                    ShiftRegisterInstruction flipFlop = new ShiftRegisterInstruction(this, start, block, arguments, pds == PDSDefinitions.PDS.SR);
                    conditionFlags.pop();
                    call = flipFlop;
                    break;
                }
            default:
                call = null;
                break;
        }
        // The two stacks are independent, so the pop order here need not mirror the push order.
        outputFlags.pop();
        conditionFlags.pop();
        return call;
    }

    /**
     * The first grandchild's token type chooses the embedded form; the factory receives each
     * instruction plus the shared context and instruction set. IllegalArgumentException from
     * building is reported and yields null, and any other type also yields null.
     */
    public Expr compileInlineCode(ParseOutput.InlineCodeContext ctx) {
        try {
            InstructionSet instructionSet = compileContext.getInstructionSet();
            // The character offset of the rule's first token, passed to InlineCode.
            int startIndex = ctx.getStart().getStartIndex();
            StatementBlock code;
            switch (((TerminalNode) ctx.getChild(0).getChild(0)).getSymbol().getType()) {
                case 162:
                    code = new StatementBlock(this, startIndex,
                            instruction -> new EmbeddedLadder(compileContext, instruction, instructionSet), 9);
                    break;
                case 163:
                    code = new StatementBlock(this, startIndex,
                            instruction -> new EmbeddedListing(compileContext, instruction, instructionSet), 27);
                    break;
                default:
                    code = null;
                    break;
            }
            return code;
        } catch (IllegalArgumentException e) {
            reportError(e.getMessage(), ctx);
            return null;
        }
    }

    /**
     * The visit overrides below route each parse rule to its compile method, so both accept(this)
     * and compileChild arrive here.
     */
    @Override
    public Object visitBitAccess(ParseOutput.BitAccessContext ctx) {
        return compileBitAccess(ctx);
    }

    @Override
    public Object visitArrayMemberAccess(ParseOutput.ArrayMemberAccessContext ctx) {
        return compileArrayMemberAccess(ctx);
    }

    @Override
    public Object visitMemberAccess(ParseOutput.MemberAccessContext ctx) {
        return compileMemberAccess(ctx);
    }

    @Override
    public Object visitArrayAccess(ParseOutput.ArrayAccessContext ctx) {
        return compileArrayAccess(ctx);
    }

    @Override
    public Object visitNamePart(ParseOutput.NamePartContext ctx) {
        return compileNamePart(ctx);
    }

    @Override
    public Object visitVariable(ParseOutput.VariableContext ctx) {
        return compileVariable(ctx);
    }

    @Override
    public Object visitQualifiedVariable(ParseOutput.QualifiedVariableContext ctx) {
        return compileQualifiedVariable(ctx);
    }

    @Override
    public Object visitDoubleIndex(ParseOutput.DoubleIndexContext ctx) {
        return compileDoubleIndex(ctx);
    }

    @Override
    public Object visitIndex(ParseOutput.IndexContext ctx) {
        return compileIndex(ctx);
    }

    @Override
    public Object visitInlineCode(ParseOutput.InlineCodeContext ctx) {
        return compileInlineCode(ctx);
    }

    @Override
    public Object visitFunctionBlockCall(ParseOutput.FunctionBlockCallContext ctx) {
        return compileFunctionBlockCall(ctx);
    }

    @Override
    public Object visitSystemInstruction(ParseOutput.SystemInstructionContext ctx) {
        return compileSystemInstruction(ctx);
    }

    @Override
    public Object visitStringFunction(ParseOutput.StringFunctionContext ctx) {
        return compileStringFunction(ctx);
    }

    @Override
    public Object visitMathFunction(ParseOutput.MathFunctionContext ctx) {
        return compileMathFunction(ctx);
    }

    @Override
    public Object visitNamedArgumentList(ParseOutput.NamedArgumentListContext ctx) {
        // Reached through compileChild(2, ...) from the function compilers, after they set
        // currentDefinition.
        return compileNamedArguments(ctx);
    }

    @Override
    public Object visitArgumentList(ParseOutput.ArgumentListContext ctx) {
        // Same entry point as named lists, for positional arguments.
        return compileArguments(ctx);
    }

    @Override
    public Object visitCaseList(ParseOutput.CaseListContext ctx) {
        return compileCaseList(ctx);
    }

    @Override
    public Object visitCaseValue(ParseOutput.CaseValueContext ctx) {
        return compileCaseValue(ctx);
    }

    @Override
    public Object visitCaseRange(ParseOutput.CaseRangeContext ctx) {
        return compileCaseRange(ctx);
    }

    @Override
    public Object visitCaseStatement(ParseOutput.CaseStatementContext ctx) {
        // The case labels and their values reach the three overrides above through compileChild
        // inside compileCase.
        return compileCase(ctx);
    }

    @Override
    public Object visitRepeatStatement(ParseOutput.RepeatStatementContext ctx) {
        return compileRepeat(ctx);
    }

    @Override
    public Object visitForStatement(ParseOutput.ForStatementContext ctx) {
        return compileFor(ctx);
    }

    @Override
    public Object visitWhileStatement(ParseOutput.WhileStatementContext ctx) {
        return compileWhile(ctx);
    }

    @Override
    public Object visitConditionalBlock(ParseOutput.ConditionalBlockContext ctx) {
        return compileConditionalBlock(ctx);
    }

    @Override
    public Object visitIfStatement(ParseOutput.IfStatementContext ctx) {
        return compileIf(ctx);
    }

    @Override
    public Object visitStringLiteral(ParseOutput.StringLiteralContext ctx) {
        return compileString(ctx);
    }

    @Override
    public Object visitFalseLiteral(ParseOutput.FalseLiteralContext ctx) {
        return compileFalse(ctx);
    }

    @Override
    public Object visitTrueLiteral(ParseOutput.TrueLiteralContext ctx) {
        return compileTrue(ctx);
    }

    @Override
    public Object visitTimeLiteral(ParseOutput.TimeLiteralContext ctx) {
        return compileTime(ctx);
    }

    @Override
    public Object visitRealLiteral(ParseOutput.RealLiteralContext ctx) {
        return compileReal(ctx);
    }

    @Override
    public Object visitIntegerLiteral(ParseOutput.IntegerLiteralContext ctx) {
        return compileInteger(ctx);
    }

    @Override
    public Object visitParenthesizedExpression(ParseOutput.ParenthesizedExpressionContext ctx) {
        return compileParenthesized(ctx);
    }

    @Override
    public Object visitExpression(ParseOutput.ExpressionContext ctx) {
        // Every expression rule passes through here, which gives it its own pending-assignment
        // frame.
        return compileExpression(ctx);
    }

    @Override
    public Object visitRelationalExpression(ParseOutput.RelationalExpressionContext ctx) {
        return compileRelational(ctx);
    }

    @Override
    public Object visitPowerExpression(ParseOutput.PowerExpressionContext ctx) {
        return compilePower(ctx);
    }

    @Override
    public Object visitNotExpression(ParseOutput.NotExpressionContext ctx) {
        return compileNot(ctx);
    }

    @Override
    public Object visitXorExpression(ParseOutput.XorExpressionContext ctx) {
        return compileXor(ctx);
    }

    @Override
    public Object visitAndExpression(ParseOutput.AndExpressionContext ctx) {
        return compileAnd(ctx);
    }

    @Override
    public Object visitEqualityExpression(ParseOutput.EqualityExpressionContext ctx) {
        return compileEquality(ctx);
    }

    @Override
    public Object visitNegation(ParseOutput.NegationContext ctx) {
        return compileNegation(ctx);
    }

    @Override
    public Object visitNegatedPower(ParseOutput.NegatedPowerContext ctx) {
        return compileNegatedPower(ctx);
    }

    @Override
    public Object visitOrExpression(ParseOutput.OrExpressionContext ctx) {
        return compileOr(ctx);
    }

    @Override
    public Object visitAdditiveExpression(ParseOutput.AdditiveExpressionContext ctx) {
        return compileAdditive(ctx);
    }

    @Override
    public Object visitMultiplicativeExpression(ParseOutput.MultiplicativeExpressionContext ctx) {
        return compileMultiplicative(ctx);
    }

    @Override
    public Object visitAssignment(ParseOutput.AssignmentContext ctx) {
        // Assignment statements push all three context stacks around the target.
        return compileAssignmentStatement(ctx);
    }

    @Override
    public Object visitCallStatement(ParseOutput.CallStatementContext ctx) {
        // Call statements come back wrapped in a ControlBlock.
        return compileCallStatement(ctx);
    }

    @Override
    public Object visitReturnStatement(ParseOutput.ReturnStatementContext ctx) {
        return compileReturn(ctx);
    }

    @Override
    public Object visitContinueStatement(ParseOutput.ContinueStatementContext ctx) {
        return compileContinue(ctx);
    }

    @Override
    public Object visitExitStatement(ParseOutput.ExitStatementContext ctx) {
        return compileExit(ctx);
    }

    @Override
    public Object visitStatementList(ParseOutput.StatementListContext ctx) {
        // Statement lists become StatementLists with their ControlBlocks chained.
        return compileBlock(ctx);
    }

    @Override
    public Object visitStatement(ParseOutput.StatementContext ctx) {
        // A statement node yields its first child's node, or null when it has only one child.
        return compileOptional(ctx);
    }
}
