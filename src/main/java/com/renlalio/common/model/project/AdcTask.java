/*
 * Models one task of a project: its identity fields, its scheduling data (task number, scan option
 * and sequence within that scan option), its display colours, its rung program and its tag
 * dictionary. The plain setters change a field, fire a property change and usually refresh the
 * last-modify time. The Undoable variants wrap the same change in an edit and add it to
 * UndoManager only when execute() returns true. Several of them are grouped into one compound edit
 * where needed. Task numbers come from a static counter shared by every instance, so allocation
 * and reset calls must follow project loading order. The tag dictionary is created lazily on first
 * use and rebuilt after Java deserialization.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.pac.undoedits.PropertyMapEdit;
import com.renlalio.apps.pac.undoedits.RelocateTaskEdit;
import com.renlalio.apps.pac.undoedits.UndoEditBase;
import com.renlalio.apps.pac.undoedits.UndoEdits;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.PropertyBase;
import com.renlalio.common.model.ProjectIdentity;
import com.renlalio.common.model.Routine;
import com.renlalio.common.model.TagHostContainer;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_PID;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.udi.UDIDefinition;

import jakarta.xml.bind.annotation.XmlElement;

import java.awt.Color;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import unnamed.TagNameDictionary;
import unnamed.TagDictionary;
import unnamed.ErrorLogger;
import unnamed.TaskTreeView;
import unnamed.EventHub;

public class AdcTask extends PropertyBase
   implements ProjectIdentity, TagHostContainer<Routine>, ProgramSource, Comparable<AdcTask>
{

////////////////////////////////////////////////////////////////////////////////
  private static int lastTaskNumber = 0;
  /**
   * Zero means no number has been assigned yet. The static lastTaskNumber above holds the highest
   * number handed out or set on any task.
   */
  private int taskNumber = 0;
  @XmlElement
  public int getTaskNumber()
  {
    return taskNumber;
  }
  /**
   * Raising the shared maximum here keeps later allocations from reusing a loaded number. For
   * example, setting 7 while the maximum is 4 makes the next allocated number 8. This method never
   * lowers the maximum.
   */
  public void setTaskNumber( int num )
  {
    taskNumber = num;
    if( taskNumber > lastTaskNumber )
      lastTaskNumber = taskNumber;
  }
  /**
   * Unlike setTaskNumber, this can lower the shared maximum. An empty collection resets it to 0.
   */
  public static void resetLastTaskNumber( Collection<AdcTask> tasks )
  {
    int maxNum = 0;
    for( var task : tasks )
      maxNum = Math.max( maxNum, task.getTaskNumber() );
    lastTaskNumber = maxNum;
  }
  public static void resetTaskNumbers()
  {
    lastTaskNumber = 0;
  }
  public void clearTaskNumber()
  {
    taskNumber = 0;
  }
  /**
   * The number is valid only if it lies in 1..lastTaskNumber and is not already in tab, the set of
   * numbers the caller has seen so far. For example, with a maximum of 5, number 3 and tab {1,3},
   * the result is false because 3 is a duplicate.
   */
  public boolean isTaskNumberValid( Set<Integer> tab )
  {
    return taskNumber > 0 && taskNumber <= lastTaskNumber && !tab.contains( taskNumber );
  }

  /**
   * The static ErrorLogger.errorPending flag is cleared on every call, even when no number is
   * allocated. Only a task still at 0 gets a number. With lastTaskNumber 4, this task becomes 5
   * and the maximum becomes 5.
   */
  public void allocateNewTaskNumber()
  {
    ErrorLogger.errorPending = false;
    if( taskNumber == 0 )
      taskNumber = ++lastTaskNumber;
  }
