/*
 * Forms the base of a tree of compiled components. Each instance registers itself with the
 * CompileContext on construction and takes its task, op index and default operand from it. bindTag
 * turns a model tag into an operand object chosen by the tag's kind and by caller flags, and array
 * bindings attach generated components to the primary and secondary child lists. Layout follows a
 * fixed order: assignOffsets places the primary children first, then this component, then the
 * secondary children, and writePrimary and writeSecondary emit the children in that same order.
 * Static reflection helpers look up and call public methods and turn any failure into a
 * Diagnostics fault.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import unnamed.Diagnostics.ErrorCode;

/**
 * Base class for compiled instruction components.
 *
 * <p>Each subclass knows how to bind operands, compute its size, and emit
 * its binary and text representation.
 */
public abstract class AbstractOperandBinding {

    /** A name to help identify the instruction in the event of an error */
    private String name = null;

    /** Compile context for logging errors */
    private CompileContext context = null;

    /** Local array tag references */
    private Vector<ArrayTagBinding> ownedTags = new Vector<ArrayTagBinding>();

    /** Primary and secondary children */
    private Vector<AbstractOperandBinding> primaryChildren = new Vector<AbstractOperandBinding>(),
            secondaryChildren = new Vector<AbstractOperandBinding>();

    /** Task type in which this instruction was specified */
    private int taskType;

    /** Task name */
    private String taskName;

    /** Opcode list index */
    private int opIndex = -1;

    /** Offset of this componenet from start of program */
    private int offset;

    /** Are tags to be checked for param checked operands? */
    private boolean checked = true;

    /** Default operand for when a tag is not specified */
    private OperandHolder defaultOperand = null;

    /** Indicates whether this component is top level */
    private boolean topLevel;

    /** Parent of this component, for components with debug breakpoints */
    private AbstractOperandBinding parent;

    /**
     * Construct with context and name; inherits task settings from the context.
     *
     * @param context the compile context
     * @param name    display name of the operation
     */
    public AbstractOperandBinding(CompileContext context, String name) {
        this(context, name, context.getTaskType(), context.getTaskName());
    }

    /**
     * Construct with explicit task type and name.
     *
     * @param context  compile context
     * @param name     display name
     * @param taskType task type
     * @param taskName task name
     */
    AbstractOperandBinding(CompileContext context, String name, int taskType, String taskName) {
        setContext(context);
        setName(name);
        // Registration happens inside the constructor, so creating any component hands it to the
        // context before the task fields below are set.
        context.addComponent(this);

        this.taskType = taskType;
        this.taskName = taskName;
        // The op index and default operand are snapshots of the context at creation time, not live
        // views.
        this.opIndex = this.context.getOpIndex();
        this.defaultOperand = this.context.getDefaultOperand();
    }

    /**
     * Set the display name for this instruction.
     *
     * @param name the display name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Override the default operand holder.
     *
     * @param defaultOperand the new default operand
     */
    public void setDefaultOperand(OperandHolder defaultOperand) {
        this.defaultOperand = defaultOperand;
    }

    /**
     * Assign the compile context.
     *
     * @param context the compile context
     */
    public void setContext(CompileContext context) {
        this.context = context;
    }

    /**
     * Set whether tags are checked.
     *
     * @param checked the new setting
     */
    protected void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Bind an operand holder using the given action.
     *
     * @param operand the operand holder to bind
     * @param action  operand action (0 = input, 1 = output, 2 = raw)
     * @return bound value operand
     */
    public ValueOperand bindOperand(OperandHolder operand, int action) {
        // The tag must be bound as a property reference when the holder is not direct. Logging is
        // silenced only when the holder is the same object as this component's default operand, so
        // an empty default does not raise NULL_TAG.
        return bindOperandFull(operand.getDataOperand(), action,
                true, !operand.isDirect(), operand == defaultOperand);
    }

    /**
     * Bind an operand using the given action.
     *
     * @param operand the AdcDataOperand to bind
     * @param action  operand action (0 = input, 1 = output, 2 = raw)
     * @return bound value operand
     */
    public ValueOperand bindDataOperand(AdcDataOperand operand, int action) {
        return bindOperandFull(operand, action, true, false, false);
    }

