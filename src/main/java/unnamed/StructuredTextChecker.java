/*
 * Walks a parsed structured-text program as a visitor, computing an ExprType for each expression
 * and reporting type, range and context errors through reportError. Expected types flow downward
 * through typeStack: a parent pushes the type it wants, children peek at it and narrow it against
 * a tag's data type or report a mismatch, and the parent pops it afterwards, so every push must be
 * paired with a pop. Tags missing from the tag dictionary are collected with inferred types and
 * dimensions. Operands whose types are still templates are recorded in pendingReferences and
 * visited again once a type is learned. After the tree is checked, checkProgram may show a dialog,
 * inside an undo edit, to create the inferred tags, while function, procedure and instruction
 * calls share checkCallArguments, which fills the list on top of parameterStack for later
 * instruction-specific checks.
 */
package unnamed;

import com.renlalio.apps.pac.editor.stext.EditHistory;
import com.renlalio.apps.pac.util.TagEditorDialog;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.udi.TextProgramSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.text.AbstractDocument;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 *
 * Checks various aspects of a program, such as type coherence and contextual restrictions.
 *
 */
public class StructuredTextChecker extends BaseCompiler
{
    /**
     * Stack of expected types. The top is the type the current child should produce, and an empty
     * stack means no expectation, which readers treat as ANY, ANY_ARRAY or NUMBER depending on the
     * check.
     */
    private Stack<ExprType> typeStack = new Stack<>();
    /**
     * Inferred types of tags not found in the tag dictionary. Keys compare case-insensitively, so
     * differently cased spellings of one name merge into a single entry; checkProgram turns these
     * entries into new tags.
     */
    private Map<String, ExprType> declaredTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Largest constant index seen for each undefined tag, one entry per dimension. checkTag keeps
     * the element-wise maximum, so a use of A[3] followed by A[5] records {5}.
     */
    private Map<String, int[]> declaredDimensions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * For each identifier whose operands were all templates, the rule nodes to visit again once
     * that identifier's type becomes concrete. checkTag removes the set and visits each rule in
     * it.
     */
    private Map<String, Set<ParserRuleContext>> pendingReferences = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Outermost assignment or binary expression being checked. This node, not the single operand,
     * is stored in pendingReferences, so a later re-check starts from the whole expression.
     */
    private ParserRuleContext currentRule;
    /**
     * Rules currently being visited again from pendingReferences. A pending rule that equals or
     * lies inside one of these is skipped, which stops a re-check from recursing into itself
     * without end.
     */
    private Stack<ParserRuleContext> visitingRules = new Stack<>();
    /**
     * Greater than zero while an array index is being checked, which forces boolean operators and
     * function defaults into integer context. checkCallArguments saves it, zeroes it for the
     * arguments and restores it afterwards.
     */
    private int indexDepth;
    /**
     * When true, unknown tags are inferred and offered for creation; when false, each use is
     * reported as undefined.
     */
    private boolean allowUndefinedTags;
    /**
     * Set when the user cancels the tag creation dialog; canContinue then returns false.
     */
    private boolean userCancelled;
    /**
     * Each WITH scope pushes a fresh list. checkCallArguments appends the raw argument subtrees to
     * the top list, with null for empty arguments, and checkInstructionCall inspects that list
     * afterwards.
     */
    private Stack<List<ParseTree>> parameterStack = new Stack<>();
    /**
     * Source positions of tag references, ordered by the natural order of BlockInfo.
     */
    private TreeSet<TextProgramSource.BlockInfo> tagBlocks = new TreeSet<>();
    /**
     * Editor document, set only by the four-argument constructor; when present, getInstruction
     * reads instructions from it instead of the base compiler.
     */
    private EditHistory stextDocument;
    /**
     * Nesting depth of WHILE, FOR and REPEAT statements; EXIT and CONTINUE are reported when it is
     * zero or less.
     */
    private int loopDepth;
    /**
     * Tag found by the most recent checkTag call, or null when that tag was undefined. Bit access
     * and procedure blocks read it right after visiting their tag child, so the order of visits
     * matters.
     */
    private AdcAbstractTag lastTag;
    /**
     * Index values passed to the most recent checkTag call, or null for a plain reference.
     */
    private int[] lastIndices;

    /**
     * Creates a checker with no editor document, so instructions are looked up through the base
     * compiler.
     */
    public StructuredTextChecker(CompileContext compileContext, TextProgramSource programSource, boolean allowUndefinedTags)
    {
        this(compileContext, programSource, null, allowUndefinedTags);
    }

    /**
     * The document is cast to EditHistory, so any non-null argument must be of that type or the
     * cast throws ClassCastException here.
     */
    public StructuredTextChecker(CompileContext compileContext, TextProgramSource programSource, AbstractDocument stextDocument, boolean allowUndefinedTags)
    {
        super(compileContext, programSource);
        this.stextDocument = (EditHistory)stextDocument;
        this.allowUndefinedTags = allowUndefinedTags;
    }

    @Override
    public AdcInstruction getInstruction(int row, int start)
    {
        if(stextDocument == null)
        {
            return super.getInstruction(row, start);
        }
        List<AdcInstruction> rowInstructions = stextDocument.getRowInstructions(row);
        // Returns null, rather than throwing, when the row has no instruction list or start lies
        // past the end of that list.
        return rowInstructions == null || start >= rowInstructions.size() ? null : rowInstructions.get(start);
    }

    TreeSet<TextProgramSource.BlockInfo> getTagBlocks()
    {
        // Returns the live field, so callers see later additions made by further checking.
        return tagBlocks;
    }

    /**
     * Stores a reference to a tag in the given parse tree. To be used when the collective
     * compilation of these tags is required
     * @param tagNode the node who's part of a tag
     */
    private void addTagBlock(ParseTree tagNode)
    {
        // Rule nodes supply their first token and terminal nodes their own symbol. The block
        // records the start character offset and the length of the full node text, so a reference
        // "Tank.Level" starting at offset 40 gives (40, 10, "Tank.Level").
        Token token = tagNode instanceof ParserRuleContext
            ? ((ParserRuleContext)tagNode).getStart()
            : ((TerminalNode)tagNode).getSymbol();
        String tagName = tagNode.getText();

        tagBlocks.add(new TextProgramSource.BlockInfo(token.getStartIndex(), tagName.length(), tagName));
    }

    private AdcAbstractTag resolveCurrentTag()
    {
        // Rebuilds the tag seen last: null if it was undefined, the tag itself when no indices or
        // an empty index array were given, and otherwise an AdcArrayTag that wraps it with the
        // recorded indices.
        return lastTag == null
            ? null
            : lastIndices == null || lastIndices.length == 0
            ? lastTag
            : new AdcArrayTag(lastTag, lastIndices);
    }