////////////////////////////////////////////////////////////////////////////////

  private int taskSeqNum = 0; // order of the task within its scan option

  protected String taskName = "";
  private String directoryName = "";
  private String author = "Vendor.example";
  private String comment = "";
  private boolean protection = false;
  private Date createTime = null;
  private Date lastModifyTime = null;

  private int taskType = 0;
  private int scanOption = 0;
  
  /**
   * getInstructions, getPidInstructions and setProgramContent cast this field to
   * DefaultProgramFactory. Those methods therefore require the program to be of that type.
   */
  protected AdcRllProgram program = new DefaultProgramFactory();
  
  /**
   * Package-private and may be null after copying a model that had no list. getLocalTagMap
   * tolerates null.
   */
  AdcTagList localTags = null;

  /**
   * Stored as fresh Color objects built from the RGB value. getBackgroundRGB and getWireRGB
   * serialize only the low 24 bits.
   */
  private Color backgroundColor = new Color( Color.WHITE.getRGB() );
  private Color wireColor = new Color( Color.BLACK.getRGB() );
  
  
  protected TagDictionary dictionary;

  private int programCounter = -1;
  private boolean dirty = false;
  
  /**
   * Transient, so it is not written by Java serialization and reads back as false.
   */
  private transient boolean monitoring = false;
  
  private int execOption = 0; // task execution order 0 = execute task only, 1 = execute task than user program, 2 = default program than task

  
  /**
   * No-args constructor Default constructor for Serialization
   */

  public AdcTask()
  {
    // The creation and modify times start at the same instant but are separate Date objects, so
    // touching one later cannot alter the other. Every no-arg construction also gets its own empty
    // local tag list.
    Date now = new Date();
    setCreateTime( now );
    setLastModifyTime( (Date)now.clone() );
    setLocalTags( new AdcTagList() );
  }


  public AdcTask( String name, String dname, String auth )
  {
    this( name, dname, auth, false, 0 );
  }


  public AdcTask( String name, String dname, String auth, boolean prot, int type )
  {
    // this() runs first, so the timestamps and tag list exist before the setters run. Each setter
    // that fires a change also refreshes the last-modify time again.
    this();
    setTaskName( name );
    setDirectoryName( dname );
    setAuthor( auth );
    setProtection( prot );
    setTaskType( type );
  }


  public AdcTask( int seqnum, String name, String dname, String auth )
  {
    this( seqnum, name, dname, auth, false, 0 );
  }


  public AdcTask( int seqnum, String name, String dname, String auth, boolean prot, int type )
  {
    this();
    setTaskSeqNum( seqnum );
    setTaskName( name );
    setDirectoryName( dname );
    setAuthor( auth );
    setProtection( prot );
    setTaskType( type );
  }

  /**
   * This does not call this(). Fields not listed here, such as dictionary, execOption,
   * programCounter, dirty, monitoring and invalid, keep their declaration defaults. The dictionary
   * is built later by getDictionary. The program is cloned from argText rather than from the
   * model. The Date fields are assigned by reference and so are shared with the model.
   */
  public AdcTask( AdcTask model, AdcRllProgram argText )
  {
    taskNumber = model.taskNumber;
    backgroundColor = model.backgroundColor;
    wireColor = model.wireColor;
    taskSeqNum = model.taskSeqNum;
    taskName = model.taskName;
    directoryName = model.directoryName;
    author = model.author;
    comment = model.comment;
    protection = model.protection;
    createTime = model.createTime;
    lastModifyTime = model.lastModifyTime;
    taskType = model.taskType;
    scanOption = model.scanOption;
    program = argText.clone();
    localTags = model.localTags != null ?(AdcTagList)model.localTags.clone() : null;
  }


  public AdcTask( AdcTask model )
  {
    this( model, model.getProgram() );
  }



  @XmlElement
  public int getTaskSeqNum()
  {
    return taskSeqNum;
  }



  @XmlElement
  public String getTaskName()
  {
    return taskName;
  }



  public String getDirectoryName()
  {
    return directoryName;
  }



  @XmlElement
  public String getAuthor()
  {
    return author;
  }



  @XmlElement
  public boolean getProtection()
  {
    return protection;
  }



  @XmlElement
  public Date getCreateTime()
  {
    return createTime;
  }



  public Date getLastModifyTime()
  {
    return lastModifyTime;
  }



  @XmlElement
  public int getTaskType()
  {
    return taskType;
  }



  /**
   * Only types 0 to 4 have a label. Any other value returns an empty string.
   */
  public String getTaskTypeText()
  {
    String text = "";
    switch( taskType )
    {
      case 0:
        text = "MAIN TASK";
        break;

      case 1:
        text = "SUBTASK";
        break;

      case 2:
        text = "IMMEDIATE TASK";
        break;

      case 3:
        text = "INIT TASK";
        break;

      case 4:
        text = "PID TASK";
        break;
    }

    return text;
  }


  @Override
  public AdcRllProgram getProgram()
  {
    return program;
  }


  @Override
  public int getNumber()
  {
    return taskNumber;
  }


  @Override
  public String getLabel()
  {
    return "Task";
  }


  /**
   * taskContainsTag - Looks through all the rungs of a task to see if a tag is currently used in any of it's instructions.
   *
   * @param t
   *          - Tag to search for.
   * @return true - if the tag is currently used in an instruction in the task.
   */
  public boolean taskContainsTag( String t )
  {
    // A null or empty name returns false without scanning.
    boolean tagFound = false;
    if( t == null || "".equals( t ) )
      return tagFound;

    // Scans every rung's elements in order. A null element ends the scan of that rung only. Once
    // tagFound is set it stays true; the break leaves just the operand loop, so later rungs are
    // still visited but cannot reset the result.
    for( Object rung : program.getRungs() )
      for( AdcRllElement elem : ((AdcRllRung)rung).getElements() )
      {
        if( elem == null )
          break;
        
        AdcInstruction inst = elem.getInstruction();
        if( inst != null )
        {
          List<AdcDataOperand> tags = inst.getDataOperands();
          for( AdcDataOperand tag : tags )
          {
            if( tag != null && t.equals( tag.getTagName() ) )
            {
              tagFound = true;
              break;
            }
          }
        }
      }

    return tagFound;
  }



  @XmlElement
  public AdcTagList getLocalTags()
  {
    return localTags;
  }



  @XmlElement
  public int getScanOption()
  {
    return scanOption;
  }



  public boolean getDirty()
  {
    return dirty;
  }



  @XmlElement
  public int getExecOption()
  {
    return execOption;
  }



  @Override
  public int getProgramCounter()
  {
    return programCounter;
  }



  @XmlElement
  public int getBackgroundRGB()
  {
    // The mask drops the alpha byte, so opaque white 0xFFFFFFFF is stored as 0xFFFFFF.
    // setBackgroundRGB rebuilds an opaque Color from such a value.
    return backgroundColor.getRGB() & 0x00FFFFFF;
  }


  @XmlElement
  public int getWireRGB()
  {
    return wireColor.getRGB() & 0x00FFFFFF;
  }


  public void setTaskType( int t )
  {
    taskType = t;
  }



  public void setDirectoryName( String dname )
  {
    directoryName = dname;
  }



  @Override
  @XmlElement
  public String getComment()
  {
    return comment;
  }



  public void setProtection( boolean prot )
  {
    protection = prot;
  }


  public void setCreateTime( Date ct )
  {
    createTime = ct;
  }



  public void setProgram( AdcRllProgram p )
  {
    program = p;
    // Instructions of a newly set DefaultProgramFactory program are marked in use unless the scan
    // option is 3, the value for which isEnabled returns false. Other program types skip this
    // marking.
    boolean boolVal = scanOption != 3;
    if( p instanceof DefaultProgramFactory )
      getInstructions().forEach( t->t.inUse( boolVal ) );
  }

  
  public void setLocalTags( AdcTagList lt)
  {
    localTags = lt;
  }
  
  /**
   * setDirty - Sets the dirty state of this task.
   *
   * @param t
   *-true or false
   */
  public void setDirty( boolean t )
  {
    dirty = t;
  }




  /**
   * - 0 = execute task only
   * - 1 = execute task than user program
   * - 2 = default program than task
   *
   * @param i
   */
  public void setExecOption( int i )
  {
    execOption = i;
  }



  @Override
  public void setProgramCounter( int pc )
  {
    programCounter = pc;
  }


  public void setBackgroundRGB( int rgb )
  {
    backgroundColor = new Color( rgb );
  }


  public void setWireRGB( int rgb )
  {
    wireColor = new Color( rgb );
  }


  public boolean setBoundProperties( String argName, int argScan, String argComment, String argAuthor,
      Color argBackground, Color argWire )
  {
    // The name is validated against the project first. Nothing changes when it is rejected, and
    // the validity is returned even if a later step throws.
    boolean valid = PacUtils.getProject().validateTaskName( argName, this );
    if( valid )
    {
      // Grouping the edits lets a single undo revert every changed property. A changed scan option
      // uses Integer.MAX_VALUE as the position, which setScanOptionAndSeq clamps to the list size,
      // so the task lands at the end of the new scan list.
      UndoManager.beginCompoundEdit();
      try
      {
        setTaskNameUndoable( argName );
        if( argScan != getScanOption() )
          setScanOptionAndSeqUndoable( argScan, Integer.MAX_VALUE, false );
        setCommentUndoable( argComment );
        setAuthorUndoable( argAuthor );
        setColorsUndoable( argBackground, argWire );
        UndoManager.endCompoundEdit();
      }
      catch( Exception ignored )
      {
        UndoManager.cancelCompoundEdit();
      }
    }
    
    return valid;
  }
  
  
  public void setAuthorUndoable( String argVal )
  {
    // argVal must be non-null because equals is called on it. An unchanged value adds no edit. The
    // map key matches the property name that setAuthor fires.
    if( argVal.equals( author ))
      return;
    Map<String, Object>m = new HashMap<>();
    m.put( "Author", argVal );
    PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }


  public void setAuthor( String argData )
  {
    String oldAuthor = author;
    author = argData;
    firePropertyChange( "Author", oldAuthor, author );
    touchLastModifyTime();
  }  


  public void setTaskNameUndoable( String argVal )
  {
    if( argVal.equals( taskName ))
      return;

    Map<String, Object>m = new HashMap<>();
    m.put( "TaskName", argVal );
    PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }


  private void setColorsUndoable( Color argBackground, Color argWire )
  {
    // The edit is skipped only when both colours are unchanged. Otherwise both colours go into one
    // edit, so they undo together.
    if( argBackground.equals( backgroundColor ) && argWire.equals( wireColor ))
      return;
    Map<String, Object>m = new HashMap<>();
    m.put( "BackgroundColor", argBackground );
    m.put( "WireColor", argWire );
    PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }


  public void setTaskName( String argData )
  {
    String oldTaskName = taskName;
    taskName = argData;
    firePropertyChange( "TaskName", oldTaskName, taskName );
    touchLastModifyTime();
  }


  public void setCommentUndoable( String argVal )
  {
    if( argVal.equals( comment ))
      return;

    Map<String, Object>m = new HashMap<>();
    m.put( "Comment", argVal );
    PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }
  
  
  public void setComment( String argData )
  {
    String oldComment = comment;
    comment = argData;
    firePropertyChange( "Comment", oldComment, comment );
    touchLastModifyTime();
  }  
  
  
  public void setLastModifyTimeUndoable( Date argVal )
  {
    // Unlike the other Undoable setters, this has no equality check, so it always creates an edit.
    Map<String, Object>m = new HashMap<>();
    m.put( "LastModifyTime", argVal );
    PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }  
  
  
  public void setLastModifyTime( Date argData )
  {
    Date oldLastModifyTime = lastModifyTime;
    lastModifyTime = argData;
    firePropertyChange( "LastModifyTime", oldLastModifyTime, lastModifyTime );
  }  
  public void touchLastModifyTime()
  {
    setLastModifyTime( new Date() );
  }


  public void setScanOptionUndoable( Integer argVal )
  {
    // Integer.equals compares against the boxed scanOption, so an unchanged value is caught here.
    if( argVal.equals( scanOption ))
      return;
    UndoManager.beginCompoundEdit();
    try
    { // two edits: relocate the task, then set the scan option and sequence
      // The relocation must be built before the scan option changes, because it reads the current
      // task name and tree position. The MAX_VALUE sequence number is clamped in
      // setRelativeTaskSeqNum and so appends the task to the new scan list.
      relocateTaskFile( scanOption, argVal );
      Map<String, Object>m = new HashMap<>();
      m.put( "ScanOption", argVal );
      m.put( "RelativeTaskSeqNum", Integer.MAX_VALUE );
      PropertyMapEdit undoEditVal = new PropertyMapEdit( this, m );
      if( undoEditVal.execute() )
        UndoManager.addEdit( undoEditVal );
      UndoManager.endCompoundEdit();
    }
    catch( Exception ignore )
    {
      UndoManager.cancelCompoundEdit();
    }
  }
  


  // Creates an undoable edit that moves the task into the folder of the new scan option
  private void relocateTaskFile( int oldScanOption, int newScanOption )
  {
    AdcProject proj = PacUtils.getProject();
    // The destination path sits under the folder for the new scan option and keeps the task name.
    String lockParentPath = AdcProject.getFolderPathForScanOption( newScanOption );
    AdcTaskFileSystem.TaskPath taskPath = new AdcTaskFileSystem.TaskPath( lockParentPath, getTaskName(), false );
    AdcTaskFileSystem taskPathsNew = (AdcTaskFileSystem)proj.getProjectTaskPaths().get( newScanOption );
    AdcTaskFileSystem.TaskPath taskPathsOld = proj.getPathForTaskName(getTaskName() );
    // targetIndex equals the current child count of the destination folder, so the task is placed
    // after the existing children. treeSize is this task's current index in the tree view.
    int targetIndex = taskPathsNew.childCountOneDepth( taskPath.getParentAsPath() );  // count of nodes one depth below the target's parent
    
    int treeSize = TaskTreeView.getInstance().indexOf( this ); // index from the view
    
    RelocateTaskEdit undoEditVal = new RelocateTaskEdit( this, taskPathsOld, taskPath, treeSize, targetIndex );
    
    if( undoEditVal.execute()  )
      UndoManager.addEdit( undoEditVal );
    
  }


  public void setScanOption( int s )
  {
    if( s != scanOption )
    {
      int oldValue = scanOption;
      scanOption = s;
      
      // In-use flags are recomputed only when moving into or out of scan option 3. For example,
      // 1→2 leaves them alone, while 1→3 marks every instruction not in use.
      if( oldValue == 3 || s == 3 )
      {
        boolean boolVal = scanOption != 3;
        getInstructions().forEach( t->t.inUse( boolVal ) );
      }

      firePropertyChange( "ScanOption", oldValue, scanOption );
      touchLastModifyTime();
    }
  }

  
  public void setTaskSeqNum( int argData )
  {
    if( argData != taskSeqNum )
    {
      int oldTaskSeqNum = taskSeqNum;
      taskSeqNum = argData;
      firePropertyChange( "TaskSeqNum", oldTaskSeqNum, taskSeqNum );
      touchLastModifyTime();
    }
  }

    
  public int getRelativeTaskSeqNum()
  {
    return getTaskSeqNum();
  }


  /**
   * argNum is a destination index in the list as it was before removal. With [A,B,C,D], moving B
   * (index 1) to 3 removes B to give [A,C,D], decrements argNum to 2, and inserts to give
   * [A,C,B,D]. A task missing from the list (index -1) is simply inserted, and the index is
   * clamped to the list size. setSequenceNumbers then renumbers the whole list.
   */
  public void setRelativeTaskSeqNum( int argNum )//expects new location
  {
    AdcProject proj = PacUtils.getProject();
    
    Vector list = proj.getTasksOrdered( scanOption );
    var oldIndex = list.indexOf( this );
    if( oldIndex != argNum ) 
    {
      if( oldIndex != -1 )
      {
        // if this ain't a new insert, delete it
        list.remove( oldIndex );
        // if we're going up, the index to us as the destination actuall depends on the removed item. Otherwise, the destination is spot on
        if( oldIndex < argNum )
          argNum--;
      }
      
      list.insertElementAt( this, Math.min( list.size(), argNum ) );  // push into place
      proj.setSequenceNumbers( list );        
    }
  }
  
  
  public void setScanOptionAndSeqUndoable( Integer argVal, Integer seqNum, boolean skipRelocate )
  {
    // Unless skipped, the relocation edit is added before the scan and sequence edit, so undo
    // reverses the scan change first.
    if( !skipRelocate )
      relocateTaskFile( scanOption, argVal );
    UndoEditBase undoEditVal = new UndoEditBase() {
      // The original values are captured when the edit is created, before it executes, so undo
      // restores the scan option and position the task had at that moment.
      Integer originalScanOption = getScanOption();
      Integer newScanOption = argVal;
      Integer originalSeqNum = getTaskSeqNum();
      Integer newSeqNum = seqNum;
      
      @Override
      public void redo() {
        super.redo();
        setScanOptionAndSeq( newScanOption, newSeqNum );
      }
      
      @Override
      public void undo() {
        super.undo();
        setScanOptionAndSeq( originalScanOption, originalSeqNum );
      }
    };
    if( undoEditVal.execute() )
      UndoManager.addEdit( undoEditVal );
  }
  
    
    
  public void setScanOptionAndSeq( int scanOpt, int seqIndex )
  {
    AdcProject proj = PacUtils.getProject();
    if( scanOpt != scanOption )
    {
      int oldScanOption = scanOption;
      // When the scan option changes, the insert index is clamped to 0..size. A negative index
      // puts the task first, and MAX_VALUE puts it last.
      Vector list = proj.getTasksOrdered( scanOpt, this );
      setScanOption( scanOpt );
      list.insertElementAt( this, Math.min( list.size(), seqIndex < 0 ? 0 : seqIndex ) );  // push into place
      proj.setSequenceNumbers( list );
      // The old scan list is fetched after setScanOption has run, then renumbered so the gap left
      // by this task is closed.
      proj.setSequenceNumbers( proj.getTasksOrdered( oldScanOption ) );
      
      EventBus.post( new ViewEvents.TaskEvent( this, ViewEvents.TaskEvent.Kind.SCAN_STATE ) );
    }
    else
    {
      Vector list = proj.getTasksOrdered( scanOpt );
      var oldIndex = list.indexOf( this );
      if( oldIndex != seqIndex ) 
      {
        // Unlike setRelativeTaskSeqNum, the index is not decremented after removal. With [A,B,C],
        // moving B to 2 gives [A,C] and then [A,C,B]. An event is posted only when the position
        // actually changes.
        if( oldIndex != -1 )
          list.remove( oldIndex );  // if this ain't a new insert, delete it
        list.insertElementAt( this, Math.min( list.size(), seqIndex ) );  // push into place
        proj.setSequenceNumbers( list );        
        EventBus.post( new ViewEvents.TaskEvent( this, ViewEvents.TaskEvent.Kind.SCAN_STATE ) );
      }
    }
  }


  @Override
  public Color getBackgroundColor()
  {
    return backgroundColor;
  }


  @Override
  public Color getWireColor()
  {
    return wireColor;
  }


  public void setBackgroundColor( Color c )
  {
    backgroundColor = c;
  }


  public void setWireColor( Color c )
  {
    wireColor = c;
  }


  @Override
  public boolean isEnabled()
  {
    return scanOption != 3;
  }


  public boolean isDirty()
  {
    return getDirty();
  }
  
  
  public boolean isMonitoring()
  {
    return monitoring;
  }
  public void setMonitoring( boolean newValue )
  {
    boolean oldMonitoring = monitoring;
    monitoring = newValue;
    firePropertyChange( "Monitoring", oldMonitoring, monitoring );
  }




  public void fireDirtyStateChanged()
  {
    // Both values are null, so listeners receive only the property name as a signal.
    firePropertyChange( "DirtyState", null, null );
  }


  private boolean invalid;


  public boolean isInvalid()
  {
    return invalid;
  }


  public void setInvalid( boolean t )
  {
    invalid = t;
  }


  /**
   * Requires the program to be a DefaultProgramFactory because of the cast.
   */
  public List<AdcInst_PID> getPidInstructions()
  {
    return ((DefaultProgramFactory)program).getPidInstructions();
  }



  @Override
  public String getName()
  {
    return taskName;
  }





  @Override
  public int compareTo( AdcTask other )
  {
    // Orders by task type, then by sequence number, then by name. For example, type 0 sorts before
    // type 1, and within one type sequence 2 sorts before 5.
    int result = taskType - other.taskType;
    if( result == 0 )
    {
      result = taskSeqNum - other.taskSeqNum;
      if( result == 0 )
        result = taskName.compareTo( other.taskName );
    }
    return result;
  }



  @Override
  public AdcTask clone()
  {
    // The copy constructor clones the program once. copyFrom then replaces it with a second clone
    // and clears the cached dictionary, so the copy builds its own dictionary on demand.
    AdcTask newTask = new AdcTask( this );
    newTask.copyFrom(  this );
    return newTask;
  }


  @Override
  public boolean isEditable()
  {
    return true;
  }


  @Override
  public TagDictionary getActiveTagDictionary()
  {
    // Returns the system-wide dictionary, not this task's own dictionary from getDictionary.
    return AdcSystem.getTagDictionary();
  }
  
  
  public void checkForImport( AdcProject p )
  {
    TagNameDictionary tagDict = p.getTagnameDictionary();
    // The ChangeTagsEdit and CommitTagsEdit posts bracket all tag additions made during the
    // import.
    UndoManager.postEdit( new UndoEdits.ChangeTagsEdit() );

    // Only structure tags whose names are absent from the project dictionary are taken. The
    // intermediate collect forces the ID reset and element adjustment to run on every match before
    // any tag is added. Only tags that are not structure elements are then passed to addTag.
    getDictionary()
        .values()
        .stream()

        .filter( t -> t.isStructure() && !tagDict.containsKey( t.getTagName() ) )
        .map( t -> (AdcTag)t )
        .peek( t -> t.resetTagSystemId() )
        .peek( t->AdcTag.getStructElementDef( t ).adjustElementTags( t ) )
        .collect( Collectors.toList() )
        .stream()
        .filter( t->!t.isStructureElement() )
        .forEach( tag -> EventHub.getInstance().addTag( tag ) );

    UndoManager.postEdit( new UndoEdits.CommitTagsEdit() );
  }



  public UDSDefinitions getUDSDefinitions()
  {
    return getDictionary().getUDSDefinitions();
  }


  public void setUDSDefinitions( UDSDefinitions uds )
  {
    getDictionary().setUDSDefinitions( uds );
  }



  @Override
  public AdcTagList getTagList()
  {
    return getDictionary().getTagList();
  }



  @Override
  public TagNameDictionary getDictionary()
  {
    // createDictionary(false) runs on the first call only, and its result is cached in the field.
    return (TagNameDictionary)(this.dictionary != null ? this.dictionary : (dictionary = (TagNameDictionary)createDictionary( false )));
  }


  public void setDictionary( TagNameDictionary t )
  {
    // Loads the contents into the existing dictionary instead of replacing the object.
    getDictionary().load( t );
  }


  void ensureDictionary()
  {
    // A dictionary is rebuilt when it is missing or empty. readObject calls this after default
    // field restoration.
    if( dictionary == null || dictionary.isEmpty() )
      dictionary = (TagNameDictionary)buildDictionary();
  }


  @Override
  public Collection<? extends Structure> getStructures()
  {
    return getStructureTagMap().keySet();
  }


  @Override
  public Set<AdcTag> getStructureTags()
  {
    // Returns the union of the tag sets of every structure used by the instructions.
    return getStructureTagMap()
        .values()
        .stream()
        .flatMap( Set::stream )
        .collect( Collectors.toSet() );
  }
  
  
  @Override
  public List<Routine> getTagHosts()
  {
    // Every instruction is cast to Routine. Stream.toList returns an unmodifiable list.
    return getInstructions()
        .stream()
        .map( t->(Routine)t )
        .toList();
  }


  public Map<AdcDataOperand, AdcInstruction> getDataOperands( TagDictionary ignore )
  {
    // Each operand maps to the instruction that holds it. Collectors.toMap throws
    // IllegalStateException if two entries share an equal operand key.
    return getInstructions()
        .stream()
        .flatMap( t-> t.getDataOperands().stream().map( operand->Map.<AdcDataOperand, AdcInstruction>entry( operand, t ) ) )
        .collect( Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue ) );
  }


  public List<AdcInstruction> getInstructions()
  {
    return ((DefaultProgramFactory)program).getInstructions();
  }
  
  
  public void copyFrom( AdcTask m)
  {
    // Only the program and the cached dictionary are affected. A null program stays null, and the
    // dictionary is rebuilt lazily on next use.
    dictionary = null;
    program = m.program != null ? m.program.clone() : null;
  }


  public UDIDefinition toUDI( String tid )
  {
    return new UDIDefinition( tid, true );
  }


  public void setProgramContent( UDIDefinition definition )
  {
    // Passes this task's program to the definition, which requires the program to be a
    // DefaultProgramFactory.
    definition.setProgram( (DefaultProgramFactory)program );
  }


  Map<Structure, Set<AdcTag>> getStructureTagMap()
  {
    TagNameDictionary dict = getDictionary();

    // When two instructions report the same Structure, the second tag set is merged into the
    // first, and that first set is kept. Both branches of the merge function return u.
    return getInstructions()
        .stream()
        .flatMap( t -> t.getStructures( dict ).entrySet().stream() )
        .collect( Collectors.toMap( Map.Entry::getKey, Map.Entry::getValue, ( u, v ) -> u.addAll( v ) ? u : u ) );
  }


  private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    ensureDictionary();
  }



  @Override
  public String toString()
  {
    return getTaskName();
  }

  // Live view of the local tags keyed by tag name
  public Map<String, AdcAbstractTag> getLocalTagMap()
  {
    // entrySet rebuilds the name map on every call, so each lookup scans the current localTags. If
    // two tags share a name, the later one wins, and the order of the list is kept. AbstractMap
    // without a put override rejects writes with UnsupportedOperationException.
    return new AbstractMap<String, AdcAbstractTag>()
    {
      @Override
      public Set<Map.Entry<String, AdcAbstractTag>> entrySet()
      {
        Map<String, AdcAbstractTag> byName = new LinkedHashMap<>();
        if( localTags != null )
          for( AdcAbstractTag tag : localTags )
            byName.put( tag.getTagName(), tag );
        return byName.entrySet();
      }
    };
  }
}