    /**
     * Bind an operand with optional error suppression.
     *
     * @param operand  the AdcDataOperand to bind
     * @param action   operand action (0 = input, 1 = output, 2 = raw)
     * @param doNotLog true to suppress error logging for null tags
     * @return bound value operand
     */
    public ValueOperand bindDataOperandWith(AdcDataOperand operand, int action,
            boolean doNotLog) {
        return bindOperandFull(operand, action, true, false, doNotLog);
    }

    /**
     * Bind an operand without constant references.
     *
     * @param operand the AdcDataOperand to bind (may be null)
     * @return bound value operand, or null if operand is null
     */
    public ValueOperand bindRawOperand(AdcDataOperand operand) {
        // Action 2 with references disallowed means constants become ConstOperand or NamedVar,
        // never a ref operand.
        return bindOperandFull(operand, 2, false, false, false);
    }

    /**
     * Bind an operand, forcing property references.
     */
    public ValueOperand bindOperandChecked(AdcDataOperand operand, int action) {
        return bindOperandFull(operand, action, true, true, false);
    }

    private ValueOperand bindOperandFull(AdcDataOperand operand, int action,
            boolean allowRefs, boolean forcePropertyRef, boolean silent) {
        // A null operand reaches bindTag as a null tag, which logs NULL_TAG unless silent is set.
        return bindTag((operand == null) ? null : operand.getTag(), action, allowRefs, forcePropertyRef, silent);
    }

    /**
     * Bind a tag to an operand, dispatching by tag type.
     *
     * <p>Resolves the tag through {@link #getTagResolver()}, then creates the appropriate
     * operand wrapper: {@link ConstOperand} for constants, {@link BitOfWordOperand} for
     * bit-of-word references, {@link ArrayTagBinding} for array tags, or a
     * {@link ValueOperand} for all other tag types.
     *
     * @param t            the tag to bind
     * @param action       operand action (0 = input, 1 = output, 2 = raw)
     * @param allowRefs    true to allow constant references
     * @param forcePropertyRef true to force a property reference
     * @param silent       true to suppress error logging
     * @return the bound operand, or null on error
     */
    ValueOperand bindTag(AdcAbstractTag t, int action, boolean allowRefs,
            boolean forcePropertyRef, boolean silent) {
        if (t == null) {
            if (!silent) {
                context.logError(ErrorCode.NULL_TAG);
            }
            return null;
        }

        // The resolver may map a tag to null. That returns null without logging anything here.
        if (!checked) {
            context.checkTag(t, true);
        }

        t = getTagResolver().validateTag(t);
        if (t == null) {
            return null;
        }

        AdcDataOperand operand = new AdcDataOperand(t);

        // Constants return before markTagUsed, so they never trigger force handling. A string
        // constant that is not forced becomes StringConstRefOperand when references are allowed,
        // or NamedVar otherwise. Other constants become ConstRefOperand or ConstOperand. allowRefs
        // is also masked by the context's allowsConstRefs.
        if (t instanceof AdcConstTag) {
            allowRefs &= context.allowsConstRefs();

            if (((AdcConstTag)t).getConstValue() instanceof AdcString &&
                    !forcePropertyRef)
            {
                if (allowRefs) {
                    return new StringConstRefOperand(context, (AdcConstTag)t);
                }

                return new NamedVar(context, (AdcConstTag)t);
            }

            if (allowRefs) {
                return new ConstRefOperand(context, (AdcConstTag)t);
            }

            return new ConstOperand(context, (AdcConstTag)t);
        }

        // Only output actions mark the tag. This runs before the array and bit-of-word branches,
        // so those tags pick up force entries too.
        if (action == 1) {
            markTagUsed(operand.getTag());
        }

        if (t instanceof AdcArrayTag) {
            return bindArrayTag((AdcArrayTag)t, action, forcePropertyRef, silent);
        }

        if (t instanceof AdcBitOfWordTag) {
            AdcBitOfWordTag bob = (AdcBitOfWordTag)t;

            BitOfWordOperand tagoperand = new BitOfWordOperand(getContext(), bob);
            // The base tag is bound recursively with the same flags. A missing base reaches
            // bindTag as null and logs NULL_TAG unless silent.
            tagoperand.setBase(
                bindOperandFull(bob.getBaseTagRef(), action,
                    allowRefs, forcePropertyRef, silent));

            return tagoperand;
        }

        // Read-only and non-const tags get their specialised wrappers unless a property reference
        // is forced, in which case a plain ValueOperand is returned. All other tags also get a
        // plain ValueOperand.
        if (TagTypes.isReadOnly(t)) {
            if (!forcePropertyRef) {
                return new ReadOnlyOperand(context, operand);
            }

            return new ValueOperand(context, operand);
        } else if (TagTypes.isNonConst(t)) {
            if (!forcePropertyRef) {
                return new NonConstOperand(context, operand);
            }
        }

        return new ValueOperand(context, operand);
    }