    private ExprType checkTag(ParserRuleContext tagNode, String tagName, int[] arrayIndexes)
    {
        // Resolves a tag reference against the expected type on top of typeStack and returns the
        // narrowed type. lastTag is cleared first, so a failed lookup leaves it null for
        // resolveCurrentTag.
        lastTag = null;
        lastIndices = arrayIndexes;
        ExprType expr = typeStack.isEmpty()
            ? ExprType.PredefinedType.ANY
            : typeStack.peek(); // expected type or any
        TagDictionary tagDictionary = compileContext.getTagDictionary();
        AdcAbstractTag currentTag = tagDictionary.get(tagName);
        // Undefined-tag branch: merge the expectation into any type inferred earlier for this
        // name, record its dimensions, and report it as undefined unless allowUndefinedTags is
        // set. The expected type is returned so the caller keeps checking.
        if(currentTag == null)
        {
            try
            {
                String key = tagName;
                expr = expr.merge(declaredTypes.get(key), key);
                // A structure type cannot be inferred. For a dotted name, key is reassigned to the
                // part before the first dot while this test runs, so the error for "Pump.Speed"
                // with no "Pump" tag names 'Pump', and when the root does exist the merged type is
                // stored under the root name.
                if(expr.isStructure()
                    || key.contains(".") && tagDictionary.get(key = key.substring(0, key.indexOf("."))) == null)
                {
                    reportError("structure tag '" + key + "' does not exist", tagNode);
                }
                else
                {
                    declaredTypes.put(key, expr);
                }
                // Once the type is concrete, rules waiting on this tag are visited again so their
                // template operands are checked against it. The set is removed before the loop, so
                // a re-visit that reaches this tag again finds nothing left to repeat.
                if(!expr.isTemplate())
                {
                    // re-check the pending references to this tag that are not being visited already
                    Set<ParserRuleContext> pendingRules = pendingReferences.remove(tagName);
                    if(pendingRules != null)
                    {
                        for(ParserRuleContext rule : pendingRules)
                        {
                            // containsNode(rule, parentRule) is true when the pending rule is, or
                            // lies inside, a rule already being visited again, and such a rule is
                            // skipped.
                            if(visitingRules.stream().noneMatch(
                                parentRule -> containsNode(rule, parentRule)))
                            {
                                visitingRules.push(rule);
                                rule.accept(this);
                                visitingRules.pop();
                            }
                        }
                    }
                }
            }
            catch(IllegalArgumentException e)
            {
                // merge and the re-visit throw IllegalArgumentException on a type conflict; the
                // message becomes the error and checking continues with the dimension step.
                reportError(e.getMessage(), tagNode);
            }
            // The new indices are widened to the element-wise maximum of the old and new indices.
            // For example, a stored {2,4} combined with a new {5,1} becomes {5,4}. A change in
            // rank is reported as inconsistent.
            int[] oldIndexes = declaredDimensions.get(tagName);
            if(oldIndexes != null && arrayIndexes != null)
            {
                if(oldIndexes.length != arrayIndexes.length)
                {
                    reportError("inconsistent array rank for tag '" + tagName + "'", tagNode);
                }
                int[] newIndexes = arrayIndexes;
                arrayIndexes = IntStream.range(0, Math.min(oldIndexes.length, newIndexes.length))
                    .map(i -> Math.max(oldIndexes[i], newIndexes[i]))
                    .toArray();
            }
            if(arrayIndexes != null && arrayIndexes.length > 0)
            {
                declaredDimensions.put(tagName, arrayIndexes);
            }
            if(!allowUndefinedTags)
            {
                reportError("undefined tag '" + tagName + "'", tagNode);
            }
            return expr;
        }
        // Defined-tag branch: narrow the expectation to the tag's data type and structure name. A
        // failure in restrictTo is left to the containment test that follows.
        lastTag = currentTag;
        int tagType = currentTag.getDataType();
        try
        {
            expr = expr.restrictTo(tagType, currentTag.getStructureTypeName(), tagName);
        }
        catch(IllegalArgumentException e)
        {
            // ignored, the data type check below reports the mismatch
        }
        if(!expr.getDataTypes().contains(tagType))
        {
            // For a template expectation the message ends after the tag name, because a template
            // has no useful expected type to print.
            reportError("invalid data type for tag '" + tagName + (expr.isTemplate() ? "" : "', expecting " + expr), tagNode);
        }
        // check array indexes
        if(arrayIndexes != null && arrayIndexes.length > 0)
        {
            // Each given index is compared with the declared size of the same dimension, and only
            // as many dimensions as both arrays share. Position 0 is named column and position 1
            // row, and an index equal to the size passes. For example, dimensions {10,5} with
            // indexes {3,6} report a row index out of bounds.
            int[] dimensions = currentTag.getDimensions();
            String[] indexType = new String[]{"column", "row"};
            int checkIndexes = Math.min(arrayIndexes.length, dimensions.length);
            for(int i = 0; i < checkIndexes; ++i)
            {
                if(arrayIndexes[i] > dimensions[i])
                {
                    reportError("array " + indexType[i] + " index out of bounds", tagNode);
                }
            }
        }
        return expr;
    }

    /**
     * Returns the compatible data type for structures with undefined types on one side of the expression
     * @param childTypes the list with the types of the children
     * @return the resolved or derived type
     */
    private ExprType combineOperandTypes(ParserRuleContext rule, List<Map.Entry<Integer, ExprType>> childTypes)
    {
        // split the operands into known and template types
        Map<Boolean, List<Map.Entry<Integer, ExprType>>> partitionedTypes = childTypes.stream()
            .collect(Collectors.partitioningBy(entry -> !entry.getValue().isTemplate()));
        List<Map.Entry<Integer, ExprType>> knownTypes = partitionedTypes.get(true);
        List<Map.Entry<Integer, ExprType>> templateTypes = partitionedTypes.get(false);
        // When every operand is a template, nothing can be resolved yet. Each operand's text is
        // registered in pendingReferences with currentRule, unless that set already holds a rule
        // that is or contains currentRule, which avoids duplicate re-checks.
        if(knownTypes.isEmpty())
        {
            List<String> identifiers = childTypes.stream()
                .map(entry -> rule.getChild(entry.getKey()))
                .map(child -> child.getText())
                .toList();
            for(String identifier : identifiers)
            {
                Set<ParserRuleContext> relatedRules = pendingReferences.get(identifier);
                if(relatedRules == null)
                {
                    pendingReferences.put(identifier, relatedRules = new HashSet<>());
                }
                if(relatedRules.stream().noneMatch(relatedRule -> containsNode(currentRule, relatedRule)))
                {
                    relatedRules.add(currentRule);
                }
            }
        }
        else if(!templateTypes.isEmpty())
        {
            // With a mix of types, the known types are merged left to right and then the templates
            // are merged in. Each template operand is then visited again with the result expected,
            // so undefined tags inside it are inferred as that type. A merge conflict is reported
            // on the whole rule, and the partly merged type is still returned.
            ExprType actualType = knownTypes.get(0).getValue();
            try
            {
                for(int i = 1, count = knownTypes.size(); i < count; ++i)
                {
                    Map.Entry<Integer, ExprType> childType = knownTypes.get(i);
                    actualType = actualType.merge(childType.getValue(), rule.getChild(childType.getKey()).getText());
                }
                for(Map.Entry<Integer, ExprType> childType : templateTypes)
                {
                    actualType = actualType.merge(childType.getValue(), rule
                        .getChild(childType.getKey())
                        .getText());
                }
                // re-check the template operands with the resolved type
                typeStack.push(actualType);
                templateTypes.forEach(child -> visitChild(child.getKey(), rule));
                typeStack.pop();
            }
            catch(IllegalArgumentException e)
            {
                reportError(e.getMessage(), rule);
            }
            return actualType;
        }
        // Reached when there are no templates, or only templates; in both cases the first
        // operand's type stands for the expression.
        return childTypes.get(0).getValue();
    }

    private boolean containsNode(ParseTree node1, ParseTree node2)
    {
        // True when node1 is node2 or occurs anywhere in node2's subtree; the recursion descends
        // only through rule contexts, and terminals end it.
        return node1 == node2 || node2 instanceof ParserRuleContext && ((ParserRuleContext)node2).children.stream()
            .anyMatch(childNode -> containsNode(node1, childNode));
    }

    @Override
    boolean canContinue()
    {
        // Also stops further checking once the user has cancelled the tag dialog.
        return super.canContinue() && !userCancelled;
    }

