/*
 * Holds one PLC programming project in memory: its tasks and subtasks, tags, user accounts, PLC
 * configuration, monitoring data, and the folder trees that group tasks by scan option. It is the
 * JAXB root element when the project is written or read as XML. Identity values such as name,
 * version, magic number, checksum and sync id live in the user account list, not in fields here,
 * so replacing that list replaces them all. Tasks and tags sit in two inner Vector subclasses: the
 * task list gives every inserted task a fresh task number and runs queries under its lock, while
 * the tag index lazily caches positions and duplicate counts. The project file is written through
 * a RandomAccessFile that open() acquires, getOutputFile() truncates on each call and close()
 * releases.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.pac.desktop.dataview2panel.DataViewDataList;
import com.renlalio.apps.pac.util.TagChangeEvent;
import com.renlalio.apps.pac.util.NameUtil;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents.ErrorNotice;
import com.renlalio.apps.util.AppContext;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.apps.util.PropertyBase;
import com.renlalio.common.model.NamedSymbolStore;
import com.renlalio.common.model.ProjectIdentity;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.alarms.AlarmDataManager;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.CustomNameInstruction;
import com.renlalio.common.model.logger.AdcPlcLoggerData;
import com.renlalio.common.model.monitor.AdcDataViewDataList;
import com.renlalio.common.model.monitor.AdcPlcSramData;
import com.renlalio.common.model.plc.AdcConfigurableModule;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.rll.ProgramUnit;
import com.renlalio.common.model.security.AdcUserAccount;
import com.renlalio.common.model.security.AdcUserAccountList;
import com.renlalio.common.model.system.TransferSettings.TransferMode;
import com.renlalio.common.model.tag.AdcBitOfWordTag;
import com.renlalio.common.model.tag.AdcForceTagEntry;
import com.renlalio.common.model.tag.AdcModbusAddress;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.SystemidAllocator;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDeviceAssignment;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;
import com.renlalio.data.VersionId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.ProgramException;
import unnamed.Symbol;
import unnamed.TagNameDictionary;
import unnamed.TagDictionary;
import unnamed.ProjectFileIo;
import unnamed.ErrorLogger;
import unnamed.GitRepositories;
import unnamed.ResourceLoader;
import unnamed.EventHub;

/**
 * Marks the project as the JAXB root element named Project; reading one goes through the public
 * no-argument constructor, so its defaults are in place before any property is set.
 */
@XmlRootElement(name = "Project")
public class AdcProject extends PropertyBase implements NamedSymbolStore, ProjectIdentity, AssignmentTarget, Comparable<AdcProject> {
    /**
     * Allowed separators between a word tag and its bit number; the constructor installs the first
     * entry, ":", as the default token.
     */
    public static final String[] bitOfWordTokens = {":"};
    /**
     * Allowed separators for structure members; the constructor installs ".", the first entry, as
     * the default.
     */
    public static final String[] structureTokens = {"."};

    /**
     * Returns a non-negative value below 2^32 taken from the low 32 bits of a random double's bit
     * pattern. The left shift drops the high half and the unsigned right shift brings the low half
     * back with zeros above it, so 0xAAAABBBBCCCCDDDD becomes 0xCCCCDDDD.
     */
    public static long nextMagicInt() {
        long l = Double.doubleToRawLongBits(Math.random());
        return l << 32 >>> 32;
    }

    /**
     * Builds a fresh project for interactive use. It passes false, so no temp directory is looked
     * up, and takes the author from the JVM's user.name property. It then adds the default LD and
     * ST tasks, turns both tag token features on, gives the account list a new sync id and finally
     * applies the application's version control settings.
     */
    public static AdcProject NewProject() {
        final AdcProject project = new AdcProject(false);
        project.setAuthor(System.getProperty("user.name"));
        project.addDefaultTask();
        project.setBitOfWordEnabled(true);
        project.setStructuresEnabled(true);
        final UserAccountList accountList = project.userAccountList;
        // The int cast keeps only the low 32 bits, so a value at or above 2^31 becomes a negative
        // sync id.
        accountList.setProjectSyncId((int) AdcProject.nextMagicInt());
        accountList.update();
        // Can switch versionControlled back off if no repository can be set up at the configured
        // location.
        project.initVersionControl();
        return project;
    }

    private int         m_ProjectType         = 0;
    private boolean     m_backedUp            = false;
    private String      m_PathName            = "";
    private String      m_HMIPathName         = "";
    private String      m_Author;
    private String      m_LastFileName;
    private String      m_Comment;
    private boolean     m_AutoSaveMode        = false;
    /**
     * Stored with a default of 10; no unit or range is applied anywhere in this class.
     */
    private int         m_AutoSaveInterval    = 10;
    private boolean     m_AutoBackupMode      = false;
    private String      m_BackupDirectory;
    private int         m_AssociatedPlcType   = 0;
    private boolean     m_Protection          = false;
    private Date        m_CreateTime;
    private Date        m_LastModifyTime;
    private boolean     m_bitOfWordEnabled;
    private String      m_bitOfWordToken;
    private boolean     m_structuresEnabled;
    private String      m_structureToken;
    /**
     * Has no default and stays null until setCommLink is called.
     */
    private AdcProjectLink m_CommLink;
    private AdcPlc         m_PlcConfig;
    /**
     * Both task lists are TaskList instances, so every task put in through add, addAll, set or
     * insert receives a new task number; setTasks and setSubtasks keep these same list objects and
     * refill them.
     */
    private TaskList       tasks         = new TaskList();
    private TaskList       subtasks      = new TaskList();
    /**
     * Tag storage with lazily rebuilt position and duplicate-count indexes; see TagIndex below.
     */
    private TagIndex       tags          = new TagIndex();
    /**
     * Null until setTags or syncAllocators builds one over this project.
     */
    private SystemidAllocator sysIdAllocator = null;

    private Vector<AdcPlcSramData> sramData = null;
    private AdcDataViewDataList dataViewData;
    private DataViewDataList dataView2Data;
    /**
     * Maps scan options 0 to 5 to the task folder tree shown for each option;
     * ensureTaskFileSystems guarantees all six keys exist.
     */
    private HashMap<Integer, AdcTaskFileSystem>projectTaskPaths = null;
    private String projectExpandedRows = null;
    private AdcModbusAddress m_modbusAddrOption = null;
    /**
     * Owns the project name, version id, magic number, checksum, sync id, load block, runtime
     * memory sizes and security context. The matching getters and setters on this class all
     * delegate to it, so setUserAccountList swaps every one of them at once.
     */
    private AdcUserAccountList   userAccountList = AdcUserAccountList.newInstance();
    private Vector<AdcForceTagEntry> forceData = null;
    private AdcPlcLoggerData loggerData = new AdcPlcLoggerData();
    /**
     * Keyed by string with raw byte arrays; this class only hands out the live maps and never
     * fills them.
     */
    private HashMap<String, byte[]> bitHistogramData = new HashMap<>() ;
    private HashMap<String, byte[]> wordHistogramData = new HashMap<>() ;
    private AdcPlcControlData plcControlData = null;
    /**
     * Changed only through setDirty; no method in this class sets it on its own.
     */
    private boolean dirty = false;
    /**
     * A sorted set, so symbol order and duplicate detection follow Symbol's own ordering.
     */
    private TreeSet<Symbol> persistSymbols = new TreeSet<>();

    private HashMap<String, String> aliasTagNameMap = new HashMap<>();
    private boolean          m_gsTransferOption = true;
    private boolean          savable = true;
    private boolean      versionControlled = false;
    private String versionControlPath = null;
    private String tempProjDirName;
    private String tempXferDirName;
    /**
     * outputRandomFile and outputStream share one file descriptor; open() sets both and close()
     * clears both.
     */
    private RandomAccessFile outputRandomFile;
    private FileOutputStream outputStream;
    private TagNameDictionary tagnameDictionary;
    private boolean retentiveTransfer;
    /**
     * Marked transient, so Java serialization of the project skips this reference.
     */
    private transient UDIDataManager udiManager;

    /**
     * Identity key compared by matchesProjectKey; the constructor always gives it a random UUID,
     * which setProjectKey can replace.
     */
    private java.util.UUID projectKey = null;