    /**
     * Bind an array tag, optionally using an {@link ArrayElementBinding} for
     * element-level references.
     */
    private ArrayTagBinding bindArrayTag(AdcArrayTag t, int action, boolean forcePropertyRef,
            boolean silent) {
        // Reuse is found only through ArrayTagReference entries in secondaryChildren. A match
        // returns the existing binding instead of building a new one.
        ArrayTagBinding existing = findArrayInVector(t, secondaryChildren);
        ArrayTagBinding inst = existing;

        if (inst == null) {
            int taskNum = context.getTaskId();
            int line = context.getRungNumber();

            // An element binding is chosen when the array's referenced data is non-const and no
            // property reference is forced. Otherwise a whole-array binding allows references only
            // if the tag is referenceable and either the reference is forced or the subclass
            // permits it.
            if (TagTypes.isNonConst(t.getArrayTagRef().getData()) &&
                    !forcePropertyRef)
            {
                inst = new ArrayElementBinding(context, t, taskNum, line);
            } else {
                boolean allowRefs =
                    TagTypes.isReferenceable(t) &&
                        (forcePropertyRef || isArrayReferenceAllowed());
                inst = new ArrayTagBinding(context, t, taskNum, line, allowRefs);
            }

            ownedTags.add(inst);
        }

        // The replacement with the context default persists on this component beyond this call.
        if (silent) {
            defaultOperand = context.getDefaultOperand();
        }

        Collection<OperandHolder> tagReads = getOperandSources();
        // A single source is used directly; any other count falls back to the context default. The
        // base getOperandSources always gives one entry, which may be null.
        OperandHolder srcAE =
            (tagReads.size() == 1) ?
                tagReads.iterator().next() : context.getDefaultOperand();

        // Primary binding runs on every call, including reuse, and appends to primaryChildren.
        inst.bindPrimary(context, srcAE, primaryChildren);

        // Secondary binding happens only for non-input actions and only for a newly created
        // binding, so a reused array does not add its secondary components twice.
        if (action != 0 &&
                existing == null)
        {
            inst.bindSecondary(context, srcAE, secondaryChildren);
        }

        return inst;
    }

    /**
     * Search a vector for an {@link ArrayTagReference} wrapping the specified tag.
     */
    private ArrayTagBinding findArrayInVector(AdcArrayTag t,
            Vector<AbstractOperandBinding> l) {
        for (AbstractOperandBinding i : l) {
            if ((i instanceof ArrayTagReference) &&
                    ((ArrayTagReference)i).refersTo(t))
            {
                return ((ArrayTagReference)i).getBinding();
            }
        }

        return null;
    }

    /**
     * Merge two operand holders within the primary children.
     */
    protected OperandHolder mergeOperands(OperandHolder i0,
            OperandHolder i1) {
        return i0.merge(context, i1, primaryChildren);
    }