    public ExprType checkProgram(ParseOutput.ProgramContext ctx)
    {
        // The first child is checked only when the program node has more than one child; otherwise
        // the result is null.
        ExprType result = ctx.getChildCount() > 1 ? (ExprType)visitChild(0, ctx) : null;
        boolean noDeclaredTags = declaredTypes.isEmpty();
        // The dialog appears only when tags were inferred, undefined tags are allowed, and
        // checking has not been stopped.
        if(!noDeclaredTags && allowUndefinedTags && canContinue())
        {
            // ask user to check declared tags
            TagDictionary tagDictionary = compileContext.getTagDictionary();
            List<ValueProperty> tags = new ArrayList<>();
            List<int[]> dimensions = new ArrayList<>();
            for(String key : declaredTypes.keySet())
            {
                ExprType tagType = declaredTypes.get(key);
                DataTypeSpec tagSpec = tagType.getDataTypeSpec();
                int[] tagDimensions = declaredDimensions.get(key);
                // Dimensions for the dialog: with no recorded index, an array type gets {1,1} and
                // a scalar gets an empty array. One recorded index marks the spec one-dimensional,
                // and two or more mark it two-dimensional.
                if(tagDimensions == null || tagDimensions.length <= 0)
                {
                    tagDimensions = tagType.isArray()
                        ? new int[]{1, 1}
                        : new int[0];
                }
                else if(tagDimensions.length < 2)
                {
                    tagSpec.setOneDimensional();
                }
                else
                {
                    tagSpec.setTwoDimensional();
                }
                tags.add(new ValueProperty(
                    TagTypes.createTag(key, tagDictionary, tagSpec, false),
                    "", tagDictionary, tagSpec));
                dimensions.add(tagDimensions);
            }
            // The dialog runs inside an undo edit. Confirming fires a tag change event and commits
            // the edit; cancelling rolls the edit back and sets userCancelled, so canContinue is
            // false from then on.
            UndoManager.beginCompoundEdit();
            TagEditorDialog editorDialog = new TagEditorDialog(AppContext.getMainFrame(),
                tags,
                dimensions,
                "",
                "",
                null);
            editorDialog.setVisible(true);
            if(!editorDialog.isAccepted())
            {
                userCancelled = true;
                UndoManager.cancelCompoundEdit();
            }
            else
            {
                compileContext.getTagDictionary().fireTagChangeEvent();
                UndoManager.endCompoundEdit();
            }
        }
        return result;
    }

    public ExprType checkAssignment(ParseOutput.AssignmentContext ctx)
    {
        // The right side is checked first, with currentRule set, so template operands inside it
        // are registered against the whole assignment and can later be re-checked as a unit.
        currentRule = ctx;
        ExprType operandType = (ExprType)visitChild(2, ctx);
        currentRule = null;
        if(operandType == null)
        {
            reportError("the right hand side does not return a value", ctx);
            // A right side that yields no type stops the assignment check here, without visiting
            // the target.
            return ExprType.PredefinedType.UNKNOWN;
        }
        //cast input to formal type when accepted
        typeStack.push(operandType.toFormalType().toOutputType());
        ExprType assignType = (ExprType)visitChild(0, ctx);
        typeStack.pop();
        if(!assignType.isCompatible(operandType))
        {
            reportError("assignment of incompatible types from " + operandType + " to " + assignType, ctx);
        }
        // check for kept template operand
        if(operandType.isTemplate()
            && !assignType.isTemplate())
        {
            // recompile with the different type
            typeStack.push(assignType.toOutputType());
            ExprType recompiledType = (ExprType)visitChild(2, ctx);
            typeStack.pop();
        }
        // check for structure compatibility
        TagDictionary tagDictionary = compileContext.getTagDictionary();
        // The structure test applies only when both sides reduce to a single terminal naming a
        // structure tag in the dictionary. In that case both the data type and the structure type
        // name must match.
        TerminalNode terminalNode = terminalOf(ctx.getChild(2));
        AdcAbstractTag inputTag;
        TerminalNode outputNode;
        AdcAbstractTag outputTag;
        if(terminalNode != null
            && (inputTag = tagDictionary.get(terminalNode.getText())) != null
            && (outputNode = terminalOf(ctx.getChild(0))) != null
            && (outputTag = tagDictionary.get(outputNode.getText())) != null
            && inputTag.isStructure()
            && outputTag.isStructure())
        {
            if(inputTag.getDataType() != outputTag.getDataType() || !inputTag
                .getStructureTypeName()
                .equals(outputTag.getStructureTypeName()))
            {
                reportError("assignment of incompatible structure types", ctx);
            }
        }
        // The assignment's type is the target's type, not the value's.
        return assignType;
    }

    TerminalNode terminalOf(ParseTree node)
    {
        // Follows chains of single children down to a terminal, for example expression, then
        // primary, then identifier. A non-terminal node with zero or several children gives null.
        return node instanceof TerminalNode
            ? (TerminalNode) node
            : node.getChildCount() == 1
            ? terminalOf(node.getChild(0))
            : null;
    }

    public ExprType checkExpressionStatement(ParseOutput.ParenthesizedExpressionContext ctx)
    {
        return (ExprType)visitChild(1, ctx);
    }

    public ExprType checkIntegerLiteral(ParseOutput.IntegerLiteralContext ctx)
    {
        // The text is uppercased so prefix tests match either case. A leading sign is removed and
        // kept for decimal parsing only.
        String intString = ctx.getText().toUpperCase();
        String prefix = "";
        char firstChar = intString.charAt(0);
        if(firstChar == '+'
            || firstChar == '-')
        {
            intString = intString.substring(1);
            prefix = String.valueOf(firstChar);
        }
        // remove radix and check
        String radixPrefix = "0X";
        int radix;
        if(!intString.startsWith("0X"))
        {
            radixPrefix = "16#";
            if(!intString.startsWith("16#"))
            {
                radixPrefix = "8#";
                if(intString.startsWith("8#")) // octal
                {
                    radix = 8;
                }
                else
                {
                    radixPrefix = "0B";
                    radix = !intString.startsWith("0B") && !intString.startsWith("2#")
                        ? 10  // decimal
                        : 2;  // binary
                }
            }
            else
            {
                radix = 16;
            }
        }
        else
        {
            radix = 16; // hexadecimal
        }
        // Decimal text must fit a signed int including its sign, so -2147483648 passes and
        // 2147483648 fails. Other radixes parse unsigned, so 16#FFFFFFFF passes. The literal is
        // typed INTEGER even when it is reported.
        try
        {
            if(radix == 10)
            {
                Integer.parseInt(prefix + intString);
            }
            else
            {
                Integer.parseUnsignedInt(intString.substring(radixPrefix.length()), radix);
            }
        }
        catch(NumberFormatException e)
        {
            reportError("invalid integer", ctx);
        }
        return ExprType.PredefinedType.INTEGER;
    }

    public ExprType checkFloatLiteral(ParseOutput.RealLiteralContext ctx)
    {
        // Any magnitude beyond the float range is reported, for example 1E39; the literal is typed
        // NUMBER either way.
        double doubleValue = Double.parseDouble(ctx.getText());
        if(doubleValue > Float.MAX_VALUE
            || doubleValue < -Float.MAX_VALUE)
        {
            reportError("invalid float", ctx);
        }
        return ExprType.PredefinedType.NUMBER;
    }

    public ExprType visitIntegerType(ParseOutput.TimeLiteralContext ctx)
    {
        // Literal and type nodes have fixed predefined types and no children to check.
        return ExprType.PredefinedType.INTEGER;
    }

    public ExprType visitTrueLiteral(ParseOutput.TrueLiteralContext ctx)
    {
        return ExprType.PredefinedType.BOOLEAN;
    }

    public ExprType visitBooleanLiteral(ParseOutput.FalseLiteralContext ctx)
    {
        return ExprType.PredefinedType.BOOLEAN;
    }

    public ExprType visitStringLiteral(ParseOutput.StringLiteralContext ctx)
    {
        return ExprType.PredefinedType.STRING;
    }

    public ExprType checkTagReference(ParseOutput.QualifiedVariableContext ctx)
    {
        // A plain reference records its position and is checked without indices.
        addTagBlock(ctx);
        return checkTag(ctx, ctx.getText(), null);
    }

    /**
     * Returns the data type of a named tag (not compound like structures or arrays)
     */
    public ExprType checkNamedTag(ParseOutput.VariableContext ctx)
    {
        // Same check as a tag reference: the whole node text is the tag name.
        addTagBlock(ctx);
        return checkTag(ctx, ctx.getText(), null);
    }