    public AdcProject() {
        super();
        ensureTaskFileSystems();
        AdcTask.resetTaskNumbers(); //Reset task numbers for new projects.
        setForceData(new Vector<>());
        setUsers(new Vector<>());
        setCreateTime(new Date());
        setPlcControlData(new AdcPlcControlData());
        setModbusAddrOption(new AdcModbusAddress());
        setPlcConfig(new AdcPlc());
        setVersionId(new AdcVersionId(0, 0, 0, 0));
        // The setter also hands the token to AdcBitOfWordTag.
        setBitOfWordToken(bitOfWordTokens[0]);
        setStructureToken(structureTokens[0]);

        // One 32-bit random value seeds both the magic number and the checksum.
        long prandom = nextMagicInt();
        // Copies the 32-bit value into both halves of the long, so 0x1234ABCD becomes
        // 0x1234ABCD1234ABCD. The magic number is therefore zero only when the random value itself
        // is zero, which matters to isIdentical.
        setMagicNum((prandom << 32) | prandom);
        // The int cast keeps all 32 bits, so a value of 2^31 or more gives a negative checksum.
        userAccountList.setProjectChecksum((int)prandom);

        projectKey = UUID.randomUUID(); //Default to random key.
    }

    /**
     * With true, the temp project directory comes from ProjectFileIo; with false it stays null
     * until setTempProjDirName is called.
     */
    public AdcProject(boolean useDefaultLocation) {
        this();
        if (useDefaultLocation) tempProjDirName = ProjectFileIo.getTempDirectory().getPath();
    }

    public AdcProject(String projName, String user) {
        this(true);
        setProjectName(projName);
        setAuthor(user);
    }

    /**
     * Like the two-argument form, but also records the path name that getFileName and open() use.
     */
    public AdcProject(String projName, String pathName, String user) {
        this(true);
        setProjectName(projName);
        setPathName(pathName);
        setAuthor(user);
    }

    /**
     * Reads the application-wide defaults, not this project's saved flags, so calling it
     * overwrites versionControlled and versionControlPath. Only a repository that does not yet
     * exist triggers work, and it is created when the location is valid. Otherwise, or when
     * creation throws, version control is switched off for this project, a dialog is shown on the
     * main frame and an ErrorNotice is posted on the EventBus.
     */
    private void initVersionControl() {
        // These locals shadow the fields of the same names; the fields change only through the
        // setters below.
        final boolean versionControlled = AppDefaults.isVersionControlEnabled();
        final String  versionControlPath = AppDefaults.getVersionControlDirectory();
        if (versionControlled) {
            this.setVersionControlled(true);
            this.setVersionControlPath(versionControlPath);

            // Both checks run before branching, but validPathPart is consulted only when no
            // repository exists yet.
            boolean repoExists = GitRepositories.isRepository(versionControlPath);
            boolean validPathPart = GitRepositories.isValidLocation(new File(versionControlPath));
            if (!repoExists) {
                if (validPathPart) {
                    try {
                        if (false) throw (GitRepositories.RepositoryException) null;
                        GitRepositories.createRepository(versionControlPath);
                    } catch (GitRepositories.RepositoryException exception) {
                        // Versioning is turned off before the dialog and notice, and the path set
                        // above stays recorded.
                        this.setVersionControlled(false);
                        GitRepositories.showErrorDialog(AppContext.getMainFrame(), exception);
                        EventBus.post(new ErrorNotice("Disable Repo due to Error", ErrorNotice.NoticeLevel.UPDATED));
                    }
                } else {
                    this.setVersionControlled(false);
                    GitRepositories.showInvalidPathDialog(AppContext.getMainFrame());
                    EventBus.post(new ErrorNotice("Disable Repo due to Error", ErrorNotice.NoticeLevel.UPDATED));
                }
            }
        }
    }

    public UUID getProjectKey() {
        return projectKey;
    }

    /**
     * A null argument yields a new random key rather than clearing it, so projectKey is never null
     * after this call. A malformed string makes UUID.fromString throw IllegalArgumentException and
     * leaves the old key in place.
     */
    public void setProjectKey(String string) {
        if (string != null)
            projectKey = UUID.fromString(string);
        else
            projectKey = UUID.randomUUID();
    }

    /**
     * False when this project has no key; otherwise UUID equality, which is false for a null
     * argument.
     */
    public boolean matchesProjectKey(UUID keyToCheck) {
        return projectKey != null && this.projectKey.equals(keyToCheck);
    }

    @Override
    public String getName() {
        // Falls back to "[Main]" when the account list holds no project name.
        String name = getProjectName();
        return (name != null) ? name : "[Main]";
    }

    @Override
    public TagDictionary getActiveTagDictionary() {
        return this.getTagnameDictionary();
    }

    @XmlElement
    public int getProjectType() {
        return m_ProjectType;
    }

    /**
     * The name is stored in the user account list, so it changes whenever setUserAccountList is
     * called.
     */
    public String getProjectName() {
        return userAccountList.getProjectName();
    }

    public String getPathName() {
        return m_PathName;
    }

    public String getHMIPathName() {
        return m_HMIPathName;
    }

    @XmlElement
    public String getAuthor() {
        return m_Author;
    }

    @XmlElement
    public String getLastFileName() {
        return m_LastFileName;
    }

    @XmlElement
    public String getComment() {
        return m_Comment;
    }

    @XmlElement
    public boolean getAutoSaveMode() {
        return m_AutoSaveMode;
    }

    @XmlElement
    public int getAutoSaveInterval() {
        return m_AutoSaveInterval;
    }

    @XmlElement
    public boolean getAutoBackupMode() {
        return m_AutoBackupMode;
    }

    @XmlElement
    public String getBackupDirectory() {
        return m_BackupDirectory;
    }

    public int getAssociatedPlcType() {
        return m_AssociatedPlcType;
    }

    @XmlElement
    public boolean getProtection() {
        return m_Protection;
    }

    @XmlElement
    public Date getCreateTime() {
        return m_CreateTime;
    }

    public Date getLastModifyTime() {
        return m_LastModifyTime;
    }

    @XmlElement
    public boolean isBitOfWordEnabled() {
        return m_bitOfWordEnabled;
    }

    @XmlElement
    public String getBitOfWordToken() {
        return m_bitOfWordToken;
    }

    public String getStructureToken() {
        return m_structureToken;
    }

    @XmlElement
    public boolean isStructuresEnabled() {
        return m_structuresEnabled;
    }

    public AdcProjectLink getCommLink() {
        return m_CommLink;
    }

    public AdcPlc getPlcConfig() {
        return m_PlcConfig;
    }

    @XmlElement
    public Vector<AdcTask> getTasks() {
        return tasks;
    }

    @XmlElement
    public Vector<AdcTask> getSubtasks() {
        return subtasks;
    }

    /**
     * The init, immediate and PID task getters and getStages each return a new empty Vector on
     * every call, and the stage task getters return null. Adding to a returned Vector does not
     * change the project.
     */
    public Vector<AdcTask> getInitTasks() {
        return new Vector<AdcTask>();
    }

    public Vector<AdcTask> getImmedTasks() {
        return new Vector<AdcTask>();
    }

    public Vector<AdcTask> getPidTasks() {
        return new Vector<AdcTask>();
    }

    public AdcTask getStageContTask() {
        return null;
    }

    public AdcTask getStageImmedTask() {
        return null;
    }

    /**
     * Returns the live map; changes made to it are seen by addProjectPath, getTasksOrdered and the
     * other path methods.
     */
    @XmlElement
    public HashMap<Integer, AdcTaskFileSystem> getProjectTaskPaths() {
        return projectTaskPaths;
    }

    @XmlElement
    public String getProjectExpandedRows() {
        return this.projectExpandedRows;
    }

    public Vector<AdcStage> getStages() {
        return new Vector<AdcStage>();
    }

    /**
     * Returns the TagIndex itself, not a copy. Structural edits through it bump modCount, so the
     * next index lookup rebuilds its caches.
     */
    @jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter(TagXmlAdapter.ForVector.class)
    public Vector<AdcTag> getTags() {
        return tags;
    }

    public void setSysIdAllocator(SystemidAllocator allocator) {
        sysIdAllocator = allocator;
    }

    @jakarta.xml.bind.annotation.XmlTransient
    public SystemidAllocator getSysIdAllocator() {
        return sysIdAllocator;
    }

