/*
 * Compiles a project's tasks, or a single program, into one instruction buffer, then lays out its
 * data blocks and produces byte code and debug breakpoints. compileTasks sorts tasks into main,
 * immediate and init lists and runs compileSegment on each to fill the per-kind task buffers. It
 * then builds memory maps for this result and for every UDI it pulled in, and builds the code. UDI
 * programs are compiled on demand by getOrCompileUdi into child ParseResult objects that share one
 * udiByProgram map with their caller. buildMainBuffer must run after every segment is compiled,
 * because the debug info and byte code are both read from the buffer it returns; all output
 * collects in the CompileResult that each entry point returns.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.instruction.AdcInst_AFL;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.instruction.InstructionCatalog;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.system.transfer.TransferMode;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamAssignment;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.TextProgramSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ParseResult extends Program {
    /**
     * Collects sizes, layout, messages, buffer, byte code and debug info; compileTasks and
     * compileProgram return this same object.
     */
    private CompileResult result;
    /**
     * Created by layoutSegments as the first item of the built buffer; layoutAll later sets its
     * start and its two offsets once the segment sizes are known.
     */
    private AddressCounter addressCounter;
    /**
     * Filled in address order by addDataBlocks; relocateBlocks then places them after the code,
     * each paired with the block list at the same position.
     */
    private List<DataBlock> dataBlocks = new ArrayList<>();
    /**
     * Blocks made from section A's content ranges in layoutSegments; relocateFinalBlocks places
     * them before those of secondBlocks.
     */
    private List<DataBlock> firstBlocks = new ArrayList<>();
    private List<DataBlock> secondBlocks = new ArrayList<>();
    /**
     * Lets findSource map an RLL program back to the source it came from; entries are added as
     * compileSegment meets each program.
     */
    private Map<AdcRllProgram, ProgramSource> programSources = new HashMap<>();
    /**
     * One BufferImpl per TaskKind, in enum order, so iterating the values visits the main,
     * immediate and init buffers in that order.
     */
    private LinkedHashMap<TaskKind, TaskBuffer> taskBuffers = Stream.of(TaskKind.values())
            .map(kind -> Map.entry(kind, new BufferImpl()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

    /**
     * Cache of compiled UDI results keyed by program source, shared by the main result and every
     * child. Insertion order sets the order in which UDI bodies are laid out and allocated.
     */
    private LinkedHashMap<ProgramSource, ParseResult> udiByProgram;
    /**
     * Built by resolveUnusedSymbols; stays null until then, and printDiagnostics checks for that.
     */
    private UdiInstance memoryMap;
    private BufferBlock bufferBlock;
    /**
     * Builds the operand that closes each compiled segment from the task kind and the last source
     * compiled.
     */
    private BiFunction<Program, Map.Entry<TaskKind, ProgramSource>, FlowInstruction> entryFactory;

    /**
     * Uses only the project: it sizes the tag section and fills the result's data-size fields at
     * once, and sets no UDI map or segment-closing factory.
     */
    public ParseResult(AdcProject project) {
        super(project);
        result = new CompileResult();

        ((LayoutHolder) getLayout()).getTagSection().setSize(project.computeMaxTagMemSize(120, true));

        applyDataSize(getInitialDataSize());
    }

    /**
     * Top-level compiler constructor. The UDI cache starts empty and is filled by getOrCompileUdi
     * while segments compile.
     */
    public ParseResult(
            AdcProject project,
            TransferMode transferMode,
            AdcCpuModule.Revision cpuRevision) {
        super(project, transferMode, cpuRevision);

        udiByProgram = new LinkedHashMap<>();
        result = new CompileResult();

        // The segment closes with a FlowInstruction labelled by the kind name in brackets, for
        // example "[MAIN]" for the main segment.
        entryFactory = (program, entry) -> new FlowInstruction(program, entry.getKey().getType(), "[" + entry.getKey() + "]");
    }

    /**
     * Constructor for a UDI's own result. It takes the caller's udiByProgram map, so all results
     * of one compile see the same cache.
     */
    public ParseResult(Program main, AssignmentTarget module, LinkedHashMap<ProgramSource, ParseResult> udiByProgram) {
        super(main, module);

        this.udiByProgram = udiByProgram;
        result = new CompileResult();

        // A callable module ends its segment with a call to the last source's name; any other
        // module ends with a return, using an empty name when there was no source.
        entryFactory = module.isCallableUnit()
                ? (program, entry) -> new CallInstruction(program, entry.getKey().getType(), entry.getValue().getName())
                : (program, entry) -> new ReturnInstruction(program, entry.getKey().getType(),
                entry.getValue() == null ? "" : entry.getValue().getName());
    }

    /**
     * The copy is built with a fresh map and then given this instance's map, so the copy and the
     * original share one UDI cache. The start, end and option flags are copied across through the
     * setters shown.
     */
    public ParseResult duplicate() {
        ParseResult duplicated = new ParseResult(this, getProgramModule(), new LinkedHashMap<>());
        duplicated.copyStartFlag(getStartFlag());
        duplicated.setWarnOnly(getEndFlag());
        duplicated.setRequireJump(getOptionFlag());
        duplicated.udiByProgram = udiByProgram;
        return duplicated;
    }

    /**
     * Full compile: it sorts the tasks, compiles the main, immediate and init segments, resolves
     * unused symbols and memory maps, sizes the data, and builds code when isBuildable is true.
     * Any exception inside the build is logged, and the messages and debug mode are still set on
     * the result before it is returned.
     */
    public CompileResult compileTasks(Collection<AdcTask> tasks) {
        // Orders tasks by scan option, then sequence number, then name
        Comparator comparator = new Comparator() {
            // Sort key: scan option, then sequence number, then name ignoring case. For example,
            // two tasks with scan option 0 and sequence numbers 3 and 1 put the one with 1 first.
            public int compareTasks(AdcTask task1, AdcTask task2) {
                int v = task1.getScanOption() - task2.getScanOption();
                if (v == 0) {
                    v = task1.getTaskSeqNum() - task2.getTaskSeqNum();
                    if (v == 0) {
                        v = task1.getTaskName().compareToIgnoreCase(task2.getTaskName());
                    }
                }
                return v;
            }

            @Override
            public int compare(Object obj1, Object obj2) {
                AdcTask task1 = (AdcTask) obj1;
                AdcTask task2 = (AdcTask) obj2;
                return compareTasks(task1, task2);
            }
        };

        // Tasks are routed by scan option: 0 goes to main, 1 to immediate, 2 to init, 4 to event,
        // 5 to extra, and any other value to otherTasks.
        Vector<AdcTask> mainTasks = new Vector<>();
        Vector<AdcTask> immedTasks = new Vector<>();
        Vector<AdcTask> initTasks = new Vector<>();
        Vector<AdcTask> otherTasks = new Vector<>();
        Vector<AdcTask> eventTasks = new Vector<>();
        Vector<AdcTask> extraTasks = new Vector<>();
        // Names of invalid tasks, joined with ", " and reported together once the loop ends.
        String missingPrograms = "";

        for (AdcTask task : tasks) {
            if (task.isInvalid()) {
                missingPrograms += (missingPrograms.isEmpty() ? "" : ", ") + task.getTaskName();
            } else {
                int scanType = task.getScanOption();
                Vector<AdcTask> destination = scanType == 0 ? mainTasks : scanType == 1 ? immedTasks :
                        scanType == 2 ? initTasks : scanType == 4 ? eventTasks : scanType == 5 ? extraTasks : otherTasks;
                // Keeps each list sorted as tasks are added. A task that compares equal to one
                // already present gets a non-negative index and is not inserted.
                int index = Collections.binarySearch(destination, task, comparator);
                if (index < 0) {
                    // binarySearch returns minus the insertion point minus one when no match is
                    // found, so ~index is the insertion point; for example, -3 becomes 2.
                    destination.add(~index, task);
                }
            }
        }

        if (!missingPrograms.isEmpty()) {
            report(Diagnostics.ErrorCode.TASK_MISSING_PROGRAM, missingPrograms);
        }

        try {
            setup();

            // Only the main segment resets, which puts the main entry first in its buffer. Main
            // and immediate tasks are compiled with requireJump true, and all three segments warn
            // only.
            compileSegment(TaskKind.MAIN, mainTasks, true, true, true);
            compileSegment(TaskKind.IMMED, immedTasks, false, false, true);
            compileSegment(TaskKind.INIT, initTasks, false, false, true);

            // Must come after the segments are compiled and before buildMainBuffer, which reads
            // its maximum size.
            bufferBlock = new BufferBlock(this);
            resolveUnusedSymbols();

            // Filled in by tagMemOverflow and passed on as the report's arguments.
            String[] overflowNames = new String[3];
            TransferMode trans = getTransferMode();

            if (trans.isTagMemCheck() && getProject().tagMemOverflow(overflowNames)) {
                report(Diagnostics.ErrorCode.TAG_MEM_OVERFLOW, (Object[]) overflowNames);
            }

            long startAddr = getInitialDataSize();
            // Each UDI's layout allocates from the running end address and returns the new end.
            // For example, a start of 100 with UDIs needing 40 and 40 gives 140 and then 180. The
            // combiner is used only by parallel streams.
            long endAddr = udiByProgram.values().stream().reduce(startAddr,
                    (size, parseRes) -> parseRes.getLayout().allocate(size), (result1, result2) -> result1);

            // memoryMap is set only when resolveUnusedSymbols found no placeholder UDI.
            if (trans.shouldComputeAddresses() && memoryMap != null) {
                memoryMap.resolveAddresses();
            }

            applyDataSize(endAddr);
            printDiagnostics();

            // Code is generated only when isBuildable returns true, and the debug mode set below
            // is 1 only then.
            if (isBuildable()) {
                buildCode(false);
            }

            result.setForceData(getProject().getForceData());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        result.setMessages(getErrorList());
        result.setDebugMode(isBuildable() ? 1 : 0);
        finishCompile();

        return result;
    }

    /**
     * Compiles one program into the main buffer without the main entry, and hands that raw buffer
     * to the result without the layout pass. A null program returns the result untouched, and
     * finishCompile is not called.
     */
    public CompileResult compileProgram(ProgramSource prog) {
        if (prog != null) {
            try {
                compileSegment(TaskKind.MAIN, Arrays.asList(prog), false, true, false);
                result.setBuffer(taskBuffers.get(TaskKind.MAIN));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            result.setMessages(getErrorList());
            result.setDebugMode(isBuildable() ? 1 : 0);
            finishCompile();
        }

        return result;
    }

    /**
     * Compiles each UDI program only once. The entry goes into the shared map before compiling, so
     * a nested request for the same program during compilation finds it instead of recursing. A
     * later request only links the existing result to this caller.
     */
    public ParseResult getOrCompileUdi(ProgramSource prog, AssignmentTarget module) {
        ParseResult parseResult = udiByProgram.get(prog);
        if (parseResult == null) {
            parseResult = new ParseResult(this, module, udiByProgram);
            udiByProgram.put(prog, parseResult);
            parseResult.compileSegment(TaskKind.MAIN, Arrays.asList(prog), false, false, false);
        } else {
            parseResult.linkTo(this);
        }

        return parseResult;
    }

    /**
     * Collects a StringOperand for each scan instruction in every task buffer, then recurses into
     * each non-placeholder callee and appends that callee's strings after this result's own. Each
     * call's depth is taken from the shared call counter before the counter is advanced by the
     * callee's string count, and the callStack list makes sure a call gets its depth only the
     * first time it is met.
     */
    @Override
    public List<StringOperand> collectInstructions(Owner owner, List<SubtaskInstruction> callStack) {
        List<StringOperand> stringInstructions = new ArrayList<>();
        ArrayList<SubtaskInstruction> callInstructions = new ArrayList<>();

        Iterator iterator = taskBuffers.values().iterator();

        while (iterator.hasNext()) {
            TaskBuffer buffer = (TaskBuffer) iterator.next();
            Iterator itemIterator = buffer.getItems().iterator();

            while (itemIterator.hasNext()) {
                AbstractOperandBinding op = (AbstractOperandBinding) itemIterator.next();
                if (op instanceof ScanInstruction) {
                    ScanInstruction scanInst = (ScanInstruction) op;
                    // The scan's string operand is bound at operand index 1 of the new
                    // StringOperand.
                    StringOperand stringOperand = new StringOperand(getContextSource(), scanInst.getInstruction(),
                            AdcInst_AFL.SCAN_STRING.intValue(), "SCANSTR", owner);
                    stringOperand.bindOperand(scanInst.getStringOperand(), 1);
                    stringInstructions.add(stringOperand);
                } else if (op instanceof SubtaskInstruction) {
                    callInstructions.add((SubtaskInstruction) op);
                }
            }
        }

        iterator = callInstructions.iterator();

        while (iterator.hasNext()) {
            SubtaskInstruction inst = (SubtaskInstruction) iterator.next();
            ParseResult calleePr = inst.getCallee();
            if (!calleePr.isPlaceholder()) {
                // The call becomes the owner of its callee's strings only if it implements Owner;
                // otherwise null is passed.
                List<StringOperand> calleeInstructions = calleePr.collectInstructions(inst instanceof Owner ? (Owner) inst : null, callStack);
                if (!callStack.contains(inst)) {
                    inst.setCallDepth(getCallCounter().getAndAdd(calleeInstructions.size()));
                    callStack.add(inst);
                }

                stringInstructions.addAll(calleeInstructions);
            }
        }

        return stringInstructions;
    }

    /**
     * Looks up the memory map child for one call; this needs memoryMap, which resolveUnusedSymbols
     * builds.
     */
    public UdiInstance mapFor(SubtaskInstruction inst) {
        return memoryMap.getChild(inst);
    }

    public UdiInstance getMemoryMap() {
        return memoryMap;
    }

    @Override
    ProgramSource findSource(AdcRllProgram program) {
        return programSources.get(program);
    }

    /**
     * Resets the task number, builds the laid-out buffer, then derives debug info and byte code
     * from that same buffer. Debug info is built first, and both read the offsets that
     * buildMainBuffer assigned.
     */
    private void buildCode(boolean computeDebugInfo) {
        setTaskNumber(-1);
        TaskBuffer mainBuffer = buildMainBuffer();
        result.setBuffer(mainBuffer);
        buildDebugInfo(mainBuffer);
        ByteWriter byteCodeWriter = generateByteCode(mainBuffer);
        result.setByteCode(byteCodeWriter);

        // Setting the PRINTBC system property prints the byte code listing to standard output.
        if (System.getProperty("PRINTBC") != null) {
            System.out.print(byteCodeWriter.getListing());
        }
    }

    /**
     * Appends the compiled items of each source to the kind's buffer, chains text analyzers across
     * sources, and closes the segment with the entryFactory operand. The flags passed in are
     * applied to every source before it is compiled.
     */
    private void compileSegment(
            TaskKind kind,
            Collection<? extends ProgramSource> tasks,
            boolean reset,
            boolean requireJump,
            boolean warnOnly) {

        setTaskType(kind.getType());
        TaskBuffer buffer = taskBuffers.get(kind);

        if (reset) {
            // The main entry comes first, ahead of any compiled item.
            buffer.appendBuffer(getMainEntry());
        }

        ProgramAnalyzer.ModelAnalyzer prevAnalyzer = null;
        ProgramSource prevTask = null;

        for (ProgramSource task : tasks) {
            prevTask = task;
            List items = null;
            ProgramAnalyzer.ModelAnalyzer analyzer = null;
            // Task number, name and flags are set per source because the analyzers read them from
            // this instance while compiling.
            setTaskNumber(task.getNumber());
            setTaskName(task.getName());
            setRequireJump(requireJump);
            setWarnOnly(warnOnly);

            if (task instanceof TextProgramSource) {
                TextProgramSource textProg = (TextProgramSource) task;
                analyzer = new ProgramAnalyzer.ModelAnalyzer(this);

                // Text sources contribute items only when parsing succeeds; on failure items stays
                // null and no chaining happens for this source.
                if (analyzer.parseSource(textProg, textProg.getContent())) {
                    items = analyzer.getTags();
                    taskBuffers.get(kind).getItems().addAll(items);
                }
            } else {
                AdcRllProgram program;
                if (task != null && (program = task.getProgram()) != null) {
                    // Recorded before analysis so findSource can resolve this program while it is
                    // being compiled.
                    programSources.put(program, task);

                    DefaultProgramFactory factory = (DefaultProgramFactory) program;
                    ErrorLogger.log(ErrorLogger.COMPILER, "\n<< RLL Compiler - Pass 1::Syntax Analysis >>");
                    int programLength = factory.getProgrammedRungs();
                    ErrorLogger.log(ErrorLogger.COMPILER, "programSize = " + programLength);

                    SyntaxAnalyzer syntaxAnalyzer = new SyntaxAnalyzer(this);
                    List<DataModelItem> logicModels = syntaxAnalyzer.analyze(factory);

                    // The factory is given cloned data models, so later changes to the models the
                    // compiler keeps working on do not reach the factory's copies.
                    List<DataModel> clonedModels = logicModels.stream().map(item -> (DataModel) item.clone()).toList();
                    factory.setDataModel(clonedModels);

                    ErrorLogger.log(ErrorLogger.COMPILER, "\n<< RLL Compiler - Pass 2::Meta Program Generation>>");

                    // Only logic items go to meta generation; the RLL context is reset afterwards
                    // so the next program starts fresh.
                    List logicItems = logicModels.stream().filter(item -> item.isLogic()).toList();
                    MetaGenerator metaGen = new MetaGenerator(this);
                    BufferImpl logicBuffer = metaGen.generate(program, logicItems);
                    getRllContext().reset();

                    items = logicBuffer.getItems();
                    taskBuffers.get(kind).getItems().addAll(items);
                }
            }

            // Chaining: the previous text analyzer applies to this source's first item with false,
            // and the current analyzer then merges from the previous one. Sources with no items
            // leave the chain unchanged.
            if (items != null && !items.isEmpty()) {
                if (prevAnalyzer != null) {
                    prevAnalyzer.applyTag((AbstractOperandBinding) items.get(0), false);
                    if (analyzer != null) {
                        analyzer.mergeFrom(prevAnalyzer);
                    }
                }

                if (analyzer != null) {
                    prevAnalyzer = analyzer;
                }
            }
        }

        addPrimaryChild((SegmentContext) null);
        // prevTask is the last source in the loop, or null when the collection was empty.
        AbstractOperandBinding taskOperand = entryFactory.apply(this, new AbstractMap.SimpleEntry<>(kind, prevTask));
        buffer.addItem(this, taskOperand);

        // The last text analyzer applies to the closing operand with true, marking it as the
        // segment's end.
        if (prevAnalyzer != null) {
            prevAnalyzer.applyTag(taskOperand, true);
        }
    }

    /**
     * Streams every SubtaskInstruction across all task buffers in buffer order; mapDefaultTags
     * relies on this order to pair calls with memory map children.
     */
    public Stream<SubtaskInstruction> streamSubtasks() {
        return taskBuffers.values().stream()
                .flatMap(buffer -> buffer.getItems().stream())
                .filter(item -> item instanceof SubtaskInstruction)
                .map(item -> (SubtaskInstruction) item);
    }

    /**
     * Does nothing while any UDI is a placeholder. Otherwise it builds a memory map for every UDI
     * result and for this one, resolves their unused layout symbols, and records an undoable
     * action for the project's unused symbols.
     */
    private void resolveUnusedSymbols() {
        if (!udiByProgram.values().stream().anyMatch(p -> p.isPlaceholder())) {
            getBlockInfo().resolveUnusedSymbols();

            // peek creates each memory map just before that same result's layout resolves its
            // unused symbols.
            Stream.concat(udiByProgram.values().stream(), Stream.of(this))
                    .peek(parseResult -> parseResult.memoryMap = new UdiInstance(parseResult))
                    .forEach(parseResult -> parseResult.getLayout().resolveUnusedSymbols());

            AdcProject project = getProject();
            Set<Symbol> unusedSet = project.getUnusedSymbols();

            if (!unusedSet.isEmpty()) {
                // For each container, the offsets at which unused symbol names appear, mapped to
                // those names, so undo can put each name back at its exact offset.
                Map<SymbolNameContainer, Map<Integer, String>> unusedMap = new LinkedHashMap<>();
                // A set, so a module shared by several results is scanned only once.
                Set<AssignmentTarget> modules = new HashSet<>();
                udiByProgram.values().forEach(parseResult -> modules.add(parseResult.getProgramModule()));
                modules.add(getProgramModule());

                Iterator moduleIterator = modules.iterator();

                while (moduleIterator.hasNext()) {
                    AssignmentTarget module = (AssignmentTarget) moduleIterator.next();
                    Iterator containerIterator = module.getSymbolNameContainers().iterator();

                    while (containerIterator.hasNext()) {
                        SymbolNameContainer container = (SymbolNameContainer) containerIterator.next();
                        Iterator symbolIterator = unusedSet.iterator();

                        while (symbolIterator.hasNext()) {
                            Symbol symbol = (Symbol) symbolIterator.next();
                            String name = symbol.getName();
                            List<Integer> offsets = container.getSymbolOffsets(name);
                            if (!offsets.isEmpty()) {
                                Map<Integer, String> offsetToName = unusedMap.get(container);
                                if (offsetToName == null) {
                                    unusedMap.put(container, offsetToName = new LinkedHashMap<>());
                                }

                                Iterator offsetIterator = offsets.iterator();

                                while (offsetIterator.hasNext()) {
                                    int offset = (Integer) offsetIterator.next();
                                    offsetToName.put(offset, name);
                                }
                            }
                        }
                    }
                }

                // redo removes the unused symbols from the project and their names from the
                // containers; undo adds the symbols back and restores every recorded name at its
                // offset.
                addAction(new Program.ChangeAction(this) {
                    @Override
                    public void undo() {
                        unusedSet.forEach(symbol -> project.addSymbol(symbol));
                        unusedMap.forEach((container, offsetToName) -> {
                            offsetToName.forEach((offset, name) -> {
                                container.addSymbolName(offset, name);
                            });
                        });
                    }

                    @Override
                    public void redo() {
                        unusedSet.forEach(symbol -> project.removeSymbol(symbol));
                        unusedMap.forEach((container, offsetToName) -> {
                            container.removeSymbolNames(offsetToName.values());
                        });
                    }
                });
            }
        }
    }

    /**
     * Sets the total size, reports when the data size exceeds the maximum, and copies layout, ID
     * strings, backup method, data size and retentive mode into the result. It returns endAddr
     * unchanged.
     */
    private long applyDataSize(long endAddr) {
        setTotalSize(endAddr);

        if (getDataSize() > getMaxDataSize()) {
            report(Diagnostics.ErrorCode.SIZE_ERR_DATA, getDataSize(), getMaxDataSize());
        }

        LayoutHolder layout = (LayoutHolder) getLayout();
        result.setLayout(layout, getBlockInfo());

        result.setIdStringMap(layout != null ? layout.getIdStringMap() : null);
        result.setRetentiveBackupMethod(getProject().getRetentiveBackupMethod());
        result.setDataSize(getDataSize());
        result.setRetentiveMode(getRetentiveMode());
        return endAddr;
    }

    /**
     * Builds a new buffer rather than changing the main buffer: header and data blocks first, then
     * code from layoutAll, then data blocks relocated after the code, and finally the section
     * blocks after those.
     */
    private TaskBuffer buildMainBuffer() {
        TaskBuffer mainBuffer = taskBuffers.get(TaskKind.MAIN);
        int maxBufferSize = getMaxInstBuffers();

        // The limit check reports against the FILIFO instruction's name but does not stop the
        // build.
        if (bufferBlock.getMaxSize() > maxBufferSize) {
            report(Diagnostics.ErrorCode.SIZE_ERR_INST_BUFFERS, InstructionCatalog.Instruction.FILIFO.getName(), maxBufferSize);
        }

        TaskBuffer buffer = new BufferImpl();
        int position = 0;
        int addressSize = layoutSegments(buffer, position);

        relocateFinalBlocks(relocateBlocks(
                layoutAll(buffer, addressSize, mainBuffer, taskBuffers.get(TaskKind.IMMED), taskBuffers.get(TaskKind.INIT))));
        return buffer;
    }

    /**
     * Adds the address counter, the data blocks, section A and B content blocks, header, counter,
     * timer and buffer blocks, any labels, and a flow instruction. It returns their summed size,
     * which is where code starts.
     */
    private int layoutSegments(TaskBuffer buffer, int position) {
        addressCounter = new AddressCounter(this);
        buffer.addItem(this, addressCounter);
        int totalSize = position + addressCounter.getSize() + addDataBlocks(buffer);
        // Section A's blocks go to firstBlocks and section B's to secondBlocks, paired by index.
        List orderedSegments = Arrays.asList(firstBlocks, secondBlocks);
        List sections = Arrays.asList(getSectionA(), getSectionB());
        int sectionCount = sections.size();

        for (int idx = 0; idx < sectionCount; ++idx) {
            List currentSegment = (List) orderedSegments.get(idx);
            Map contentRanges = ((SectionLayout) sections.get(idx)).getContentRanges();

            for (ContentType contentType : ContentType.values()) {
                Map.Entry range = (Map.Entry) contentRanges.get(contentType);
                // Content types with no range, or a length of 0, make no block.
                Integer length = range == null ? 0 : (Integer) range.getValue();
                if (length > 0) {
                    DataBlock dataBlock = contentType.createBlock(this, (Long) range.getKey(), length);
                    currentSegment.add(dataBlock);
                    buffer.addItem(this, dataBlock);
                    totalSize += dataBlock.getSize();
                }
            }
        }

        buffer.addItem(this, getHeaderBlock().getHeaderWordCount());
        totalSize += getHeaderBlock().getHeaderByteCount();
        buffer.addItem(this, getCounterBlock());
        totalSize += getCounterBlockSize();
        buffer.addItem(this, getTimerBlock());
        totalSize += getTimerBlockSize();
        buffer.addItem(this, bufferBlock);
        totalSize += bufferBlock.getSize();
        LabelBlock labelBlock = new LabelBlock(this);

        if (!labelBlock.isEmpty()) {
            buffer.addItem(this, labelBlock);
            totalSize += labelBlock.getSize();
        }

        FlowInstruction flowInstruction = new FlowInstruction(this);
        buffer.addItem(this, flowInstruction);
        totalSize += flowInstruction.getSize();
        return totalSize;
    }

    /**
     * Records, for each defaultable tag of the callee, its local address in this instance mapped
     * to the source address and unit count of the matching component. Tags with no component are
     * skipped. It then recurses into nested calls.
     */
    private void mapDefaultTags(TaskBuffer buffer, SubtaskInstruction item, UdiInstance udiInstance,
                                Map<Long, Map.Entry<Long, Integer>> assignmentMap) {
        ParseResult parseResult = item.getCallee();
        AssignmentTarget module = parseResult.getProgramModule();
        List<? extends AdcAbstractTag> defaultableTags = module.getDefaultableTags();

        if (defaultableTags != null) {
            defaultableTags.stream().forEach(tag -> {
                SpecialComponent specialComponent = parseResult.getTagOf(tag);
                Stream.of(specialComponent).filter(component -> component != null).forEach(component -> {
                    assignmentMap.put(udiInstance.getAddressOf(tag), Map.entry(component.getSourceAddress(), tag.getElementCount()));
                });
            });
        }

        // Nested calls are paired with the child instances in order
        List<SubtaskInstruction> subCalls = parseResult.streamSubtasks().toList();
        List<UdiInstance> children = udiInstance.getChildren();

        // The i-th nested call is paired with the i-th child; this assumes the two lists line up
        // in order and size.
        IntStream.range(0, children.size()).forEach(index -> {
            mapDefaultTags(buffer, subCalls.get(index), children.get(index), assignmentMap);
        });
    }

    /**
     * Orders data blocks by base address across all content types, appends them to dataBlocks and
     * the buffer in that order, and returns their total size. If two content types share a base
     * address, the later type replaces the earlier entry.
     */
    private int addDataBlocks(TaskBuffer buffer) {
        TreeMap blocksByAddress = new TreeMap();
        Map<ContentType, SortedMap<Long, Integer>> blockRanges = getBlockInfo().getBlockRanges();

        Stream.of(ContentType.values()).forEach(contentType -> {
            // Stream.of on a possibly null map, filtered, skips content types that have no ranges.
            Stream.of(blockRanges.get(contentType)).filter(m -> m != null).forEach(map -> {
                map.keySet().forEach(base -> {
                    blocksByAddress.put(base, contentType.createBlock(this, base, map.get(base)));
                });
            });
        });

        return blocksByAddress.values().stream().peek(block -> dataBlocks.add((DataBlock) block)).peek(block -> buffer.addItem(this, (DataBlock) block)).mapToInt(block -> ((DataBlock) block).getSize()).sum();
    }

    /**
     * Places code after the header data at base. The optional parameter link comes first, then
     * init, main and immediate code, then every UDI body, and last a flow end and an end
     * instruction. It returns the end offset. Jump targets and callers are wired once every buffer
     * is appended.
     */
    private int layoutAll(
            TaskBuffer buffer, int base, TaskBuffer mainBuffer, TaskBuffer immedBuffer, TaskBuffer initBuffer) {

        addressCounter.setStart(base);
        Map deviceMap = new LinkedHashMap();
        // deviceMap gathers default-tag address assignments from every call, including nested
        // ones, to build the parameter link.
        streamSubtasks().forEach(inst -> mapDefaultTags(buffer, inst, memoryMap.getChild(inst), deviceMap));
        int currentSize = base;

        if (!deviceMap.isEmpty()) {
            ProgramLink link = new ProgramLink(this, deviceMap, getLinkTable());
            buffer.addItem(this, link);
            currentSize = base + link.getSize();
        }

        // Each computeSize call takes the running address as its start. For example, with base
        // 200, a 16-byte link and an init size of 40, main starts at 256.
        buffer.appendBuffer(initBuffer);
        currentSize += initBuffer.computeSize(currentSize);
        // Offset A marks the start of main code and offset B the start of immediate code, both
        // counted after the link and init code.
        addressCounter.setOffsetA(currentSize);
        mainBuffer.setBaseAddress(currentSize);
        buffer.appendBuffer(mainBuffer);
        currentSize += mainBuffer.computeSize(currentSize);
        addressCounter.setOffsetB(currentSize);
        buffer.appendBuffer(immedBuffer);
        currentSize += immedBuffer.computeSize(currentSize);

        // Calls to each UDI, grouped by the called program
        Map<ProgramSource, List<SubtaskInstruction>> bufferByProgram = Stream.concat(Stream.of(buffer),
                        udiByProgram.values().stream().map(parseResult -> parseResult.taskBuffers.get(TaskKind.MAIN)))
                .flatMap(taskBuffer -> taskBuffer.getItems().stream())
                .filter(op -> op instanceof SubtaskInstruction)
                .map(op -> (SubtaskInstruction) op)
                .collect(Collectors.groupingBy(call -> call.getProgramSource()));

        // Each UDI body is copied into its own buffer. Every call to that program gets the body's
        // entry operand as its parent, and the body's rung reference receives the list of its
        // callers.
        for (ProgramSource prog : udiByProgram.keySet()) {
            ParseResult udi = udiByProgram.get(prog);
            TaskBuffer progBuffer = new BufferImpl();
            progBuffer.appendBuffer(udi.taskBuffers.get(TaskKind.MAIN));
            List<SubtaskInstruction> callers = bufferByProgram.get(prog);
            AbstractOperandBinding progEntry = progBuffer.getOperandRef();

            for (SubtaskInstruction inst : callers) {
                inst.setParent(progEntry);
            }

            ((FlowInstruction) progBuffer.getRungRef()).setCallers(callers);
            buffer.appendBuffer(progBuffer);
            currentSize += progBuffer.computeSize(currentSize);
        }

        // The main segment's closing flow jumps back to the main entry, init also jumps to the
        // main entry, and immediate jumps to its own entry.
        AbstractOperandBinding mainEntry = mainBuffer.getOperandRef();
        ((FlowInstruction) mainBuffer.getRungRef()).setJumpTarget(mainEntry);
        if (initBuffer.getRungRef() instanceof FlowInstruction) {
            ((FlowInstruction) initBuffer.getRungRef()).setJumpTarget(mainEntry);
        }

        if (immedBuffer.getRungRef() instanceof FlowInstruction) {
            ((FlowInstruction) immedBuffer.getRungRef()).setJumpTarget(immedBuffer.getOperandRef());
        }

        AbstractOperandBinding flowEnd = new FlowInstruction(this);
        buffer.addItem(this, flowEnd);
        currentSize += flowEnd.getSize();
        AbstractOperandBinding endInst = new EndInstruction(this);
        buffer.addItem(this, endInst);
        currentSize += endInst.getSize();
        return currentSize;
    }

    /**
     * Moves each data block to the running offset, advancing by the size of the block list at the
     * same position. For example, an offset of 500 with a first list of 3 puts the second block at
     * 503.
     */
    private int relocateBlocks(int offset) {
        int currentOffset = offset;
        Iterator blockListIterator = getBlockInfo().getBlockLists().iterator();

        for (DataBlock block : dataBlocks) {
            block.relocate(currentOffset);
            currentOffset += ((List) blockListIterator.next()).size();
        }

        return currentOffset;
    }

    /**
     * Places section A blocks, then section B blocks, each at the running offset, advancing by
     * each block's final size, and returns the end offset.
     */
    private int relocateFinalBlocks(int offset) {
        return Stream.of(firstBlocks, secondBlocks).flatMap((list) -> {
            return list.stream();
        }).reduce(offset, (current, block) -> {
            ((DataBlock) block).relocate(current);
            return current + ((DataBlock) block).getFinalSize();
        }, Integer::sum);
    }

    /**
     * Generates byte code from the laid-out buffer, then appends the block lists, then section A
     * and B content blocks in content-type order; this append order sets their order in the
     * output.
     */
    private ByteWriter generateByteCode(TaskBuffer buffer) {
        ErrorLogger.log(ErrorLogger.COMPILER, "\n<< RLL Compiler - Pass 3::Byte Code Generation >>");
        ByteCodeGenerator generator = new ByteCodeGenerator(this);
        ByteWriter byteWriter = generator.generate((BufferImpl) buffer);
        getBlockInfo().getBlockLists().stream().forEach(block -> byteWriter.appendBlock(block));
        Stream.of(getSectionA(), getSectionB()).map(sc -> {
            return sc.getContents();
        }).forEach(contentBlocks -> {
            Stream.of(ContentType.values()).map(type -> contentBlocks.get(type)).filter(block -> block != null).forEach(block -> byteWriter.appendBlock(block));
        });
        return byteWriter;
    }

    /**
     * Makes a breakpoint for each return, each flow instruction with children, and each top-level
     * operand with a non-negative index. Breakpoints are keyed by their root owner's offset and
     * linked to their successors: the next breakpoint in order, plus those at each jump target.
     */
    protected void buildDebugInfo(TaskBuffer buffer) {
        TreeMap bpList = new TreeMap();
        TreeMap breakpoints = new TreeMap();
        ArrayList<DebugBreakpoint> debugInfo = new ArrayList<>();
        TreeMap operandMap = new TreeMap();
        int size = buffer.size();

        for (int i = 0; i < size; ++i) {
            AbstractOperandBinding op = buffer.get(i);
            int opIndex = op.getOpIndex();
            if (op instanceof ReturnInstruction || (op instanceof FlowInstruction ? ((FlowInstruction) op).getChildren().size() > 0 : op.isTopLevel() && opIndex >= 0)) {
                AbstractOperandBinding parent = op.getParent();
                // The breakpoint sits on the root owner; it inherits the original operand's parent
                // if it has none.
                op = op.getRootOwner();
                if (op.getParent() == null && parent != null) {
                    op.setParent(parent);
                }

                DebugBreakpoint bp = new DebugBreakpoint(op, opIndex);
                debugInfo.add(bp);
                Integer offset = op.getOffset();
                bp.setAddress(offset);
                bpList.put(bp, offset);
                // Keyed by offset, so a later breakpoint at the same offset replaces the earlier
                // one here while both stay in debugInfo.
                breakpoints.put(offset, bp);
                operandMap.put(bp, op);
            }
        }

        DebugBreakpoint prevOne = null;

        AbstractOperandBinding prevLast = null;

        // Links a breakpoint to the breakpoints at or after each jump target of its operand
        List<Integer> breakpointOffsets = breakpoints.keySet().stream().toList();
        // Maps each jump target to the first breakpoint at or after it. For example, offsets [0,
        // 8, 20] with a target of 10 give binarySearch -3, so index 2, which is offset 20.
        BiConsumer<AbstractOperandBinding, DebugBreakpoint> bcAppender = (op, bp) -> {
            op.getNextValues(debugInfo).stream()
                    .map((target) -> Collections.binarySearch(breakpointOffsets, target)).map((index) -> {
                        return breakpointOffsets.get(index < 0 ? -index - 1 : index);
                    }).forEach((delta) -> bp.addNext((DebugBreakpoint) breakpoints.get(delta)));
        };

        for (Object item : debugInfo) {
            DebugBreakpoint curBp = (DebugBreakpoint) item;
            if (prevOne != null) {
                // Control falls through to the next breakpoint except after a flow instruction or
                // a TagRef; the jump targets are linked either way.
                if (!(prevLast instanceof FlowInstruction) && !(prevLast instanceof TagRef)) {
                    prevOne.addNext(curBp);
                }

                bcAppender.accept(prevLast, prevOne);
            }

            prevOne = curBp;
            prevLast = (AbstractOperandBinding) operandMap.get(curBp);
        }

        // The last breakpoint has no successor in order, so only its jump targets are linked.
        if (prevOne != null) {
            bcAppender.accept(prevLast, prevOne);
        }

        result.setDebugInfo(debugInfo);

        // Setting the PRINTADDRS system property prints each breakpoint's address and its
        // successors in hex.
        if (System.getProperty("PRINTADDRS") != null) {
            for (Object item : debugInfo) {
                DebugBreakpoint bp = (DebugBreakpoint) item;
                System.out.println(String.format("%s = 0x%X", bp.toString(), bp.getAddress()));

                for (DebugBreakpoint nbp : bp.getNextBreakpoints()) {
                    System.out.println(String.format("\tNext -> 0x%X", nbp.getAddress()));
                }
            }
        }

    }

    /**
     * Dumps tag layout when PRINTTAGINFO is set, and address, layout, memory map and UDI parameter
     * information when PRINTADDRS is set; the UDI dumps run only after memory maps exist.
     */
    @Override
    public void printDiagnostics() {
        LayoutHolder layout = (LayoutHolder) getLayout();

        if (System.getProperty("PRINTTAGINFO") != null) {
            layout.getTagTable().printEntries();
            layout.getAddressSection().printLayout();
            layout.getDataSection().printEntries();
        }

        if (System.getProperty("PRINTADDRS") != null) {
            getProject().getRuntimeEditMemMap().printTagMemSizes();
            layout.printDiagnostics();
            super.printDiagnostics();

            if (memoryMap != null) {
                memoryMap.dump();

                String format = "          @@@@@@@@@@ %s UDI Definition %s%s@@@@@@@@@@\n";
                udiByProgram.entrySet().stream().filter(entry -> entry.getKey() != null)
                        .peek(entry -> System.out.printf(format, "Start", entry.getKey().getName(), " "))
                        .peek(entry -> entry.getValue().getLayout().printDiagnostics())
                        .peek(entry -> entry.getValue().memoryMap.dump())
                        .forEach(entry -> System.out.printf(format, "End", "", ""));

                printParamAssignments("[Main]");
                // Results whose value is this object are skipped, since the main assignments are
                // already printed under "[Main]".
                udiByProgram.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getValue() != this)
                        .forEach(entry -> entry.getValue().printParamAssignments(entry.getKey().getName()));
            }
        }
    }

    /**
     * For each call it prints every scalar parameter leaf as caller value to callee address with
     * size, then this instance's stack address remap against the callee's map.
     */
    private void printParamAssignments(String udiName) {
        streamSubtasks().forEach(subtask -> {
            UdiInstance calleeUdi = subtask.getCallee().getMemoryMap();
            String format = "          ********** %s UDI Param Assignment %s%s%s%s**********\n";
            System.out.printf(format, "Start", udiName, " -> ", subtask, " ");

            AdcJumpInstruction jump = (AdcJumpInstruction) subtask.getInstruction();
            if (jump != null) {
                for (ParamAssignment assignment : jump.getTagAssignments()) {
                    ParamTag paramTag = assignment.getParamTag();
                    // A structure parameter is expanded into its leaf tags, so each scalar is
                    // printed on its own line.
                    List<? extends AdcAbstractTag> scalarTags = (List) (paramTag.isStructure() ? paramTag.getStructureLeafTags() : Arrays.asList(paramTag));
                    ((List) scalarTags).forEach(tag -> {
                        System.out.printf("Param 0x%08X -> 0x%08X\t%d\n", subtask.getParamValue((ParamTag) tag), calleeUdi.getAddressOf((AdcAbstractTag) tag), ((AdcAbstractTag) tag).getDataSize());
                    });
                }
            }

            Map<Long, Map.Entry<Long, Integer>> addressRemap = memoryMap.getChild(subtask).collectAddressMap(calleeUdi);

            for (Long offset : addressRemap.keySet()) {
                Map.Entry<Long, Integer> sizeMapEntry = addressRemap.get(offset);
                System.out.printf("Stack 0x%08X ==>> 0x%08X\t%d\n", offset, sizeMapEntry.getKey().longValue(), sizeMapEntry.getValue());
            }

            System.out.printf(format, "End", "", "", "", "");
        });
    }

    @Override
    public Program createCopy() {
        return duplicate();
    }

    /**
     * The int is the task type passed to setTaskType and to the segment-closing operand.
     */
    private enum TaskKind {
        MAIN(0),
        IMMED(2),
        INIT(3);

        private int type;

        private TaskKind(int type) {
            this.type = type;
        }

        private int getType() {
            return this.type;
        }
    }
}