    public ExprType checkArrayTag(ParseOutput.ArrayAccessContext ctx)
    {
        ParseTree tagNode = ctx.getChild(0);
        addTagBlock(ctx);
        // Indices are checked while INTEGER is expected; the tag is then checked against the array
        // form of the outer expectation, and its element type is returned.
        typeStack.push(ExprType.PredefinedType.INTEGER);
        ParserRuleContext indexOptionNode = (ParserRuleContext) ctx.getChild(1);
        // For two indices, the first written index ends at position 1 and the second at position
        // 0. So T[3, 7] gives {7, 3}, and checkTag compares 7 with the tag's first dimension,
        // which it names column.
        int[] indexes = new int[]{checkArrayIndex(indexOptionNode, 1)};
        if(indexOptionNode.getChildCount() > 3)
        {
            indexes = Arrays.copyOf(indexes, 2);
            indexes[1] = indexes[0];
            indexes[0] = checkArrayIndex(indexOptionNode, 3);
        }
        typeStack.pop(); // discard index type
        // After the INTEGER entry is popped, the top of the stack is the caller's expectation; its
        // array form is pushed, or ANY_ARRAY when nothing is expected.
        typeStack.push(typeStack.isEmpty()
            ? ExprType.PredefinedType.ANY_ARRAY
            : typeStack.peek().toArrayType());
        String tagName = tagNode.getText();
        ExprType tagType = checkTag(ctx, tagName, indexes);
        typeStack.pop();
        return tagType.toElementType();
    }

    private int checkArrayIndex(ParserRuleContext indexOptionNode, int indexNumber)
    {
        // The index expression is visited with indexDepth raised, so nested boolean operators and
        // functions take integer context. INTEGER and INTEGER_OUT are accepted as index types.
        ++indexDepth;
        ParseTree indexNode = indexOptionNode.getChild(indexNumber);
        ExprType indexType = (ExprType)indexNode.accept(this);
        --indexDepth;
        if(indexType != ExprType.PredefinedType.INTEGER
            && indexType != ExprType.PredefinedType.INTEGER_OUT)
        {
            reportError("invalid array index '" + indexNode.getText() + "', expecting " + ExprType.PredefinedType.INTEGER, indexOptionNode);
        }
        // determine integer value
        int indexValue = 1;
        // A constant index such as "12" or "0x1F" decodes to its value. Anything computed, or not
        // decodable, yields 1, so bounds checks only see constant indices.
        try
        {
            indexValue = Integer.decode(indexNode.getText());
        }
        catch(Exception e)
        {
            // index determined at runtime
        }
        return indexValue;
    }

    public ExprType checkStructureAccess(ParseOutput.MemberAccessContext ctx)
    {
        // Both structure node kinds share checkStructure.
        return checkStructure(ctx);
    }

    public ExprType checkStructureTag(ParseOutput.ArrayMemberAccessContext ctx)
    {
        return checkStructure(ctx);
    }

    private ExprType checkStructure(ParserRuleContext tagNode)
    {
        // Walks a dotted, possibly indexed structure reference, building the full tag name part by
        // part and collecting constant indices, then checks the assembled name with checkTag.
        // INTEGER stays pushed throughout, so part visits check indices as integers.
        ParseTree rootNode = tagNode.getChild(0);
        addTagBlock(tagNode);
        typeStack.push(ExprType.PredefinedType.INTEGER);
        String tagName = rootNode.getText();
        TagDictionary tagDictionary = compileContext.getTagDictionary();
        AdcAbstractTag addTag = tagDictionary.get(tagName);
        if(addTag == null)
        {
            // Without its root tag the structure cannot be resolved; the pushed INTEGER is popped
            // before returning UNKNOWN so the stack stays balanced.
            reportError("structure tag '" + tagName + "' does not exist", tagNode);
            typeStack.pop(); // discard index type
            return ExprType.PredefinedType.UNKNOWN;
        }
        AdcAbstractTag structTag = null;
        List<Integer> indexes = new ArrayList<>();
        for(ParseTree nodeType : collectStructureParts(tagNode))
        {
            nodeType.accept(this); // check array indexes
            if(nodeType instanceof ParseOutput.StructureMemberContext)
            {
                // A member that follows a part resolving to an array without an index is reported.
                // The member text, for example ".Level", is then appended to the name.
                if(structTag != null
                    && structTag.getRank() > 0)
                {
                    reportError("missing array index in structure tag", nodeType);
                }
                tagName += nodeType.getText();
            }
            else if(nodeType instanceof ParseOutput.ArrayIndexContext)
            {
                indexes.add(checkArrayIndex((ParseOutput.ArrayIndexContext) nodeType, 1));
            }
            else
            {
                // Indexed member: the first child's text is appended to the name, and an optional
                // second child holds its index.
                ParserRuleContext rule = (ParserRuleContext)nodeType;
                tagName += rule.getChild(0).getText();
                if(rule.getChildCount() > 1)
                {
                    indexes.add(checkArrayIndex((ParseOutput.ArrayIndexContext) rule.getChild(1), 1));
                }
            }
            // Each step looks up the accumulated name. Once indices exist, the base tag is wrapped
            // with all indices collected so far, so the rank test on the next member sees whether
            // the earlier dimensions were indexed.
            AdcAbstractTag searchTag = tagDictionary.getTag(tagName);
            // add indexes
            if(indexes != null
                && !indexes.isEmpty())
            {
                searchTag = new AdcArrayTag(searchTag.getBaseTag(), indexes.stream().mapToInt(
                    index -> index).toArray());
            }
            structTag = searchTag;
        }
        typeStack.pop(); // discard index type
        // The indices, collected in source order, are reversed to the last-written-first order
        // that checkArrayTag also produces, and the assembled name is checked under ANY_ARRAY.
        Collections.reverse(indexes);
        typeStack.push(ExprType.PredefinedType.ANY_ARRAY);
        checkTag(tagNode, tagName, indexes.stream().mapToInt(index -> index).toArray());
        typeStack.pop(); // discard structure type
        // Returns the caller's expected type, or ANY, rather than the structure member's own type.
        return typeStack.isEmpty() ? ExprType.PredefinedType.ANY : typeStack.peek();
    }

    /**
     * Returns a list of all the structure tag's parts
     * @param tagNode the node containing the tokens representing the structure tag
     * @return the list of parse tree nodes
     */
    private List<ParserRuleContext> collectStructureParts(ParseTree tagNode)
    {
        // Flattens nested structure-part nodes in order. The root tag and terminal children are
        // skipped, since checkStructure reads the root separately.
        List<ParserRuleContext> nodes = new ArrayList<>();
        for(int i = 0, count = tagNode.getChildCount(); i < count; i++)
        {
            ParseTree childNode = tagNode.getChild(i);
            if(childNode instanceof ParseOutput.StructureMemberContext
                || childNode instanceof ParseOutput.ArrayIndexContext
                || childNode instanceof ParseOutput.NamePartContext)
            {
                nodes.add((ParserRuleContext) childNode);
            }
            else if(childNode instanceof ParseOutput.StructurePartsContext)
            { // concatenate the children
                nodes.addAll(collectStructureParts(childNode));
            }
        }
        return nodes;
    }

    public ExprType checkBitAccess(ParseOutput.BitAccessContext ctx)
    {
        // The word is checked as INTEGER first, which also sets lastTag for resolveCurrentTag. The
        // bit index is 1-based: zero or a negative value is reported, and when the tag is known a
        // value above its bit size is reported, so 17 on a 16-bit tag reports "less than 17".
        typeStack.push(ExprType.PredefinedType.INTEGER);
        visitChild(0, ctx);
        typeStack.pop(); // discard type
        ParseTree indexNode = ctx.getChild(2); // [0] = variableId, [1] = '.', [2] = index
        int index = (int)Long.parseLong(indexNode.getText());
        if(index <= 0)
        {
            reportError("bit of word index must be greater than 0", indexNode);
        }
        else
        {
            AdcAbstractTag tag = resolveCurrentTag();
            int maxBits;
            if(tag != null
                && (index > (maxBits = tag.getBitSize())))
            {
                reportError("bit of word index must be less than " + (maxBits + 1), indexNode);
            }
        }
        return ExprType.PredefinedType.BOOLEAN;
    }