    public Vector<AdcForceTagEntry> getForceData() {return forceData ;}

    public Vector<AdcPlcSramData> getSramData() {return sramData;}

    public AdcDataViewDataList getDataViewData() {
        return dataViewData;
    }

    public DataViewDataList getDataView2Data() {
        return dataView2Data;
    }

    /**
     * Comes from the AlarmDataManager singleton, not from a project field, so every project
     * returns the same manager.
     */
    public AlarmDataManager getAlarmData() {
        return AlarmDataManager.getInstance();
    }

    @XmlElement
    public AdcModbusAddress getModbusAddrOption() {
        return m_modbusAddrOption;
    }

    public AdcRuntimeEditMemMap getRuntimeEditMemMap() {
        return userAccountList.getRuntimeEditMemMap();
    }

    public AdcUserAccountList getUserAccountList() {
        return userAccountList;
    }

    /**
     * Builds a new Vector on each call by casting every stored UserAccount to AdcUserAccount; a
     * plain UserAccount in the list raises ClassCastException here.
     */
    public Vector<AdcUserAccount> getUsers() {
        return userAccountList.getUserAccounts().stream()
            .map(a -> (AdcUserAccount) a)
            .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * The stored security context must be an AdcProjectSecurity, or this cast throws
     * ClassCastException.
     */
    public AdcProjectSecurity getSecurityContext() {
        return (AdcProjectSecurity) userAccountList.getSecurityContext();
    }

    public int getLoadBlock() { return userAccountList.getProjectLoadBlock(); }

    public AdcPlcLoggerData getLoggerData() {return loggerData;}

    public HashMap<String, byte[]> getBitHistogramData() {return bitHistogramData;}

    public HashMap<String, byte[]> getWordHistogramData() {return wordHistogramData;}

    @XmlElement
    public AdcPlcControlData getPlcControlData() {return plcControlData;}

    public VersionId getVersionId() {return userAccountList.getVersionId();}

    public boolean getDirty() {return dirty; }

    /**
     * Magic number, checksum and sync id are all read from the account list; see the constructor
     * and NewProject for how they are seeded.
     */
    public long getMagicNum() {return userAccountList.getProjectMagicNum();}

    public int getChecksum() {return userAccountList.getProjectChecksum();}

    public int getSyncId() {return userAccountList.getProjectSyncId();}

    @Override
    @XmlElement
    public HashMap<String,String> getAliasTagNameMap() {return aliasTagNameMap;}

    @Override
    public TreeSet<Symbol> getPersistSymbols() {return persistSymbols;}

    @Override
    @XmlElement
    public Collection<SymbolToken> getSymbolTokens() {
        return NamedSymbolStore.super.getSymbolTokens();
    }

    @XmlElement
    public boolean getGsTransferOption() {return m_gsTransferOption;}

    public boolean hasBeenBackedUp() {
        return this.m_backedUp;
    }

    @XmlElement
    public boolean isVersionControlled() {
        return this.versionControlled;
    }

    @XmlElement
    public String getVersionControlPath() {
        return this.versionControlPath;
    }

    public void setProjectType(int pType) {
        m_ProjectType = pType;
    }

    public void setProjectName(String name) {
        userAccountList.setProjectName(name);
    }

    public void setPathName(String pathName) {
        this.m_PathName = pathName;
    }

    public void setHMIPathName(String pathName) {
        this.m_HMIPathName = pathName;
    }

    public void setAuthor(String pAuthor) {
        m_Author = pAuthor;
    }

    public void setLastFileName(String pFileName) {
        m_LastFileName = pFileName;
    }

    public void setComment(String pComment) {
        m_Comment = pComment;
    }

    public void setAutoSaveMode(boolean mode) {
        m_AutoSaveMode = mode;
    }

    public void setAutoSaveInterval(int interval) {
        m_AutoSaveInterval = interval;
    }

    public void setAutoBackupMode(boolean mode) {
        m_AutoBackupMode = mode;
    }

    public void setBackupDirectory(String directory) {
        m_BackupDirectory = directory;
    }

    public void setAssociatedPlcType(int pType) {
        m_AssociatedPlcType = pType;
    }

    public void setProtection(boolean pProtection) {
        m_Protection = pProtection;
    }

    public void setCreateTime(Date pCreateTime) {
        m_CreateTime = pCreateTime;
    }

    public void setLastModifyTime(Date pLastModifyTime) {
        m_LastModifyTime = pLastModifyTime;
    }

    public void setBitOfWordEnabled(boolean enabled) {
        m_bitOfWordEnabled = enabled;
    }

    public void setStructuresEnabled(boolean enabled) {
        m_structuresEnabled = enabled;
    }

    public void setBitOfWordToken(String bitOfWordToken) {
        m_bitOfWordToken = bitOfWordToken;
        // Also hands the token to AdcBitOfWordTag, so the project field and that class change
        // together; setStructureToken has no such second step.
        AdcBitOfWordTag.setToken(bitOfWordToken);
    }

    public void setStructureToken(String structureToken) {
        m_structureToken = structureToken;
    }

    public void setCommLink(AdcProjectLink pCommLink) {
        m_CommLink = pCommLink;
    }

    public void setPlcConfig(AdcPlc plc) {
        m_PlcConfig = plc;
    }

    /**
     * The old contents are copied first because clear and addAll change this same list object; the
     * event then carries that snapshot and the live list. addAll runs through TaskList, so every
     * incoming task gets a new task number.
     */
    public void setTasks(Vector<AdcTask> tasks) {
        var old = new Vector<AdcTask>(this.tasks);
        this.tasks.clear();
        this.tasks.addAll(tasks);
        firePropertyChange("tasks", old, this.tasks);
    }

    /**
     * Refills subtasks in place without a property change event; like setTasks, it renumbers each
     * task through TaskList.addAll.
     */
    public void setSubtasks(Vector<AdcTask> subtasks) {
        this.subtasks.clear();
        this.subtasks.addAll(subtasks);
    }

    /**
     * The stage task setters and setStages ignore their argument, in line with the empty getters
     * above.
     */
    public void setStageContTask(AdcTask task) {}

    public void setStageImmedTask(AdcTask task) {}

    /**
     * Accepts a map read from a saved project and then adds any absent scan option key. A null
     * map, or one holding only some keys, still ends with entries 0 through 5.
     */
    public void setProjectTaskPaths(HashMap<Integer, AdcTaskFileSystem> paths) {
        projectTaskPaths = paths;
        ensureTaskFileSystems();
    }

    public void setProjectExpandedRows(String expandedRows) {
        this.projectExpandedRows = expandedRows;
    }

    public void setStages(Vector<AdcStage> stages) {}

    /**
     * Replaces the tag contents in place and then rebuilds the allocators from the new tags;
     * syncAllocators must follow any bulk replacement of tags.
     */
    public void setTags(Vector<AdcTag> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        syncAllocators();
    }

    /**
     * Derives the Modbus address option from the current tags, reusing the existing option's
     * create method when one is set. It then replaces the system id allocator with a new one built
     * over this project.
     */
    public void syncAllocators() {
        Vector<AdcTag> tags = getTags();
        AdcModbusAddress modAddr = getModbusAddrOption();
        setModbusAddrOption(modAddr == null ? new AdcModbusAddress(tags) : modAddr.create(tags));
        setSysIdAllocator(new SystemidAllocator(this));
    }

    public void setForceData(Vector<AdcForceTagEntry> data) {forceData = data;}

    public void setSramData(Vector<AdcPlcSramData> sramData) {this.sramData = sramData;}

    public void setDataViewData(AdcDataViewDataList dvdl) {dataViewData = dvdl;}

    public void setDataView2Data(DataViewDataList ddl) {dataView2Data = ddl;}

    public void setModbusAddrOption(AdcModbusAddress modAddr) {
        m_modbusAddrOption = modAddr;
    }

    /**
     * Swapping the list also swaps project name, version, magic number, checksum, sync id and
     * security context, because those getters read from it.
     */
    public void setUserAccountList(AdcUserAccountList accounts) {
        userAccountList = accounts;
    }

    public void setRuntimeEditMemMap(AdcRuntimeEditMemMap memMap) {
        userAccountList.setRtMemSizes(memMap);
    }

    /**
     * Each AdcUserAccount is stored as its UserAccount supertype in a new Vector that is handed to
     * the account list.
     */
    public void setUsers(Vector<AdcUserAccount> users) {
        userAccountList.setUserAccounts(users.stream()
            .map(a -> (UserAccount) a)
            .collect(Collectors.toCollection(Vector::new)));
    }

    public void setSecurityContext(AdcProjectSecurity securityContext) {
        userAccountList.setSecurityContext(securityContext);
    }

    public void setLoadBlock(int loadBlock) { userAccountList.setProjectLoadBlock(loadBlock);}

    public void setLoggerData(AdcPlcLoggerData data) { loggerData = data;}

    public void setPlcControlData(AdcPlcControlData data) { plcControlData = data;}

    public void setVersionId(AdcVersionId versionId) { userAccountList.setVersionId(versionId); }

    public void setDirty(boolean flag) {dirty = flag;}

    public void setMagicNum(long val) {userAccountList.setProjectMagicNum(val);}

    public void setAliasTagNameMap(HashMap<String, String> map) {aliasTagNameMap = map;}

    @Override
    public void setSymbolTokens(Collection<SymbolToken> tokens) {
        NamedSymbolStore.super.setSymbolTokens(tokens);
    }

    public void setGsTransferOption(boolean flag) {m_gsTransferOption = flag;}

    public void setBackedUp(boolean flag) {
        m_backedUp = flag;
    }

    public void setVersionControlled(boolean flag) {
        versionControlled = flag;
    }

    public void setVersionControlPath(String path) {versionControlPath = path;}

    public boolean isProtected() {
        return getProtection();
    }

    public boolean isSavable() {
        return savable;
    }

    public void setSavable(boolean savable) {
        this.savable = savable;
    }

    /**
     * Returns only the last path component; for a path of projects/Pump.adc it returns Pump.adc.
     */
    public String getFileName() {
        return new File(this.m_PathName).getName();
    }

    public void setTempProjDirName(String tempProjDirName) {this.tempProjDirName = tempProjDirName;}

    public String getTempProjDirName() {return tempProjDirName;}

    public void setTempXferDirName(String tempXferDirName) {this.tempXferDirName = tempXferDirName;}

    public String getTempXferDirName() {return tempXferDirName;}

    /**
     * Tests only the stream, so it is true between a successful open() and the next close().
     */
    public boolean existsOutputFile() {
        return outputStream != null;
    }

    /**
     * Truncates the file to zero length before returning the stream, so each caller writes the
     * project from the start. A truncation failure is logged and the stream is still returned. The
     * result is null unless open() succeeded first.
     */
    public FileOutputStream getOutputFile() {
        if (outputRandomFile != null) {
            try {
                outputRandomFile.setLength(0);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
        return outputStream;
    }

    /**
     * Idempotent: a file that is already open reports success without being reopened. Otherwise
     * ProjectFileIo opens m_PathName, and the FileOutputStream wraps the same descriptor so writes
     * to the stream land in that file. A null file or any exception gives false, and the exception
     * is logged.
     */
    public boolean open() {
        boolean success = false;
        try {
            if (outputRandomFile != null) {
                success = true;
            } else {
                if ((outputRandomFile = ProjectFileIo.openRandomAccessFile(m_PathName)) != null) {
                    outputStream = new FileOutputStream(outputRandomFile.getFD());
                    success = true;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return success;
    }

    /**
     * Closing the RandomAccessFile releases the shared descriptor, so the stream is not closed
     * separately. Both references are cleared even when close throws, which lets open() start
     * again.
     */
    public void close() {
        if (outputRandomFile != null) {
            try {
                outputRandomFile.close();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            outputRandomFile = null;
            outputStream = null;
        }
    }

    /**
     * Seeds a new project with one ladder task and one structured text task. If the default
     * program cannot be built, the exception is dropped and the LD task is added without that
     * program.
     */
    public void addDefaultTask() {
        // The number passed here is not the final one: addTask goes through TaskList.addNewTask,
        // which allocates a new task number.
        AdcTask ldTask = new AdcTask(0, "New Task - LD", "", "Unknown");
        try {
            var program = DefaultProgramFactory.DefaultProgram();
            ldTask.setProgram(program);
        } catch (ProgramException e) {}
        this.addTask(ldTask);
        TextTask stTask = new TextTask(1, "New Task - ST");
        this.addTask(stTask);
    }

    /**
     * Name lookup ignores case, so "Main" and "MAIN" find the same task; the search runs under the
     * task list lock through query.
     */
    public AdcTask findTask(String taskName) {
        return tasks.query(s -> s
            .filter(t -> t.getTaskName().equalsIgnoreCase(taskName))
            .findFirst()
            .orElse(null)
        );
    }

    /**
     * Returns the first task with that number, or null when there is none.
     */
    public AdcTask findTask(int taskNumber) {
        return tasks.query(s -> s
            .filter(t -> t.getTaskNumber() == taskNumber)
            .findFirst()
            .orElse(null)
        );
    }

    /**
     * Refuses null and any task whose name already exists, ignoring case. On success the task is
     * numbered by addNewTask, and a tasks property change fires with a snapshot taken before the
     * add.
     */
    public boolean addTask(AdcTask task) {
        boolean isAdded = false;

        if (task != null) {
            String taskName = task.getTaskName();

            if (findTask(taskName) == null) {
                var old = new Vector<AdcTask>(this.tasks);
                tasks.addNewTask(task);
                firePropertyChange("tasks", old, this.tasks);
                isAdded = true;
            }
        }

        return isAdded;
    }

    /**
     * The tasks event fires even when the task was not in the list, in which case the old and new
     * contents match.
     */
    public boolean removeTask(AdcTask task) {
        if (task == null) {
            return false;
        }
        var old = new Vector<AdcTask>(this.tasks);
        boolean success = this.tasks.remove(task);
        firePropertyChange("tasks", old, this.tasks);
        return success;
    }

    public int getSizeOfTasks() {
        return this.tasks.size();
    }

    /**
     * Returns an array copy, so reordering it leaves the project untouched.
     */
    public AdcTask[] getAllTasks() {
        return (AdcTask[]) this.tasks.toArray(new AdcTask[0]);
    }

    /**
     * Returns a sorted copy in AdcTask's natural order; the stored list keeps insertion order.
     */
    public Vector<AdcTask> getAllTasksOrdered() {
        Vector<AdcTask> tasks = new Vector<>(this.tasks);
        Collections.sort(tasks);
        return tasks;
    }

    public Vector<AdcTask> getTasksOrdered(int scanOption) {
        return getTasksOrdered(scanOption, null);
    }

    /**
     * Order comes from one of two sources. When the scan option's folder tree has children under
     * its root folder, tasks come back in the tree's order, matched by exact, case-sensitive name,
     * with excludeTask skipped. When the tree has none, every task whose own scan option matches
     * is collected and sorted naturally, and excludeTask is not consulted. scanOption needs a tree
     * in projectTaskPaths.
     */
    public Vector<AdcTask> getTasksOrdered(int scanOption, AdcTask excludeTask) {
        Vector<AdcTask> allTasks = new Vector<AdcTask>();
        //Go through the tasks specialized file system for this scan
        //option if there is a specialized workspace.
        AdcTaskFileSystem fileSystem = getFileSystemForScanOption(scanOption);
        // Lists the tree's children under the option's root folder; option 1, for example, gives
        // "~Project~Tasks~Run Every Second~".
        ArrayList<TaskPath> tasks = fileSystem.getFileChildren(new TaskPath(getFolderPathForScanOption(scanOption), "", true));

        // Any child under the root, even one that matches no task, selects the tree-driven branch.
        if (tasks.size() > 0) {
            for (TaskPath taskPath : tasks) {
                for (Object next : this.tasks) {
                    AdcTask task = (AdcTask) next;
                    if (task.getTaskName().equals(taskPath.getNodeName())) {
                        // When the name match is the excluded task, the inner loop keeps scanning
                        // for another task with the same name instead of stopping.
                        if (excludeTask == null || !(excludeTask.equals(task))) {
                            allTasks.add(task);
                            // Stops at the first match, so each tree entry adds at most one task.
                            break;
                        }
                    }
                }
            }
        } else {
            for (Object next : this.tasks) {
                AdcTask task = (AdcTask) next;
                int nextOption = task.getScanOption();
                if (nextOption == scanOption) {
                    allTasks.add(task);
                }
            }
            // Sorting happens only in this branch; the tree branch keeps the tree's order.
            Collections.sort(allTasks);
        }
        return allTasks;
    }

    /**
     * A name equal to the task's current name, ignoring case, is accepted at once, so renaming to
     * the same name or changing only its case passes. Any other name must pass
     * NameUtil.isValidName and match no existing task name, ignoring case.
     */
    public boolean validateTaskName(String name, AdcTask task) {
        boolean result = true;
        Vector<AdcTask> tasks = getAllTasksOrdered();

        if (!name.equalsIgnoreCase(task.getTaskName())) {
            if (NameUtil.isValidName(name)) {
                for (AdcTask nextTask : tasks) {
                    if ("".equals(name)) {
                        result = false;
                        break;
                    }

                    if (name.equalsIgnoreCase(nextTask.getTaskName())) {
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks a name for a new task against every existing task name, ignoring case; null and empty
     * names are always rejected, even when the project has no tasks.
     */
    public boolean validateTaskName(String name) {
        boolean result = name != null && !"".equals(name);
        Vector<AdcTask> tasks = getAllTasksOrdered();

        for (AdcTask task : tasks) {
            if (name == null || "".equals(name)) {
                result = false;
                break;
            }

            if (name.equalsIgnoreCase(task.getTaskName())) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Numbers the given tasks in list order from 0, so a list of three gets 0, 1 and 2; task
     * numbers are left as they are.
     */
    public void setSequenceNumbers(Vector<AdcTask> tasks) {
        int seqno = 0;
        for (AdcTask task : tasks) {
            task.setTaskSeqNum(seqno++);
        }
    }

    /**
     * Maps each identifiable part of the given set to the project's custom name
     * instructions that contain its name.
     *
     * @param set the identifiable parts to search for
     */
    public Map<ProjectIdentity.IdentifiablePart, List<CustomNameInstruction>>
    getCustomNameInstructions(ProjectIdentity.IdentifiablePartSet set) {
        return getCustomNameInstructions(set.getIdentifiableParts());
    }

    /**
     * Maps each provided identifiable part to the custom name instructions of the
     * project's tasks that contain its name.
     *
     * @param partList the identifiable parts to search for
     */
    public Map<ProjectIdentity.IdentifiablePart, List<CustomNameInstruction>>
    getCustomNameInstructions(List<ProjectIdentity.IdentifiablePart> partList) {
        // Only parts that some instruction actually names get a key, so an unmatched part is
        // absent from the map rather than mapped to an empty list. A null or empty part list
        // returns an empty map.
        Map<ProjectIdentity.IdentifiablePart, List<CustomNameInstruction>> instructionMap = new HashMap<>();

        if (partList != null && !partList.isEmpty()) {
            tasks.forEach(task -> ((AdcTask) task).getInstructions().stream()
                .filter(cni -> cni instanceof CustomNameInstruction)
                .map(cni -> (CustomNameInstruction) cni)
                .forEach(cni -> partList.stream()
                    .filter(part -> cni.containsName(part))
                    .forEach(part -> {
                        // A get-or-create written as a stream. Stream.of on the map value yields
                        // one element that may be null; a null becomes a new list that peek stores
                        // in the map before cni is added, while an existing list receives cni
                        // directly.
                        Stream.of(instructionMap.get(part))
                            .flatMap(instructions -> instructions != null
                                ? Stream.of(instructions)
                                : Stream.<List<CustomNameInstruction>>of(new ArrayList<>())
                                .peek(list -> instructionMap.put(part, list)))
                            .forEach(instructions -> instructions.add(cni));
                    })));
        }

        return instructionMap;
    }

    /**
     * Returns the instructions of the passed {@code type} class for each of the {@link #tasks}
     * that contains at least one.
     *
     * @param type the subtype of {@link AdcInstruction} to find instances of within individual tasks.
     * @param <T>  the subtype of {@link AdcInstruction}.
     */
    public <T extends AdcInstruction> Map<AdcTask, List<T>> getInstructions(Class<T> type) {
        // Runs under the task list lock. Each task becomes an entry holding its matching
        // instructions cast to T, and tasks with none are filtered out before the map is
        // collected.
        return tasks.query(s -> s.map(task -> {
            var instructions = task.getInstructions().stream()
                .filter(i -> type.isInstance(i))
                .map(i -> (T) type.cast(i))
                .toList();
            return Map.entry(task, instructions);
        })
            .filter(e -> !e.getValue().isEmpty())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    /**
     * Returns the instructions of the given classes for each task and UDI definition.
     *
     * @param includeDeleted
     * @param list instruction classes to include
     */
    public Map<ProgramSource, Map<ProgramUnit, Map<Integer, List<?>>>> getInstructions(boolean includeDeleted, List<Class<?>> list) {
        // Starts with one entry per task, then adds one per UDI definition from UDIDataManager;
        // includeDeleted and list are passed through unchanged to each source.
        Map este = tasks.query(s -> s.map(task -> {
                var instructions = task.getInstructions(includeDeleted, list);
                return Map.entry(task, instructions);
            })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );

        // Copies the UDI definitions into a new list first, so the loop below iterates the copy
        // rather than the manager's collection.
        var il = new ArrayList<>(UDIDataManager.getInstance().getUDIDefs());

        il.forEach(udi -> {
            este.put(udi, udi.getInstructions(includeDeleted, list));
        });

        return este;
    }

    /**
     * Returns a flat List of {@link ProgramSource} instructions with provided filter.
     *
     * @param list instruction classes to include
     * @return List of instructions
     */
    public List<?> getInstructions(List<Class<?>> list) {
        // Flattens one source's nested map of program unit to index to instruction list into a
        // single stream, always leaving out deleted instructions.
        Function<ProgramSource, Stream<?>> reduceSourcesFn = ps -> ps.getInstructions(false, list).values().stream()
            .flatMap(map -> map.values().stream().flatMap(v -> v.stream()));

        var taskObjects = tasks.query(s -> s
            .flatMap(t -> reduceSourcesFn.apply(t))
            .collect(Collectors.toList())
        );

        var udis = new ArrayList<>(UDIDataManager.getInstance().getUDIDefs());

        var udiObjects = udis.stream()
            .flatMap(udi -> reduceSourcesFn.apply(udi))
            .toList();

        // Task instructions come first, then UDI instructions, each in its source's order.
        var combined = Stream.of(taskObjects, udiObjects).flatMap(List::stream).toList();

        return combined;
    }

    /**
     * Returns all instructions of the passed {@code type} class in the project's {@link #tasks},
     * except the given instance.
     *
     * @param type     the subtype of {@link AdcInstruction} to find instances of within individual tasks.
     * @param ignoreMe instance to leave out of the result.
     * @param <T>      the subtype of {@link AdcInstruction}.
     * @return a list of matching instructions.
     */
    @Override
    public <T extends AdcInstruction> List<T> getInstructions(Class<T> type, T ignoreMe) {
        // ignoreMe is compared by identity, so an equal but distinct instruction is still
        // returned, and null excludes nothing.
        return tasks.query(s -> s.flatMap(t -> t.getInstructions().stream()
            .filter(i -> type.isInstance(i))
            .map(i -> (T) type.cast(i))
        )
            .filter(ins -> ins != ignoreMe)
            .toList()
        );
    }

    /**
     * Returns instructions from enabled {@link #tasks} whose scan option is neither
     * run when called (4) nor interrupt service routine (5).
     *
     * @see #getInstructions(Class, AdcInstruction)
     */
    public <T extends AdcInstruction> List<T> getActiveInstructions(Class<T> clazz) {
        return tasks.query(s -> s
            .filter(task -> task.isEnabled() &&
                task.getScanOption() != 4 &&
                task.getScanOption() != 5)
            .flatMap(task -> task.getInstructions(false, List.of(clazz))
                .values().stream()
                .flatMap(map -> map.values().stream())
                .flatMap(ins -> ins.stream()))
            .map(ins -> (T) clazz.cast(ins))
            .toList()
        );
    }

    @Override
    public List<? extends SymbolNameContainer> getSymbolNameContainers() {
        // Passing null as ignoreMe returns every instruction in every task.
        return getInstructions(AdcInstruction.class, null);
    }

    @Override
    public boolean isCallableUnit() {
        return false;
    }

    /**
     * Determines if the device assignment is considered 'empty'.
     *
     * @param udiAssignment UDIDeviceAssignment object to check
     * @return true if null or negative, otherwise false.
     */
    @Override
    public boolean isAssignedEmpty(UDIDeviceAssignment udiAssignment) {
        Integer devId = udiAssignment.getAssignedDeviceId();
        return devId == null || devId < 0;
    }

    /**
     * Returns whether the assigned device exists in the PLC configuration.
     * @param udi the device assignment
     * @return true if the device exists, otherwise false.
     */
    @Override
    public boolean validate(UDIDeviceAssignment udi) {
        // Existence is decided by the assignment's peripheral, checked against this project's PLC
        // configuration.
        return udi.getPeripheral().existsDevice(m_PlcConfig, udi.getAssignedDeviceId());
    }

    @Override
    public String getAssignedName(UDIDeviceAssignment udi) {
        return udi.getPeripheral().getDeviceName(m_PlcConfig, udi.getAssignedDeviceId());
    }

    /**
     * Returns tasks first, then UDI definitions, as an unmodifiable list.
     */
    public List<ProgramSource> getProgramSources() {
        return Stream.concat(tasks.stream(), UDIDataManager.getInstance().getUDIDefs().stream()).toList();
    }

    /**
     * Returns the first resolved ProgramSource instance.
     * @param progName search name
     * @param udi include UDI defined programs search
     * @return null if not exists
     */
    public ProgramSource getProgramSource(String progName, boolean udi) {
        // With udi set to true, only UDI definitions are searched and never the tasks; the name
        // match ignores case and the first match wins.
        return (ProgramSource) (udi ? (List<?>) UDIDataManager.getInstance().getUDIDefs() : tasks)
            .stream().filter(i -> ((ProgramSource) i).getName().equalsIgnoreCase(progName))
            .findFirst().orElse(null);
    }

    @Override
    public long getStartAddress() {
        // Requires a PLC config with a CPU module; its part number selects the properties
        // resource.
        String pn = m_PlcConfig.getCpuModule().getPartNumber();
        // Long.decode accepts decimal, 0x hex or leading-zero octal text, and throws
        // NumberFormatException for anything else.
        return Long.decode(ResourceLoader.getProperty("core/conf/" + pn, "SYS_MEM_START_ADDR"));
    }

    /**
     * Like findTask, subtask lookup ignores case, but it walks the list directly instead of using
     * query.
     */
    public AdcTask findSubtask(String taskName) {
        for (AdcTask task : getSubtasks()) {
            if (task.getTaskName().equalsIgnoreCase(taskName)) {
                return task;
            }
        }
        return null;
    }

    public boolean removeSubtask(AdcTask task) {
        boolean success = false;
        if (task != null) {
            success = getSubtasks().remove(task);
        }

        return success;
    }

    public AdcTask[] getAllSubtasks() {
        return getSubtasks().toArray(new AdcTask[0]);
    }

    /**
     * Guarantees one AdcTaskFileSystem for each scan option 0 to 5 without replacing existing
     * ones, so loaded trees survive and absent ones become empty trees.
     */
    private void ensureTaskFileSystems() {
        if (projectTaskPaths == null) {
            projectTaskPaths = new HashMap<>();
        }

        if (!projectTaskPaths.containsKey(0)) {
            projectTaskPaths.put(0, new AdcTaskFileSystem());
        }

        if (!projectTaskPaths.containsKey(1)) {
            projectTaskPaths.put(1, new AdcTaskFileSystem());
        }

        if (!projectTaskPaths.containsKey(2)) {
            projectTaskPaths.put(2, new AdcTaskFileSystem());
        }

        if (!projectTaskPaths.containsKey(3)) {
            projectTaskPaths.put(3, new AdcTaskFileSystem());
        }

        if (!projectTaskPaths.containsKey(4)) {
            projectTaskPaths.put(4, new AdcTaskFileSystem());
        }

        if (!projectTaskPaths.containsKey(5)) {
            projectTaskPaths.put(5, new AdcTaskFileSystem());
        }
    }

    /**
     * Picks the tree from the path's prefix; a path under no known folder maps to -1 and is
     * ignored. optionReferenced passes straight through to the tree's addPathRelativeToParent.
     */
    public void addProjectPath(TaskPath path, int optionReferenced) {
        int scanOption = getScanOptionFromProjectPath(path.getPath());
        if (projectTaskPaths.containsKey(scanOption)) {
            projectTaskPaths.get(scanOption).addPathRelativeToParent(path, optionReferenced);
        }
    }

    /**
     * Uses the same prefix rule as addProjectPath, so an unrecognised path removes nothing.
     */
    public void removeProjectPath(TaskPath path) {
        int scanOption = getScanOptionFromProjectPath(path.getPath());
        if (projectTaskPaths.containsKey(scanOption)) {
            projectTaskPaths.get(scanOption).removePath(path);
        }
    }

    /**
     * Searches every scan option's tree for a file node with exactly this name, case-sensitive,
     * and returns the first one found; folders with the same name are skipped.
     */
    public TaskPath getPathForTaskName(String taskName) {
        for (int scanOption : projectTaskPaths.keySet()) {
            AdcTaskFileSystem taskFileSystem = projectTaskPaths.get(scanOption);
            for (TaskPath path : taskFileSystem.getPaths()) {
                if (path.isFile() && path.getNodeName().equals(taskName)) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * For an option with no tree in the map, get returns null and the getPaths call throws
     * NullPointerException.
     */
    public Vector<TaskPath> getProjectPathsForScanOption(int scanOption) {
        return projectTaskPaths.get(scanOption).getPaths();
    }

    public AdcTaskFileSystem getFileSystemForScanOption(int scanOption) {
        return projectTaskPaths.get(scanOption);
    }

    /**
     * Maps a tree path back to its scan option by prefix: "~Project~Tasks~Run Every Second~Pumps"
     * gives 1, and anything else, including null, gives -1. Interrupt routines sit under their own
     * root rather than under Tasks.
     */
    public static int getScanOptionFromProjectPath(String path) {
        int result = -1;

        if (path != null) {
            if (path.startsWith("~Project~Tasks~Run Every Scan~")) {
                result = 0;
            } else if (path.startsWith("~Project~Tasks~Run Every Second~")) {
                result = 1;
            } else if (path.startsWith("~Project~Tasks~Run First Scan Only~")) {
                result = 2;
            } else if (path.startsWith("~Project~Tasks~Disable Task~")) {
                result = 3;
            } else if (path.startsWith("~Project~Tasks~Run When Called~")) {
                result = 4;
            } else if (path.startsWith("~Project~Interrupt Service Routines~")) {
                result = 5;
            }
        }

        return result;
    }

    /**
     * The inverse of getScanOptionFromProjectPath; options outside 0 to 5 return null.
     */
    public static String getFolderPathForScanOption(int scanOption) {
        String result = null;

        switch (scanOption) {
        case 0:
            result = "~Project~Tasks~Run Every Scan~";
            break;
        case 1:
            result = "~Project~Tasks~Run Every Second~";
            break;
        case 2:
            result = "~Project~Tasks~Run First Scan Only~";
            break;
        case 3:
            result = "~Project~Tasks~Disable Task~";
            break;
        case 4:
            result = "~Project~Tasks~Run When Called~";
            break;
        case 5:
            result = "~Project~Interrupt Service Routines~";
            break;
        }
        return result;
    }

    /**
     * Renames only the tree node found by getPathForTaskName; the task object keeps its name, and
     * an unknown old name changes nothing.
     */
    public void renameTaskPath(String oldTaskName, String newTaskName) {
        final TaskPath taskPath = this.getPathForTaskName(oldTaskName);
        if (taskPath != null) {
            taskPath.setNodeName(newTaskName);
        }
    }

    /**
     * Prints each non-empty tree, labelled with its scan option, for example AdcProject[2].
     */
    public void printAllTaskPaths() {
        for (int scanOption : projectTaskPaths.keySet()) {
            if (projectTaskPaths.get(scanOption).getPaths().size() > 0) {
                projectTaskPaths.get(scanOption).printAllPaths("AdcProject[" + scanOption + "]");
            }
        }
    }

    /**
     * Created on first use over this project and kept afterwards; lookup by system id, retentive
     * size and listing by type all go through it.
     */
    public TagNameDictionary getTagnameDictionary() {
        if (null == tagnameDictionary) {
            tagnameDictionary = new TagNameDictionary(this);
        }
        return tagnameDictionary;
    }

    public AdcTag findTagBySysId(String systemId) {
        return getTagnameDictionary().getTagBySysId(systemId);
    }
    /**
     * Null when the tag is not in the list; it uses the cached position map, which is rebuilt if
     * the list has changed.
     */
    public Integer findTagIndex(AdcTag tag) {
        return tags.indexOfTag(tag);
    }

    /**
     * Rejects null and any tag already present. A null index appends; otherwise Vector inserts at
     * that position and throws for an index beyond the size. The deleted flag is cleared so a tag
     * removed earlier can be re-added, and listeners learn the index it landed at.
     */
    public boolean addTag(AdcTag tag, Integer index) {
        if (tag == null || tags.indexOfTag(tag) != null) {
            return false;
        }

        if (index == null) {
            index = tags.size();
        }

        tags.insertElementAt(tag, index);
        tag.setDeleted(false);

        EventHub.getInstance().fireTagAdded(new TagChangeEvent(this, tag, index));

        return true;
    }

    /**
     * The index is read before removal so the event reports where the tag used to be; the tag is
     * marked deleted only when it was actually removed.
     */
    public boolean removeTag(AdcTag tag) {
        if (tag != null) {
            Integer index = findTagIndex(tag);
            if (index != null && tags.remove(tag)) {
                tag.setDeleted(true);
                EventHub.getInstance().fireTagRemoved(new TagChangeEvent(this, tag, index));
                return true;
            }
        }
        return false;
    }

    /**
     * True when another listed tag shares this tag's name or its system id; see
     * TagIndex.hasDuplicate.
     */
    public boolean hasDuplicate(AdcTag tagName) {
        return tags.hasDuplicate(tagName);
    }

    public Collection<AdcTag> getAllTagsSortBySysId(int start, int finish) {
        return getTagnameDictionary().getTagsByType(start, finish);
    }

    /**
     * Sorts a copy with AdcTag.compareTagName and returns it as an array, leaving the stored order
     * unchanged.
     */
    public AdcTag[] getAllTagsSortByTagName() {
        Vector<AdcTag> tags = new Vector<>(this.tags);
        Collections.sort(tags, new Comparator<AdcTag>() {
            @Override
            public int compare(AdcTag t1, AdcTag t2) {
                return t1.compareTagName(t2);
            }
        });
        return tags.toArray(new AdcTag[0]);
    }

    /**
     * Return true if tags field selection has memory overflow error.
     *
     * @param tagFields the selected tag fields
     */
    public boolean tagMemOverflow(String[] tagFields) {
        return userAccountList.tagMemOverflow(this, tagFields);
    }

    public int computeMaxTagMemSize(int deduction, boolean bool) {
        return this.userAccountList.computeMaxTagMemSize(deduction, bool, this);
    }

    /**
     * Copies only the runtime memory sizes from another account list into this project's list.
     */
    public void setRuntimeMemSizes(AdcUserAccountList uAList) {
        userAccountList.setRtMemSizes(uAList.getRtMemSizes());
    }

    public int getSizeOfRetentiveTags() {
        return getTagnameDictionary().getSizeOfRetentiveTags();
    }

    public int getRetentiveBackupMethod() {
        return m_PlcConfig.getCpuModule().getRetentiveBackupMethod();
    }

    /**
     * User names match exactly and case-sensitively, unlike task names; the match is cast to
     * AdcUserAccount.
     */
    public AdcUserAccount findUserAccount(String userName) {
        for (UserAccount nextUserAccount : this.userAccountList.getUserAccounts()) {
            if (nextUserAccount.getUserName().equals(userName)) {
                return (AdcUserAccount)nextUserAccount;
            }
        }
        return null;
    }

    /**
     * Adds only when no account with the same exact name exists, and returns whether it was added.
     */
    public boolean addUserAccount(AdcUserAccount user) {
        boolean isAdded = false;

        if (user != null) {
            String userName = user.getUserName();
            if (this.findUserAccount(userName) == null) {
                this.userAccountList.addUserAccount(user);
                isAdded = true;
            }
        }
        return isAdded;
    }

    public boolean removeUserAccount(AdcUserAccount user) {
        return user != null && this.userAccountList.removeUserAccount(user);
    }

    public boolean removeUserAccount(String userName) {
        return removeUserAccount(findUserAccount(userName));
    }

    public int getSizeOfUserAccounts() {
        return this.userAccountList.getUserAccounts().size();
    }

    /**
     * Valid when there are no accounts and security is off, or when at least one account has the
     * FULL role; each failing case logs a warning. A null account list counts as valid.
     */
    public boolean isUserAccountsValid() {
        boolean result = true;

        if (userAccountList != null) {
            if (this.userAccountList.getUserAccounts().size() > 0) {
                boolean hasFullControlUser = false;
                for (UserAccount nextUser : this.userAccountList.getUserAccounts()) {
                    // Roles are stored as ints and compared with the FULL enum constant's ordinal.
                    if (nextUser.getRole() == UserAccount.Role.FULL.ordinal()) {
                        hasFullControlUser = true;
                        break;
                    }
                }
                if (!hasFullControlUser) {
                    result = false;
                    ErrorLogger.logWarning("User accounts invalid: No Full Control user found");
                }
            } else {
                if (this.userAccountList.isSecurityEnabled()) {
                    result = false;
                    ErrorLogger.logWarning("User accounts invalid: Security enabled without users defined");
                }
            }
        }

        return result;
    }

    /**
     * Recovery is judged invalid only when some account is recoverable, the project version int is
     * below 0x04050001 and the security version is not current. A null account list counts as
     * having no recovery code.
     */
    public boolean isUserAccountRecoveryValid() {
        boolean hasRecoveryCode = userAccountList != null && userAccountList.isAnyAccountRecoverable();
        boolean isVersionCurrent = userAccountList == null || userAccountList.isSecurityVersionCurrent();
        return !hasRecoveryCode || getVersionIdIntValue() >= 0x04050001 || isVersionCurrent;
    }

    public void setRetentiveTransfer(boolean isRetentive) {
        this.retentiveTransfer = isRetentive;
    }

    public boolean isRetentiveTransfer() {
        return retentiveTransfer;
    }

    public void setUDIManager(UDIDataManager udiManager) {
        this.udiManager = udiManager;
    }

    public UDIDataManager getUDIManager() {
        return udiManager;
    }

    /*
     * Symbol
     */

    @Override
    public void addSymbol(Symbol symbol) {
        // Clears the removed flag on the argument even when an equal symbol is already in the set
        // and the add is ignored.
        persistSymbols.add(symbol);
        symbol.setRemoved(false);
    }

    @Override
    public void removeSymbol(Symbol sym) {
        // Removing leaves the symbol's removed flag as it was.
        persistSymbols.remove(sym);
    }

    /**
     * Clears the used flag on every stored symbol, so getUnusedSymbols called right afterwards
     * returns them all.
     */
    @Override
    public void resetSymbolsUsed() {
        for (Symbol symbol : persistSymbols) {
            symbol.setUsed(false);
        }
    }

    /**
     * Returns a new HashSet of the symbols whose used flag is false.
     */
    @Override
    public java.util.HashSet<Symbol> getUnusedSymbols() {
        return persistSymbols.stream().filter(sym -> !sym.isUsed()).collect(java.util.stream.Collectors.toCollection(java.util.HashSet::new));
    }

    public void clearSymbols() {
        persistSymbols.clear();
    }

    /**
     * Clears the stored configuration version on every configurable module of the PLC config, and
     * does nothing when there is no PLC config.
     */
    public void clearConfigurationVersion() {
        if (m_PlcConfig != null) {
            m_PlcConfig.applyOnModules(AdcConfigurableModule.class, m -> m.setConfigVersion(null));
        }
    }

    public int getVersionIdIntValue() {
        return userAccountList.getProjectVersion();
    }

    /**
     * Decides whether an account list read from a file belongs to this project. When both magic
     * numbers are non-zero, they must be equal; when exactly one is zero, the answer is false.
     * When both are zero, the names must match exactly and the major and minor version ids must
     * agree. A null list counts as magic 0 with no name, so it returns false. Example: magics 0
     * and 0, names Line1 and Line1, versions 2.3 and 2.3 give true.
     */
    public boolean isIdentical(UserAccountList list) {
        long filemagic = list==null? 0 : list.getProjectMagicNum();
        long started = userAccountList.getProjectMagicNum();
        if (started == 0 || filemagic == 0) {
            if (started == 0 && filemagic == 0) {
                String filename = list==null? null: list.getProjectName();
                if(filename == null) return false;
                if (0 != getProjectName().compareTo(filename)) return false;
                VersionId fileVersion = new VersionId(list == null ? 0 : list.getProjectVersion());
                VersionId versionId = getVersionId();
                return fileVersion.getMajorId() == versionId.getMajorId()
                    && fileVersion.getMinorId() == versionId.getMinorId();
            }
            return false;
        }
        // With both magic numbers non-zero, identity rests on the magic number alone, so
        // differences in name or version do not matter.
        return started == filemagic;
    }

    /**
     * Reads through the control data and returns 0 when there is none.
     */
    public int getWatchdogTimer() {
        int limit = 0;
        AdcPlcControlData abstractData = this.getPlcControlData();
        if (abstractData != null) {
            limit = abstractData.getWatchdogTimer();
        }
        return limit;
    }

    /**
     * Defaults to the DEBUG transfer mode id when no control data is set.
     */
    public int getLastTransferMode() {
        int mode = TransferMode.DEBUG.getId();
        AdcPlcControlData abstractData = this.getPlcControlData();
        if (abstractData != null) {
            mode = abstractData.getLastTransferMode();
        }
        return mode;
    }

    /**
     * This setter and setLastTransferMode do nothing when there is no control data.
     */
    public void setWatchdogTimer(int limit) {
        AdcPlcControlData abstractData = this.getPlcControlData();
        if (abstractData != null) {
            abstractData.setWatchdogTimer(limit);
        }
    }

    public void setLastTransferMode(int currnetMode) {
        AdcPlcControlData abstractData = this.getPlcControlData();
        if (abstractData != null) {
            abstractData.setLastTransferMode(currnetMode);
        }
    }

    /**
     * Orders projects by project name, so both names must be non-null.
     */
    @Override
    public int compareTo(final AdcProject other) {
        return getProjectName().compareTo(other.getProjectName());
    }

    /**
     * A multi-line debug summary that begins with a newline and lists only type, name, path,
     * author, protection and creation time.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("\nAdcProject::");
        s.append("\nprojectType=").append(getProjectType());
        s.append("\nprojectName=").append(getProjectName());
        s.append("\ndirectoryName=").append(getPathName());
        s.append("\nauthor=").append(getAuthor());
        s.append("\nprotection=").append(getProtection());
        s.append("\ncreateTime=").append(m_CreateTime);
        return s.toString();
    }

    /**
     * A Vector of tags that caches each tag's position and how many tags share each name and each
     * system id, rebuilt whenever modCount has moved. Vector increments modCount on structural
     * changes such as add, insert, remove and clear, so those force a rebuild. set and in-place
     * edits to a tag's name or id do not, and the caches keep the values from the last rebuild.
     */
    private class TagIndex extends Vector<AdcTag> {
        /**
         * Starts at -1 so the first lookup builds the indexes.
         */
        private int indexedModCount = -1;
        /**
         * Maps each tag object to its index; if the same tag object appears twice, the later
         * position wins because put overwrites.
         */
        private Map<AdcTag, Integer> tagPositions = new HashMap<>();
        /**
         * Maps each name to the number of tags with that exact name.
         */
        private Map<String, Integer> tagNameCounts = new HashMap<>();
        private Map<String, Integer> systemIdCounts = new HashMap<>();

        // Rebuilds the position and duplicate-count indexes when the vector has changed.
        private void init() {
            if (this.indexedModCount != this.modCount) {
                this.tagPositions.clear();
                this.tagNameCounts.clear();
                this.systemIdCounts.clear();
                int i = 0, n = size();
                for (; i < n; i++) {
                    AdcTag tag = get(i);
                    this.tagPositions.put(tag, i);
                    String tagName = tag.getTagName();
                    Integer nameCount = this.tagNameCounts.get(tagName);
                    if (nameCount == null) {
                        nameCount = 0;
                    }
                    // The pre-increment stores the new count: the first tag named Motor stores 1,
                    // and a second stores 2.
                    this.tagNameCounts.put(tagName, ++nameCount);
                    String id = tag.getSystemId();
                    Integer idCount = this.systemIdCounts.get(id);
                    if (idCount == null) {
                        idCount = 0;
                    }
                    this.systemIdCounts.put(id, ++idCount);
                }
                // Recorded last, so an exception during the rebuild leaves the old value and the
                // next call tries again.
                this.indexedModCount = this.modCount;
            }
        }

        private Integer indexOfTag(AdcTag tag) {
            init();
            return tagPositions.get(tag);
        }

        /**
         * Example: tags Motor with id 7 and Motor with id 8 give Motor a name count of 2, so
         * either tag reports a duplicate even though their ids differ.
         */
        private boolean hasDuplicate(AdcTag tag) {
            init();
            Integer tagCount = tagNameCounts.get(tag.getTagName());
            Integer idCount = systemIdCounts.get(tag.getSystemId());
            return (tagCount != null && tagCount > 1)
                || (idCount != null && idCount > 1);
        }

    }

    /**
     * A raw Vector of AdcTask that routes add, addAll, set, addElement, insertElementAt and
     * setElementAt through methods that first call allocateNewTaskNumber, so every task is
     * renumbered on the way in. The synchronized methods share the Vector's own lock.
     */
    private class TaskList extends Vector {

        public synchronized boolean addNewTask(AdcTask task) {
            task.allocateNewTaskNumber();
            return super.add(task);
        }

        /**
         * Renumbers every task in the collection before the bulk insert; a non-AdcTask element
         * throws ClassCastException before anything is added.
         */
        @Override
        public synchronized boolean addAll(Collection c) {
            for (final Object next : c) {
                ((AdcTask) next).allocateNewTaskNumber();
            }
            return super.addAll(c);
        }

        @Override
        public synchronized boolean addAll(int index, Collection c) {
            for (final Object next : c) {
                ((AdcTask) next).allocateNewTaskNumber();
            }
            return super.addAll(index, c);
        }

        public synchronized void appendTask(AdcTask task) {
            task.allocateNewTaskNumber();
            super.addElement(task);
        }

        public synchronized void insertTask(AdcTask task, int idx) {
            task.allocateNewTaskNumber();
            super.insertElementAt(task, idx);
        }

        public synchronized AdcTask replaceTask(int index, AdcTask element) {
            element.allocateNewTaskNumber();
            return (AdcTask) super.set(index, element);
        }

        public synchronized void setTaskAt(AdcTask obj, int index) {
            obj.allocateNewTaskNumber();
            super.setElementAt(obj, index);
        }

        /**
         * Applies fn to a stream of tasks while holding the list lock, so fn must finish its
         * stream with a terminal operation before returning; a lazy stream handed back from fn
         * would run outside the lock.
         */
        public synchronized <T> T query(Function<Stream<AdcTask>, T> fn) {
            return fn.apply((Stream<AdcTask>) tasks.stream());
        }

        /**
         * Redirects the plain Vector entry points to the numbering methods above, so code that
         * treats this list as an ordinary Vector still renumbers tasks.
         */
        @Override
        public boolean add(Object e) {
            return addNewTask((AdcTask) e);
        }

        @Override
        public Object set(int index, Object element) {
            return replaceTask(index, (AdcTask) element);
        }

        @Override
        public void addElement(Object obj) {
            appendTask((AdcTask) obj);
        }

        @Override
        public void insertElementAt(Object obj, int index) {
            insertTask((AdcTask) obj, index);
        }

        @Override
        public void setElementAt(Object obj, int index) {
            setTaskAt((AdcTask) obj, index);
        }
    }

}