    /**
     * Inform this object that the specified tag is used in the result field
     * of this object.
     *
     * @param t a tag
     */
    protected void markTagUsed(AdcAbstractTag t) {
        // A null result means the tag has no force entries.
        Vector<CompileContext.TagEntry> v = context.getForceEntries(t);

        if (v != null) {
            // Only the first entry's force tag is checked. If any ForceTagHolder among the
            // secondary children already holds it, nothing is added, so repeated outputs to one
            // forced tag add its components only once.
            AdcAbstractTag ft = v.firstElement().getForceTag();
            boolean used = false;
            for (AbstractOperandBinding i : secondaryChildren) {
                if ((i instanceof ForceTagHolder) &&
                        ((ForceTagHolder)i).holdsForceTag(ft))
                {
                    used = true;
                    break;
                }
            }

            if (!used) {
                CompileContext.TagEntry e;

                for (Enumeration<CompileContext.TagEntry> i = v.elements();
                     i.hasMoreElements();)
                {
                    // Every entry's component is appended and flagged used, not just the first
                    // one.
                    e = i.nextElement();

                    secondaryChildren.add(e.getComponent());

                    e.setUsed(true);
                }
            }
        }
    }

    public CompileContext getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public OperandHolder getDefaultOperand() {
        return defaultOperand;
    }