    public ExprType checkUnaryFunction(ParseOutput.NegationContext ctx)
    {
        // Function and operator nodes differ only in which child positions hold operands; the
        // single operand sits at position 1, or the pair at 1 and 3, or at 0 and 2.
        return checkOperands(ctx, 1);
    }

    public ExprType checkBinaryFunction(ParseOutput.NegatedPowerContext ctx)
    {
        return checkOperands(ctx, 1, 3);
    }

    public ExprType checkArithmetic(ParseOutput.MultiplicativeExpressionContext ctx)
    {
        return checkOperands(ctx, 0, 2);
    }

    public ExprType checkComparison(ParseOutput.PowerExpressionContext ctx)
    {
        return checkOperands(ctx, 0, 2);
    }

    public ExprType checkAddition(ParseOutput.AdditiveExpressionContext ctx)
    {
        return checkOperands(ctx, 0, 2);
    }

    private ExprType checkOperands(ParserRuleContext ctx, int ... operandIndexes)
    {
        // With nothing expected, NUMBER is pushed, so a top-level arithmetic expression defaults
        // to numeric operands. The pushed entry is popped only by the call that pushed it.
        boolean noPreviousExpr = typeStack.isEmpty();
        if(noPreviousExpr)
        {
            typeStack.push(ExprType.PredefinedType.NUMBER);
        }
        ExprType operandExpr = null;
        for(int operandIndex : operandIndexes)
        {
            ExprType operandType = (ExprType)visitChild(operandIndex, ctx);
            // Each operand is visited under the same expectation, and the types are folded with
            // combine. The result is null only when no operand index is given.
            operandExpr = operandExpr == null ? operandType : operandExpr.combine(operandType);
            // check expected type
            checkOperandType(operandType, ctx.getChild(operandIndex));
        }
        if(noPreviousExpr)
        {
            typeStack.pop();
        }
        return operandExpr;
    }

    public ExprType checkBoolOperator(ParseOutput.NotExpressionContext ctx)
    {
        // This form has a single operand at position 1, so no pairwise comparison of operand types
        // happens.
        return checkBinaryExpression(ctx, ExprType.PredefinedType.BOOL_INT, 1); // operand on the right
    }

    public ExprType checkNumericComparison(ParseOutput.RelationalExpressionContext ctx)
    {
        // Operands must be numeric; the comparison itself always yields BOOLEAN.
        typeStack.push(ExprType.PredefinedType.NUMBER);
        checkOperands(ctx, 0, 2);
        typeStack.pop();
        return ExprType.PredefinedType.BOOLEAN;
    }

    public ExprType checkBoolCompare(ParseOutput.EqualityExpressionContext ctx)
    {
        // The left side is checked under BOOL_NUM, and its type then becomes the expectation for
        // the right side, so both sides must agree.
        typeStack.push(ExprType.PredefinedType.BOOL_NUM);
        typeStack.push((ExprType)visitChild(0, ctx)); // put expected type on stack
        checkOperandType((ExprType)visitChild(2, ctx), ctx.getChild(2));
        typeStack.pop();
        typeStack.pop();
        return ExprType.PredefinedType.BOOLEAN;
    }

    private void checkOperandType(ExprType actualType, ParseTree exprNode)
    {
        // No check is made when nothing is expected.
        ExprType expectedType = typeStack.isEmpty() ? null : typeStack.peek();
        if(expectedType != null
            && !actualType.isCompatible(expectedType))
        {
            reportError("invalid type " + actualType + " in expression", exprNode);
        }
    }

    public ExprType checkAndOperator(ParseOutput.AndExpressionContext ctx)
    {
        // AND, OR and XOR all expect BOOL_INT operands at positions 0 and 2.
        return checkBinaryExpression(ctx, ExprType.PredefinedType.BOOL_INT, 0, 2);
    }

    public ExprType checkOrOperator(ParseOutput.OrExpressionContext ctx)
    {
        return checkBinaryExpression(ctx, ExprType.PredefinedType.BOOL_INT, 0, 2);
    }

    public ExprType checkXorOperator(ParseOutput.XorExpressionContext ctx)
    {
        return checkBinaryExpression(ctx, ExprType.PredefinedType.BOOL_INT, 0, 2);
    }

    private ExprType checkBinaryExpression(ParserRuleContext ctx, ExprType expectedType, int... childIndexes)
    {
        // The outermost binary rule claims currentRule, so nested expressions register pending
        // references against it, and only the rule that claimed it releases it.
        if(currentRule == null)
        {
            currentRule = ctx;
        }
        if(indexDepth > 0)
        {
            // Inside an array index, integer context overrides the boolean-or-integer expectation.
            expectedType = ExprType.PredefinedType.INTEGER;
        }
        typeStack.push(expectedType); // store type for operands
        List<Map.Entry<Integer, ExprType>> childTypes = new ArrayList<>();
        // check expression children
        ExprType baseType = null;
        for(int childIndex : childIndexes)
        {
            ParserRuleContext operand = (ParserRuleContext) ctx.getChild(childIndex);
            ExprType childType = (ExprType)operand.accept(this);
            childTypes.add(Map.entry(childIndex, childType));
            // Template operands are skipped here and resolved in combineOperandTypes. Each
            // concrete operand is compared with the previous concrete one through isSimilar, which
            // permits close types.
            if(childType.isTemplate())
            {
                // template types are resolved afterwards
                continue;
            }
            // allow slight differences so we may define the most suitable type at this point
            if(baseType != null
                && !baseType.isSimilar(childType))
            {
                reportError("incompatible operand '" + operand.getText() + "' type '" + childType + "', expecting '" + baseType + "'", operand);
            }
            baseType = childType;
        }
        typeStack.pop(); // remove expected type
        // The expected type is popped before combining, so the re-visit of template operands
        // inside combineOperandTypes pushes its own resolved type.
        baseType = combineOperandTypes(ctx, childTypes);
        if(currentRule == ctx)
        {
            currentRule = null;
        }
        return baseType;
    }

    public ExprType checkExitStatement(ParseOutput.ExitStatementContext ctx)
    {
        // Outside any loop the statement is reported; its children are still visited through the
        // base visitor.
        if(loopDepth <= 0)
        {
            reportError("invalid EXIT statement", ctx);
        }
        return (ExprType)super.visit(ctx);
    }

    public ExprType checkContinueStatement(ParseOutput.ContinueStatementContext ctx)
    {
        if(loopDepth <= 0)
        {
            reportError("invalid CONTINUE statement", ctx);
        }
        return (ExprType)super.visit(ctx);
    }

    public ExprType checkIfStatement(ParseOutput.ConditionalBlockContext ctx)
    {
        // The expression at position 0 must be BOOLEAN.
        return checkStatementExpressions(List.of(0), true, ctx);
    }

    public ExprType checkWhileStatement(ParseOutput.WhileStatementContext ctx)
    {
        // Loop depth is raised around the whole statement so EXIT and CONTINUE in the body are
        // accepted; position 1 holds the BOOLEAN condition.
        ++loopDepth;
        ExprType returnType = checkStatementExpressions(List.of(1), true, ctx);
        --loopDepth;
        return returnType;
    }

    public ExprType checkForStatement(ParseOutput.ForStatementContext ctx)
    {
        ++loopDepth;
        // Positions 1, 3 and 5 are checked as INTEGER; loop depth is raised for the whole
        // statement.
        List<Integer> expressionChildIndexes = List.of(1, 3, 5);
        // token type 26 at index 6 adds the expression at index 7
        if(ctx.getChild(6) instanceof TerminalNode
            && ((TerminalNode)ctx.getChild(6)).getSymbol().getType() == 26)
        {
            // With the optional part the list becomes [1, 3, 5, 7], so the trailing visit starts
            // after position 7.
            expressionChildIndexes = Stream.of(expressionChildIndexes, List.of(7))
                .flatMap(list -> list.stream())
                .toList();
        }
        ExprType returnType = checkStatementExpressions(expressionChildIndexes, false, ctx);
        --loopDepth;
        return returnType;
    }

    public ExprType checkRepeatStatement(ParseOutput.RepeatStatementContext ctx)
    {
        ++loopDepth;
        // The condition sits at position 2 when child 1 is a terminal, and at 3 otherwise; earlier
        // children are visited plainly first.
        ExprType returnType = checkStatementExpressions(List.of(ctx.getChild(1) instanceof TerminalNode
            ? 2
            : 3), true, ctx);
        --loopDepth;
        return returnType;
    }

    public ExprType checkCaseStatement(ParseOutput.CaseStatementContext statement)
    {
        // check no case appears twice
        HashSet<String> existentLabels = new HashSet<>();
        ExprType.CaseRange lastReportedLabels = null;
        for(ParseTree labelNode : statement.children)
        {
            if(labelNode instanceof ParseOutput.CaseLabelContext)
            {
                String label = labelNode.getText();
                if(existentLabels.contains(label))
                {
                    reportError("duplicate case label: '" + label + "'", labelNode);
                    continue;
                }
                existentLabels.add(label);
                ExprType.CaseRange foundLabels = (ExprType.CaseRange)labelNode.accept(this);
                // Each new label set is folded into the running CaseRange, and an invalid
                // accumulated range is reported at the label that made it invalid.
                lastReportedLabels = new ExprType.CaseRange(lastReportedLabels, foundLabels);
                if(!lastReportedLabels.isValid())
                {
                    reportError(lastReportedLabels.getError(), labelNode);
                }
            }
        }
        // After the labels are checked, the selector at position 1 must be INTEGER.
        return checkStatementExpressions(List.of(1), false, statement);
    }

    public ExprType singleCaseLabel(ParseOutput.CaseValueContext selectLabel)
    {
        // A single label becomes a one-value CaseRange built from its text; a label that is no
        // integer is reported as an invalid range is.
        ExprType.CaseRange caseRange = new ExprType.CaseRange(selectLabel.getChild(0).getText());
        if(!caseRange.isValid())
        {
            reportError(caseRange.getError(), selectLabel);
        }
        return caseRange;
    }

    public ExprType rangeCaseLabel(ParseOutput.CaseRangeContext rangeLabel)
    {
        // A range label uses its first and third children as bounds; the CaseRange decides whether
        // they form a valid range.
        ExprType.CaseRange caseRange = new ExprType.CaseRange(
            rangeLabel.getChild(0).getText(),
            rangeLabel.getChild(2).getText()
        );
        if(!caseRange.isValid())
        {
            reportError(caseRange.getError(), rangeLabel);
        }
        return caseRange;
    }

    public ExprType combineCaseLabels(ParseOutput.CaseListContext statement)
    {
        // Two label lists combine into one CaseRange; an invalid combination is reported at the
        // right-hand list.
        ExprType.CaseRange caseRange = new ExprType.CaseRange(
            (ExprType.CaseRange)visitChild(0, statement),
            (ExprType.CaseRange)visitChild(2, statement)
        );
        if(!caseRange.isValid())
        {
            reportError(caseRange.getError(), statement.getChild(2));
        }
        return caseRange;
    }

    private ExprType checkStatementExpressions(List<Integer> expressionIndexes, boolean boolNotInt, ParserRuleContext statement)
    {
        // visit the children before the first expression
        IntStream.range(0, expressionIndexes.get(0)).forEach(index -> visitChild(index, statement));
        ExprType.PredefinedType expectedType = boolNotInt
            ? ExprType.PredefinedType.BOOLEAN
            : ExprType.PredefinedType.INTEGER;
        typeStack.push(expectedType);
        expressionIndexes.stream()
            .filter(index -> !expectedType.isCompatible((ExprType)visitChild(index, statement)))
            .forEach(index -> reportError("invalid expression data type, expecting " + expectedType, statement));
        typeStack.pop();
        // visit the remaining children and return the result of the last one
        return (ExprType)
            IntStream
                .range(expressionIndexes.get(expressionIndexes.size() - 1) + 1, statement.getChildCount())
                .mapToObj(index -> (ExprType)visitChild(index, statement))
                .reduce(null, (result, newResult) -> newResult);
    }

    public ExprType visitWith(ParseOutput.WithContext ctx)
    {
        // A fresh argument list is pushed for the calls beneath this WITH and popped afterwards;
        // checkCallArguments peeks this stack, so calls rely on an enclosing WITH having pushed a
        // list.
        parameterStack.push(new ArrayList<>());
        ExprType returnType = (ExprType)super.visit(ctx);
        parameterStack.pop();
        return returnType;
    }

    public ExprType checkFunctionCall(ParseOutput.MathFunctionContext ctx)
    {
        // Inside an array index, the instruction's first default seeds the result and argument
        // types are folded onto it with combine. Elsewhere, the instruction's declared data type
        // is returned.
        Instruction instruction = Instruction.getByCode(((TerminalNode)ctx.getChild(0).getChild(0)).getSymbol().getType());
        List baseTypes = instruction.getDefaults();
        ExprType deepType = null;
        if(indexDepth > 0
            && baseTypes != null && !baseTypes.isEmpty())
        {// when on array index check
            deepType = (ExprType.PredefinedType)baseTypes.get(0);
        }
        List<ExprType> parameterTypes = checkCallArguments(instruction, (ParserRuleContext) ctx.getChild(2).getChild(0), deepType);
        return deepType != null
            ? parameterTypes
            .stream()
            .reduce(deepType, (aggregateType, paramType) -> aggregateType.combine(paramType))
            : instruction.getDataType();
    }

    public ExprType checkProcedureCall(ParseOutput.StringFunctionContext ctx)
    {
        Instruction instruction = Instruction.getByCode(((TerminalNode)ctx.getChild(0).getChild(0)).getSymbol().getType());
        // Arguments are checked without a return-type constraint; the instruction's data type is
        // returned.
        checkCallArguments(instruction, (ParserRuleContext) ctx.getChild(2).getChild(0), null); // validate arguments
        return instruction.getDataType();
    }