    /**
     * Return a display-friendly name for this instruction.
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * Mark this component as top-level or nested.
     *
     * @param tl true if this is a top-level component
     */
    public void setTopLevel(boolean tl) {
        topLevel = tl;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public void setParent(AbstractOperandBinding p) {
        parent = p;
    }

    public AbstractOperandBinding getParent() {
        return parent;
    }

    public AddressLayout getTagResolver() {
        return context.getTagResolver();
    }

    public MemoryLayout getMemoryLayout() {
        return context.getMemoryLayout();
    }

    /**
     * Return true if this node is in a callable unit.
     */
    public boolean isInCallableUnit() {
        return context.getProgramModule().isCallableUnit();
    }

    protected void addPrimaryChild(AbstractOperandBinding child) {
        primaryChildren.add(child);
    }

    protected void addSecondaryChild(AbstractOperandBinding child) {
        secondaryChildren.add(child);
    }

    /**
     * Return the root of the primary child hierarchy.
     */
    public AbstractOperandBinding getRootOwner() {
        // Follows the first primary child recursively, and a component without primary children is
        // its own root.
        return
            (primaryChildren.isEmpty() ?
                this : primaryChildren.get(0).getRootOwner());
    }

    /**
     * Move all children from another component into this one.
     */
    public void absorbChildren(AbstractOperandBinding other) {
        // The other component's children are appended after this one's own children, in order, and
        // the other is left with empty lists.
        primaryChildren.addAll(other.primaryChildren);
        other.primaryChildren.clear();

        secondaryChildren.addAll(other.secondaryChildren);
        other.secondaryChildren.clear();
    }

    public boolean hasPrimaryChildren() {
        return (primaryChildren.size() > 0);
    }

    /**
     * Return the total size of all primary and secondary children.
     *
     * @return total size
     */
    public int getTotalSize() {
        // Sums only the children's sizes; this component's own getSize is not included.
        int size = 0;

        for (Vector<AbstractOperandBinding> v :
             new Vector[] { primaryChildren, secondaryChildren}) {

            for (Iterator<AbstractOperandBinding> i = v.iterator(); i.hasNext();) {
                size += i.next().getSize();
            }
        }

        return size;
    }

    /**
     * Emit each child of the given vector to the writer.
     */
    private void dispatchTo(ByteWriter writer, Vector<AbstractOperandBinding> children) {
        for (AbstractOperandBinding i : children) {
            i.emit(writer);
        }
    }

    /**
     * Write binary representations of all primary children.
     *
     * @param out the writer to receive binary data
     */
    public void writePrimary(ByteWriter out) {
        dispatchTo(out, primaryChildren);
    }

    /**
     * Write binary representations of all secondary children.
     *
     * @param out the writer to receive binary data
     */
    public void writeSecondary(ByteWriter out) {
        dispatchTo(out, secondaryChildren);
    }

    private void appendAll(StringBuffer s, Vector<AbstractOperandBinding> v) {
        for (AbstractOperandBinding i : v) {
            s.append(i.toString());
        }
    }

    public void appendPrimary(StringBuffer s) {
        appendAll(s, primaryChildren);
    }

    public void appendSecondary(StringBuffer s) {
        appendAll(s, secondaryChildren);
    }

    /**
     * Conditionally report a null tag error.
     */
    protected void reportIf(boolean cond, Object... vals) {
        // The constant 1 is appended only when arguments are present. With no arguments, NULL_TAG
        // is logged with none.
        if (vals.length > 0) {
            vals = Arrays.copyOf(vals, vals.length + 1);
            vals[vals.length - 1] = 1;
        }

        reportError(cond, ErrorCode.NULL_TAG, vals);
    }

    /**
     * Conditional error emission helper.
     */
    protected void reportError(boolean cond, ErrorCode message,
            Object... vals) {
        if (cond) {
            context.logError(message, vals);
        }
    }

    /**
     * When exactly one of the operands is a constant reference, adapt it to
     * the type of the other operand.
     */
    protected void adjustConstant(OperandHolder op0,
            OperandHolder op1) {
        // Type detection ignores ReadOnlyOperand, so a read-only partner never drives the
        // conversion.
        boolean constant0 =
            (op0 instanceof ConstRefOperand);
        boolean n0 = false, s0 = false;

        if (op0 instanceof ValueOperand && !(op0 instanceof ReadOnlyOperand)) {
            n0 = TagTypes.isIntegerTag(((ValueOperand)op0).getTag());
            s0 = TagTypes.isRealTag(((ValueOperand)op0).getTag());
        }

        boolean constant1 =
            (op1 instanceof ConstRefOperand);
        boolean n1 = false, s1 = false;

        if (op1 instanceof ValueOperand && !(op1 instanceof ReadOnlyOperand)) {
            n1 = TagTypes.isIntegerTag(((ValueOperand)op1).getTag());
            s1 = TagTypes.isRealTag(((ValueOperand)op1).getTag());
        }

        // Acts only when exactly one side is a constant reference. Integer takes precedence over
        // real. For example, a ConstRefOperand paired with an integer ValueOperand gets asInteger.
        // When both or neither side is a constant, nothing changes.
        if (constant0 ^ constant1) {
            ConstRefOperand cOP =
                (ConstRefOperand)(constant0 ? op0 : op1);

            // the constant takes the type of the other operand
            if (constant0 ? n1 : n0) {
                cOP.asInteger();
            } else if (constant0 ? s1 : s0) {
                cOP.asReal();
            }
        }
    }

    public static Object invokeMethodByName(CompileContext context,
            String methodName, Object obj, Object[] params)
    {
        // Parameter types come from the arguments' runtime classes, so a method declared with a
        // primitive parameter is not matched by a boxed argument. A null params array looks up a
        // zero-argument method.
        Class<?>[] classes = new Class[(params == null) ? 0 : params.length];

        for (int i = 0; i < classes.length; i++) {
            classes[i] = params[i].getClass();
        }

        return invokeMethod(context,
            findMethod(context, obj.getClass(), methodName, classes), obj, params);
    }

    public static Method findMethod(CompileContext context, Class<?> clazz,
            String methodName, Class<?>[] params) {
        try {
            // getMethod finds only public methods, including inherited ones. A lookup failure
            // becomes a Diagnostics fault, which the caller receives as a thrown exception.
            return clazz.getMethod(methodName, params);
        } catch (Exception e) {
            throw wrapError(context, e, clazz, methodName);
        }
    }

    public static Object invokeMethod(CompileContext context, Method m,
            Object obj, Object[] params) {
        try {
            return m.invoke(obj, params);
        } catch (InvocationTargetException e) {
            Throwable th = e.getCause();

            // A Diagnostics thrown by the invoked method passes through unchanged. Any other cause
            // is wrapped using the cause's own message.
            if (th instanceof Diagnostics) {
                throw (Diagnostics)th;
            }

            throw wrapError(context, e.getCause(), obj.getClass(), m.getName());
        } catch (NullPointerException e) {
            throw wrapError(context, e, obj.getClass(), m.getName());
        } catch (Exception e) {
            throw wrapError(context, e, obj.getClass(), m.getName());
        }
    }

    private static Diagnostics wrapError(CompileContext context, Throwable t,
            Class<?> clazz,
            String methodName) {
        String className = clazz.getName();
        // Keeps the text after the last dot, so "a.b.Foo" gives "Foo". With no dot, lastIndexOf is
        // -1 and the whole name is kept.
        className = className.substring(className.lastIndexOf(".") + 1);

        // Produces a message such as "msg in method Foo.bar"; a throwable with no message puts
        // "null" in front.
        return new Diagnostics(context,
                    ErrorCode.INTERNAL_ERROR,
                    Diagnostics.ErrorLevel.fault,
                    t.getMessage() + " in method " + className + "." + methodName);
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * Return optional, extra data size to add between primary and
     * secondary data for this component.
     *
     * <p>This always returns 0 for this class.
     *
     * @return size
     */
    protected int getExtraSize() {
        return 0;
    }

    /**
     * Assign the offsets of this component and all children, relative to the
     * specified offset.
     *
     * @param ofs offset to assign from
     */
    public void assignOffsets(int ofs) {
        // Example: starting at 100 with primary children of size 3 and 5, the children sit at 100
        // and 103 and this component at 108. With the default extra size of 0, the secondary
        // children start at 109. The +1 always reserves one unit for this component itself.
        ofs = assignListOffsets(ofs, primaryChildren);

        this.offset = ofs;
        ofs += getExtraSize() + 1;

        assignListOffsets(ofs, secondaryChildren);
    }

    /**
     * Assign offsets for all children in the supplied list, relative to the
     * specified offset.
     *
     * @param ofs  initial offset
     * @param list the component list to assign offsets for
     * @return the new current offset
     */
    private int assignListOffsets(int ofs, List<AbstractOperandBinding> list) {
        for (AbstractOperandBinding i : list) {
            // Each child lays out its own subtree from its start, and then the running offset
            // advances by that child's getSize.
            i.assignOffsets(ofs);
            ofs += i.getSize();
        }

        return ofs;
    }

    /**
     * Return the offset assigned to this component.
     *
     * @return offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Return the offset of the parent component.
     *
     * @return offset
     */
    public int getParentOffset() {
        return (parent == null) ? -1 : parent.getOffset();
    }

    /**
     * Resolve the parent offset using the supplied list of debug breakpoint markers.
     * Performs a binary search to find the matching breakpoint.
     */
    public Vector<Integer> getNextValues(List<DebugBreakpoint> markers) {
        // Lets the comparator handle both the DebugBreakpoint elements and the Integer key.
        // binarySearch requires markers to be sorted by ascending offset.
        Function<Object, Integer> offsetOf =
            o -> (o instanceof DebugBreakpoint) ?
                ((DebugBreakpoint)o).getOffset() : (Integer)o;

        AbstractOperandBinding parent = getParent();

        int ndx;
        if ((parent == null) ||
                (ndx =
                    Collections.binarySearch(markers,
                        Integer.valueOf(parent.getOffset()),
                        new Comparator<Object>() {
                            @Override
                            public int compare(Object arg0, Object arg1) {
                                return offsetOf.apply(arg0) - offsetOf.apply(arg1);
                            }
                        })) < 0)
        {
            // Gives an empty vector when there is no parent or no marker sits exactly at the
            // parent's offset.
            return new Vector<>(List.of());
        }

        // The single element equals the parent's offset, since the search matched on that value.
        return new Vector<>(List.of(markers.get(ndx).getOffset()));
    }

    /**
     * Return the opcode list index.
     */
    public int getOpIndex() {
        return opIndex;
    }

    /**
     * Reset the opcode list index to -1.
     */
    protected void resetOpIndex() {
        opIndex = -1;
    }

    /**
     * Return whether array references are allowed.
     *
     * <p>This always returns false for this class.
     */
    protected boolean isArrayReferenceAllowed() {
        // Subclasses override this to let bindArrayTag build referenceable whole-array bindings.
        return false;
    }

    /**
     * Return the operand holders used as sources for array bindings.
     *
     * <p>This returns the default operand.
     */
    Collection<OperandHolder> getOperandSources() {
        // Always gives a one-element list, even when defaultOperand is null.
        return Arrays.asList(defaultOperand);
    }

    /**
     * Return the total output size of this instruction.
     *
     * @return size
     */
    public abstract int getSize();

    /**
     * Write binary representation to the specified output.
     *
     * @param out the writer to receive binary data
     */
    public abstract void emit(ByteWriter out);

    /**
     * Return the text description of this component.
     */
    @Override
    public abstract String toString();

}