    private List<ExprType> checkCallArguments(Instruction instruction, ParserRuleContext callNode, ExprType returnValueExpr)
    {
        int nodeCount = callNode.getChildCount();
        List<ExprType> argumentTypes = List.of();
        List<String> symbolicNames = instruction.getParameterNames();
        List<ExprType> expectedTypes = instruction.getParameterTypes();
        int expectedCount = expectedTypes.size();
        // indexDepth is cleared so arguments are typed by their parameters instead of being forced
        // to integer; the value is restored at the end, also after a caught
        // IllegalArgumentException.
        int savedIndexDepth = indexDepth;
        indexDepth = 0;
        try
        {
            List<ParseTree> rawArguments = parameterStack.peek(); // add parsed arguments to the stack
            ParseTree firstNode = callNode.getChild(0);
            // Named binding comes in groups of four children, with the name at offset 0 and the
            // value at offset 2, so (nodeCount + 1) / 4 gives the count; seven children give two
            // arguments.
            if(firstNode instanceof TerminalNode
                && ((TerminalNode)firstNode).getSymbol().getType() == 164)
            {
                // argument binding by name
                List<Map.Entry<String, ParseTree>> entryArguments = new ArrayList<>();
                List<Map.Entry<String, ExprType>> typeArguments = new ArrayList<>();
                int argumentCount = (nodeCount + 1) / 4;
                for(int i = 0; i < argumentCount; i++)
                {
                    int firstNodeIndex = i * 4;
                    String argumentName = callNode.getChild(firstNodeIndex).getText();
                    // add parameter type context to stack
                    int parameterIndex = symbolicNames.indexOf(argumentName.toLowerCase());
                    ExprType parameterType = parameterIndex < 0 ? ExprType.PredefinedType.ANY : expectedTypes.get(parameterIndex);
                    typeStack.push(returnValueExpr == null
                        ? parameterType
                        : parameterType.merge(returnValueExpr, argumentName));
                    ParseTree argumentValueNode = callNode.getChild(firstNodeIndex + 2);
                    entryArguments.add(new AbstractMap.SimpleEntry<>(argumentName, argumentValueNode));
                    typeArguments.add(Map.entry(argumentName, (ExprType)argumentValueNode.accept(this)));
                    typeStack.pop();
                }
                // add parameters to stack
                rawArguments.addAll(instruction.bindArguments(entryArguments));
                argumentTypes = instruction.bindArguments(typeArguments);
            }
            else
            {
                // Positional binding: an empty slot is null, which adds null to both the raw list
                // and the type list. Arguments beyond the parameter count are checked against ANY.
                List<ParseTree> argumentNodes = collectChildNodes(callNode);
                argumentTypes = new ArrayList<>();
                int argumentIndex = 0;
                int argumentCount = argumentNodes.size();
                while(argumentIndex < argumentCount)
                {
                    ParseTree argumentNode = argumentNodes.get(argumentIndex);
                    ExprType expectedType = argumentIndex < expectedCount ? expectedTypes.get(argumentIndex) : ExprType.PredefinedType.ANY;
                    typeStack.push(returnValueExpr == null
                        ? expectedType
                        : expectedType.merge(returnValueExpr,argumentNode == null ? null : argumentNode.getText()));
                    rawArguments.add(argumentNode == null ? null : argumentNode.getChild(0));
                    argumentTypes.add(argumentNode == null ? null : (ExprType)argumentNode.accept(this));
                    typeStack.pop();
                    ++argumentIndex;
                }
                // check argument count
                instruction.validateArguments(argumentTypes);
            }
            int argumentIndex = 0;
            // Only positions present in both lists are compared. A null, template or compatible
            // type passes, and any other type reports the 1-based parameter number.
            for(int argumentCount = argumentTypes.size(); argumentIndex < argumentCount && argumentIndex < expectedCount; argumentIndex++)
            {
                ExprType argumentType = argumentTypes.get(argumentIndex);
                ExprType parameterType = expectedTypes.get(argumentIndex);
                if(argumentType == null
                    || argumentType.isTemplate()
                    || argumentType.isCompatible(parameterType))
                {
                    // accept compilation-delayed types
                    continue;
                }
                reportError("Wrong parameter " + (argumentIndex + 1) + " type for function '" + instruction
                    .getName() + "', expecting " + parameterType, callNode);
            }
        }
        catch(IllegalArgumentException e)
        {
            reportError(e.getMessage(), callNode);
        }
        indexDepth = savedIndexDepth; // restore index depth
        return argumentTypes;
    }

    /**
     * Extracts all identifiable arguments from a parsed instruction node. Includes empty ones.
     *
     * @param instructionNode the node of the parsed instruction
     * @return The subtrees representing arguments. Includes empty arguments
     */
    private List<ParseTree> collectChildNodes(ParserRuleContext instructionNode)
    {
        // Example: children "a , , b ," give [a, null, b, null]. A separator after an expression
        // only clears the flag, a separator after another separator, or a leading one, yields
        // null, and a trailing separator adds a final null.
        List<ParseTree> argumentNodes = new ArrayList<>();
        boolean isPreviousArgumentEvaluated = false; // true if the previous node was an expression
        ParseTree previousNode = null;
        if(instructionNode.children != null)
        {
            for(ParseTree argumentNode : instructionNode.children)
            {
                if(!(argumentNode instanceof TerminalNode))
                {
                    isPreviousArgumentEvaluated = true; // current expression is added
                    argumentNodes.add(argumentNode);
                }
                else if(!isPreviousArgumentEvaluated)
                {// add empty expression only if previous token isn't an expression node
                    argumentNodes.add(null);
                }
                else
                {
                    isPreviousArgumentEvaluated = false;
                }
                previousNode = argumentNode;
            }
        }
        if(previousNode instanceof TerminalNode)
        { // add empty argument if last was a terminal
            argumentNodes.add(null);
        }
        return argumentNodes;
    }

    private AdcAbstractTag tagOfArgument(ParseTree parameterNode)
    {
        // Returns a dictionary tag only when the argument is a primary expression with a single
        // terminal child; any compound expression gives null.
        AdcAbstractTag tag = null;
        if(parameterNode instanceof ParseOutput.ArgumentContext)
        {
            // check tag
            ParseTree expressionNode = parameterNode.getChild(0);
            ParseTree tagNode;
            if(expressionNode instanceof ParseOutput.PrimaryExpressionContext
                && expressionNode.getChildCount() == 1
                && (tagNode = expressionNode.getChild(0)) instanceof TerminalNode)
            {
                tag = compileContext.getTagDictionary().get(tagNode.getText());
            }
        }
        return tag;
    }

    public ExprType checkInstructionCall(ParseOutput.SystemInstructionContext ctx)
    {// check number of actual parameters and apply constraints for the instruction
        TerminalNode terminalNode = (TerminalNode) ctx
            .getChild(0)
            .getChild(0);
        int instructionCode = terminalNode.getSymbol().getType();
        Instruction instruction = Instruction.getByCode(instructionCode);
        // An unknown instruction code is reported and returns UNKNOWN before any argument is
        // checked.
        if(instruction == null)
        {
            reportError("unknown instruction '" + terminalNode.getText()+ "'", ctx);
            return ExprType.PredefinedType.UNKNOWN;
        }
        checkCallArguments(instruction, (ParserRuleContext) ctx.getChild(2).getChild(0), null);
        // check specific instructions
        List<ParseTree> parameterNodes = parameterStack.peek();
        if(instructionCode == 109)
        {
            // pairs of input value and selection flag
            if(IntStream.range(0, parameterNodes.size()).allMatch(i -> parameterNodes.get(i) == null))
            {
                reportError("must contain at least a pair of input value and selection flag", ctx);
            }
            else
            {
                int size = parameterNodes.size();
                IntStream.range(0, 8)
                    .map(i -> i * 2)
                    .filter(index -> (index < size
                        && parameterNodes.get(index) != null) ^ (index + 1 < size
                        && parameterNodes.get(index + 1) != null))
                    .forEach(invalidIndex -> reportError("missing input value or selection flag for pair #" + ((invalidIndex / 2) + 1), ctx));
            }
        }
        else if(instruction.getCategory() == Instruction.Category.ARRAY)
        {
            // The two defaults give argument positions. When the argument at rowConstraint is a
            // plain reference to a two-dimensional tag, the arguments at colConstraint and
            // colConstraint + 1 must both be present.
            List<Integer> arrayIndexes = (List) instruction.getDefaults();
            if(arrayIndexes != null)
            {
                int rowConstraint = arrayIndexes.get(0);
                int colConstraint = arrayIndexes.get(1);
                ParseTree parameterNode;
                AdcAbstractTag tag;
                if(rowConstraint < parameterNodes.size())
                {
                    if((parameterNode = parameterNodes.get(rowConstraint)) != null)
                    {
                        // check tag
                        if((tag = tagOfArgument(parameterNode)) != null
                            && tag.is2DArrayTag())
                        {// is 2 dimension
                            if(!(colConstraint + 1 < parameterNodes.size()
                                && parameterNodes.get(colConstraint) != null
                                && parameterNodes.get(colConstraint + 1) != null))
                            {
                                reportError("missing arguments for row indexes", ctx);
                            }
                        }
                    }
                }
                else
                {
                    reportError("missing arguments for row indexes", ctx);
                }
            }
        }
        return instruction.getDataType();
    }

    public ExprType checkProcedureBlock(ParseOutput.FunctionBlockCallContext ctx)
    {
        // Child 0 is checked under an ArrayOperand expectation, and resolveCurrentTag then returns
        // the tag that this visit found.
        typeStack.push(new ExprType.ArrayOperand(List.of(200), ""));
        ExprType blockExpr = (ExprType)visitChild(0, ctx);
        typeStack.pop();
        AdcAbstractTag tag = resolveCurrentTag();
        if(tag != null)
        {
            addTagBlock(ctx.getChild(0));
            int[] tagDimensions = lastTag.getDimensions();
            int[] accessIndexes = tag.getConstIndex();
            Instruction instruction;
            // The instruction is looked up by the tag's structure type name. An unresolved block
            // or name reports an unknown function, and a tag that still has rank after indexing
            // reports invalid indexes.
            if(blockExpr == ExprType.PredefinedType.UNKNOWN
                || (instruction = Instruction.getByName(lastTag.getStructureTypeName())) == null)
            {
                reportError("unknown function", ctx);
            }
            else if(tag.getRank() != 0)
            {
                reportError("invalid indexes", ctx);
            }
            else if(accessIndexes != null
                && IntStream.range(0, tagDimensions.length).anyMatch(i -> accessIndexes[i] > tagDimensions[i]))
            {// validate with the original array limits
                reportError("index out of range", ctx);
            }
            else
            {
                checkCallArguments(instruction, (ParserRuleContext) ctx.getChild(2), null);
            }
        }
        // A procedure block never yields a value type.
        return ExprType.PredefinedType.UNKNOWN;
    }

    public ExprType checkInstruction(ParseOutput.InlineCodeContext ctx)
    {
        // The instruction's start character offset is passed as the row argument. A missing entry
        // is reported as missing parameters, and the instruction's type, or null for an unknown
        // code, is still returned.
        if(getInstruction(ctx.getStart().getStartIndex(), 0) == null)
        {
            reportError("Missing parameters. " +
                "Edit the instruction by using a right click and choosing 'Edit Instruction',\n" +
                " or by putting the cursor inside the function name and pressing Shift + Space", ctx);
        }
        TerminalNode terminalNode = (TerminalNode) ctx
            .getChild(0)
            .getChild(0);
        Instruction instruction = Instruction.getByCode(terminalNode.getSymbol().getType());
        return instruction == null ? null : instruction.getDataType();
    }

    @Override
    public Object visit(ParseOutput.BitAccessContext ctx)
    {
        // Each visit overload routes one context type to its check method, so the generic visitor
        // reaches these checks through accept.
        return checkBitAccess(ctx);
    }

    @Override
    public Object visit(ParseOutput.ArrayMemberAccessContext ctx)
    {
        return checkStructureTag(ctx);
    }

    @Override
    public Object visit(ParseOutput.MemberAccessContext ctx)
    {
        return checkStructureAccess(ctx);
    }

    @Override
    public Object visit(ParseOutput.ArrayAccessContext ctx)
    {
        return checkArrayTag(ctx);
    }

    @Override
    public Object visit(ParseOutput.QualifiedVariableContext ctx)
    {
        return checkTagReference(ctx);
    }

    @Override
    public Object visit(ParseOutput.VariableContext ctx)
    {
        return checkNamedTag(ctx);
    }

    @Override
    public Object visit(ParseOutput.InlineCodeContext ctx)
    {
        return checkInstruction(ctx);
    }

    @Override
    public Object visit(ParseOutput.FunctionBlockCallContext ctx)
    {
        return checkProcedureBlock(ctx);
    }

    @Override
    public Object visit(ParseOutput.SystemInstructionContext ctx)
    {
        return checkInstructionCall(ctx);
    }

    @Override
    public Object visit(ParseOutput.StringFunctionContext ctx)
    {
        return checkProcedureCall(ctx);
    }

    @Override
    public Object visit(ParseOutput.MathFunctionContext ctx)
    {
        return checkFunctionCall(ctx);
    }

    @Override
    public Object visit(ParseOutput.CaseListContext ctx)
    {
        return combineCaseLabels(ctx);
    }

    @Override
    public Object visit(ParseOutput.CaseValueContext ctx)
    {
        return singleCaseLabel(ctx);
    }

    @Override
    public Object visit(ParseOutput.CaseRangeContext ctx)
    {
        return rangeCaseLabel(ctx);
    }

    @Override
    public Object visit(ParseOutput.CaseStatementContext ctx)
    {
        return checkCaseStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.RepeatStatementContext ctx)
    {
        return checkRepeatStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.ForStatementContext ctx)
    {
        return checkForStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.WhileStatementContext ctx)
    {
        return checkWhileStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.ConditionalBlockContext ctx)
    {
        return checkIfStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.WithContext ctx)
    {
        // Routes WITH nodes through visitWith so each scope gets its own argument list.
        return visitWith(ctx);
    }

    @Override
    public Object visit(ParseOutput.StringLiteralContext ctx)
    {
        return visitStringLiteral(ctx);
    }

    @Override
    public Object visit(ParseOutput.FalseLiteralContext ctx)
    {
        return visitBooleanLiteral(ctx);
    }

    @Override
    public Object visit(ParseOutput.TrueLiteralContext ctx)
    {
        return visitTrueLiteral(ctx);
    }

    @Override
    public Object visit(ParseOutput.TimeLiteralContext ctx)
    {
        return visitIntegerType(ctx);
    }

    @Override
    public Object visit(ParseOutput.RealLiteralContext ctx)
    {
        return checkFloatLiteral(ctx);
    }

    @Override
    public Object visit(ParseOutput.IntegerLiteralContext ctx)
    {
        return checkIntegerLiteral(ctx);
    }

    @Override
    public Object visit(ParseOutput.ParenthesizedExpressionContext ctx)
    {
        return checkExpressionStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.EqualityExpressionContext ctx)
    {
        return checkBoolCompare(ctx);
    }

    @Override
    public Object visit(ParseOutput.MultiplicativeExpressionContext ctx)
    {
        return checkArithmetic(ctx);
    }

    @Override
    public Object visit(ParseOutput.NotExpressionContext ctx)
    {
        return checkBoolOperator(ctx);
    }

    @Override
    public Object visit(ParseOutput.XorExpressionContext ctx)
    {
        return checkXorOperator(ctx);
    }

    @Override
    public Object visit(ParseOutput.OrExpressionContext ctx)
    {
        return checkOrOperator(ctx);
    }

    @Override
    public Object visit(ParseOutput.AndExpressionContext ctx)
    {
        return checkAndOperator(ctx);
    }

    @Override
    public Object visit(ParseOutput.RelationalExpressionContext ctx)
    {
        return checkNumericComparison(ctx);
    }

    @Override
    public Object visit(ParseOutput.PowerExpressionContext ctx)
    {
        return checkComparison(ctx);
    }

    @Override
    public Object visit(ParseOutput.NegatedPowerContext ctx)
    {
        return checkBinaryFunction(ctx);
    }

    @Override
    public Object visit(ParseOutput.NegationContext ctx)
    {
        return checkUnaryFunction(ctx);
    }

    @Override
    public Object visit(ParseOutput.AdditiveExpressionContext ctx)
    {
        return checkAddition(ctx);
    }

    @Override
    public Object visit(ParseOutput.AssignmentContext ctx)
    {
        return checkAssignment(ctx);
    }

    @Override
    public Object visit(ParseOutput.ContinueStatementContext ctx)
    {
        return checkContinueStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.ExitStatementContext ctx)
    {
        return checkExitStatement(ctx);
    }

    @Override
    public Object visit(ParseOutput.ProgramContext ctx)
    {
        // Visiting the root program node runs checkProgram, which may open the tag creation
        // dialog.
        return checkProgram(ctx);
    }
}
