/*
 * Represents one element, or one row, of an array tag, addressed by index operands that are either
 * constants or variable tags read at run time. The array operand names what is being indexed
 * (possibly another element tag, whose own indexes are then appended), and getBaseTag walks down
 * to the underlying array tag. Index tags are gathered column first, then row, then the parent's;
 * when every one is a constant, getConstIndex gives a 1-based index vector that drives addressing,
 * system ids, comments and value access. Current and edit values live in whole-array values owned
 * by the base tag, and element reads and writes go through getAccessedArray. Modbus addresses are
 * offsets from the base tag's address.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.instruction.AdcDataOperand;

import jakarta.xml.bind.annotation.XmlElement;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import unnamed.AddressSource;
import unnamed.DataTypeCheck;
import unnamed.ResourceLoader;
import unnamed.TagDictionary;
import unnamed.TagNameDictionary;
import unnamed.TagScope;

public class AdcArrayTag
  extends AdcAbstractTag
  implements AdcIndexedTag
{
  /**
   * Shared marker value shown when an element access fails its range check; setCurnValue(byte[],
   * ...) tests for it by identity. Its setDefaultFormat ignores every format except ASCII, so the
   * format that setCurnValue applies to incoming values cannot change how the message is
   * displayed.
   */
  public static final AdcDataType outOfRangeValue = new AdcString( ResourceLoader.getString(
      "apps/uilabels/AdcMonitor", "MONITOR_INDEX_OUT_OF_RANGE" ) ) {
    @Override public void setDefaultFormat( AdcDataType.DisplayFormat defaultFormat )
    {
      if( defaultFormat == AdcDataType.DisplayFormat.ASCII ) {
        super.setDefaultFormat( defaultFormat );
      }
    }

  };

  /**
   * Stored and serialized, and printed by toString, but never read by any computation in this
   * class.
   */
  private int rows;

  private int cols;

  /**
   * Operand holding the tag being indexed. Most methods dereference it without a null check, so it
   * must be set before the tag is used.
   */
  private AdcDataOperand arrayTagRef = null;

  /**
   * Second index, present only when a two-dimensional array is indexed fully. A null value means
   * the tag selects by the column index alone.
   */
  private AdcDataOperand rowTagRef = null;

  /**
   * First index. collectIndexTags lists it before the row index, so it is position 0 of getIndexes
   * and getConstIndex.
   */
  private AdcDataOperand colTagRef = null;

  /**
   * Transient cache of the last edit value read or written. getEditValue returns it unchanged when
   * the index cannot be resolved.
   */
  private transient AdcDataType editValue = null;

  /**
   * Transient cache of the last current value. getCurnValue falls back to it whenever an element
   * read fails or the index is unresolved.
   */
  private transient AdcDataType curnValue = null;

  public AdcArrayTag() { }

  public AdcArrayTag( AdcDataOperand arrayTagRef )
  {
    // Passes through the setter so the operand reference is updated, exactly as it would be after
    // a later change.
    setArrayTagRef( arrayTagRef );
  }

  public AdcArrayTag( AdcDataOperand arrayTagRef, AdcDataOperand indexTagRef )
  {
    setArrayTagRef( arrayTagRef );
    // A single index always goes into the column slot.
    setColTagRef( indexTagRef );
  }

  public AdcArrayTag( AdcDataOperand baseTagRef, AdcDataOperand rowRef,
      AdcDataOperand colRef )
  {
    // The array operand is assigned first so that the reference update in the two following
    // setters already sees it.
    setArrayTagRef( baseTagRef );
    setRowTagRef( rowRef );
    setColTagRef( colRef );
  }

  public AdcArrayTag( AdcAbstractTag baseTag, int... indexes )
  {
    // Each integer is wrapped as a constant tag, so the resulting element has a constant index.
    // For example, (A, 3) yields the index [3].
    this( baseTag, IntStream.of( indexes )
        .mapToObj( i -> new AdcConstTag( i ) )
        .toArray( AdcAbstractTag[]::new ) );
  }

  public AdcArrayTag( AdcAbstractTag baseTag, AdcAbstractTag... indexes )
  {
    // The array operand always points at the underlying base tag, even when an element tag is
    // passed in. indexes must hold at least one entry, because indexes[0] is read unconditionally.
    AdcAbstractTag bTag = baseTag.getBaseTag();
    setArrayTagRef( new AdcDataOperand( bTag ) );
    setColTagRef( new AdcDataOperand( indexes[0] ) );
    // Indexing an existing element tag turns that tag's column operand into the row of the new
    // tag. For example, A(2) indexed again with 3 becomes col=3, row=2.
    if( baseTag instanceof AdcArrayTag ) {
      setRowTagRef( ((AdcArrayTag)baseTag).getColTagRef() );
    }
    else if( indexes.length > 1 && bTag.getRank() > 1 ) {
      // A second index is used only when the base really has more than one dimension; any further
      // indexes are ignored.
      setRowTagRef( new AdcDataOperand( indexes[1] ) );
    }
  }

  @XmlElement
  public int getRows()
  {
    return rows;
  }

  @XmlElement
  public int getCols()
  {
    return cols;
  }

  @XmlElement
  public AdcDataOperand getArrayTagRef()
  {
    return arrayTagRef;
  }

  @XmlElement
  public AdcDataOperand getRowTagRef()
  {
    return rowTagRef;
  }

  @XmlElement
  public AdcDataOperand getColTagRef()
  {
    return colTagRef;
  }

  @Override
  public boolean isDeleted()
  {
    // A tag counts as deleted when its base or any of its index tags is deleted, or when the
    // resolved index no longer fits the base's shape.
    AdcAbstractTag baseTag = getBaseTag();
    AdcAbstractTag indexes[];
    // The assignment inside the condition is evaluated only when the base is not deleted. The
    // index array is needed afterwards only in that case.
    if( baseTag.isDeleted()
        || Stream.of( indexes = getIndexes() ).anyMatch( x -> x.isDeleted() ) )
    {
      return true;
    }

    // missing trailing indexes count as 1
    int[] idx = IntStream
        .concat( Stream.of(
            indexes ).mapToInt( e -> ((e instanceof AdcConstTag)
                        ? ((AdcConstTag)e).getIntValue() : 1) ),
            IntStream.range( 0, baseTag.getRank() - indexes.length ).map( x -> 1 ) )
        .toArray();
    // For example, with base rank 2, dims [4,5] and a single constant index 3, idx becomes [3,1];
    // the lengths match and no surplus entry differs from 1.
    int[] dims = baseTag.getDimensions();
    return dims.length > idx.length
        || IntStream.range( dims.length, idx.length ).anyMatch( x -> idx[x] != 1 )
        || IntStream.range( 0, dims.length ).anyMatch( x -> idx[x] < 1 || idx[x] > dims[x] );
  }

  @Override
  public boolean isDerivedTag()
  {
    // An element whose index depends on another tag's value is treated as derived.
    return !hasConstIndex();
  }

  @Override
  public boolean isCompound()
  {
    // An index operand that is itself an array element also makes the tag compound.
    return super.isCompound()
        || (colTagRef != null && colTagRef.getTag() instanceof AdcArrayTag) 
        || (rowTagRef != null && rowTagRef.getTag() instanceof AdcArrayTag);
  }

  public void setRows( int rows )
  {
    this.rows = rows;
  }

  public void setCols( int cols )
  {
    this.cols = cols;
  }

  public void setArrayTagRef( AdcDataOperand arrayTagRef )
  {
    this.arrayTagRef = arrayTagRef;
    if( arrayTagRef != null && arrayTagRef.getData() instanceof AdcAbstractTag )
    {
      // The reference update receives suppliers, so hasConstIndex and getConstIndex are evaluated
      // by that call and not here. This is done only when the operand actually holds a tag.
      updateOperandReference( arrayTagRef, () -> hasConstIndex(), () -> 0, () -> getConstIndex() );
    }
  }

  public void setRowTagRef( AdcDataOperand rowRef )
  {
    this.rowTagRef = rowRef;
    // The field is assigned before the update so the supplied index already includes the new row.
    updateOperandReference( arrayTagRef, () -> hasConstIndex(), () -> 0, () -> getConstIndex() );
  }

  public void setColTagRef( AdcDataOperand colRef )
  {
    this.colTagRef = colRef;
    updateOperandReference( arrayTagRef, () -> hasConstIndex(), () -> 0, () -> getConstIndex() );
  }

  @Override
  public int getDataType()
  {
    // The base type is reduced to the rank that remains after indexing. Indexing a two-dimensional
    // array with one index, for example, leaves a rank-1 type.
    return getBaseTag().getTagType()
        .getTypeByRank( getRank() )
        .getTypeNumber();
  }

  @Override
  public void setDataType( int newVal )
  {
    // Changing the element type casts the whole base array's type, which affects every other
    // element tag of that base as well.
    if( arrayTagRef != null ) {
      AdcAbstractTag baseTag = getBaseTag();
      AdcTagDefine.TagDataType baseType = baseTag.getTagType();
      AdcTagDefine.TagDataType newType = AdcTagDefine.TagDataType.getEnum( newVal );
      baseTag.setTagType( baseType.getCastType( newType ) );
    }
  }

  @Override
  public List<Integer> getCompatibleDataTypes()
  {
    // Only element types are offered; the array types the superclass may list are excluded.
    return super.getCompatibleDataTypes().stream()
        .filter( x -> DataTypeCheck.isElementType( x ) )
        .collect( Collectors.toList() );
  }

  @Override
  public int getDataSize()
  {
    AdcArray baseInitValue = (AdcArray)getBaseTag().getInitValue();
    // A two-dimensional array indexed only by the column selects a whole row of dimension-0
    // elements. For example, 10 elements of size 2 give 20; every other case gives one element
    // size.
    return (arrayTagRef.getTag().is2DArrayTag() && rowTagRef == null
           ? baseInitValue.getDimension( 0 ) : 1)
        * baseInitValue.elementSize();
  }

  @Override
  public int getElementSize()
  {
    return getDataSize();
  }

  @Override
  public int getRank()
  {
    // Counts ancestor indexes too, so an element tag of an element tag loses one rank per index.
    return getBaseTag().getRank() - getIndexes().length;
  }

  @Override
  public int[] getDimensions()
  {
    // The leading dimensions of the parent are kept, one fewer for each index operand on this
    // level. For example, parent dims [4,5] with only a column index give [4].
    int[] dims = arrayTagRef.getTag().getDimensions();
    return Arrays.copyOf( dims, dims.length - 
        (int)Stream.of( colTagRef, rowTagRef )
                   .filter( x -> x != null )
                   .count() );
  }

  @Override
  public int getBitSize()
  {
    return ((AdcArray)getBaseTag().getInitValue()).getElementBits();
  }

  @Override
  public boolean hasConstIndex()
  {
    return (getConstIndex() != null);
  }

  @Override
  public int[] getConstIndex()
  {
    // Variable index tags map to -1, so a single variable index makes the whole result null. With
    // no index tags at all, the result is an empty array, not null.
    int[] indexes = Stream.of( getIndexes() )
        .mapToInt( e -> ((e instanceof AdcConstTag)
              ? ((AdcConstTag)e).getIntValue() : -1) )
                                .toArray();
    return IntStream.of( indexes ).anyMatch( x -> x < 0 ) ? null : indexes;
  }

  @Override
  public IntStream getIndexStream()
  {
    // Unlike getConstIndex, variable indexes are reported as 1 rather than rejected.
    return collectIndexTags().mapToInt( e -> ((e instanceof AdcConstTag)
        ? ((AdcConstTag)e).getIntValue() : 1) );
  }

  private int[] getCurnIndexValues()
  {
    // Indexes are 1-based, so 0 serves as the "unresolved" marker. A missing tag or a missing
    // current value both map to it.
    Function<AdcDataType,Integer> ridx = ( x -> (x != null) ? x.intValue() : 0 );
    Function<AdcAbstractTag,Integer> aidx = ( x -> (x instanceof AdcConstTag)
         ? ((AdcConstTag)x).getIntValue()
            : ((x != null) ? ridx.apply( x.getCurnValue() ) : 0) );

    int[] indexes = Stream.of( getIndexes() )
                          .mapToInt( e -> aidx.apply( e ) )
                          .toArray();
    // One unresolved index makes the whole vector null, and getCurnValue then keeps its cached
    // value.
    return IntStream.of( indexes ).anyMatch( x -> x == 0 ) ? null : indexes;
  }

  @Override
  public int getDefaultModbusStartAddr()
  {
    return computeModbusAddr( () -> getBaseTag().getDefaultModbusStartAddr(), 1, null );
  }

  @Override
  public int getMinimumModbusStartAddr()
  {
    return computeModbusAddr( () -> getBaseTag().getMinimumModbusStartAddr(), 1, null );
  }

  @Override
  public int getMaximumModbusStartAddr()
  {
    return computeModbusAddr( () -> getBaseTag().getMaximumModbusStartAddr(), 1, null );
  }

  @Override
  public int getModbusStartAddr()
  {
    return computeModbusAddr( () -> getBaseTag().getModbusStartAddr(), 1, null );
  }

  @Override
  public void setModbusStartAddr( int addr )
  {
    // Direction -1 runs the offset backwards, so an element address is converted into the base
    // tag's start address before it is stored.
    getBaseTag().setModbusStartAddr( computeModbusAddr( () -> addr, -1, null ) );
  }

  @Override
  public int getModbusLastAddr()
  {
    // Passing this tag selects the last-address branch of computeModbusAddr, measured from this
    // element's own start.
    return computeModbusAddr( () -> getModbusStartAddr(), 1, this );
  }

  private int computeModbusAddr( Supplier<Integer> baseAddr,
                                 int dir, AdcAbstractTag atag )
  {
    // A start-address query uses the constant index. The last-address query uses an empty,
    // non-null index so that the null check below passes.
    int[] indexes = (atag == null) ? getConstIndex() : new int[0];
    int addr = baseAddr.get();
    AdcAbstractTag tag = getBaseTag();
    // Zero is returned when the base address is 0, when the index is variable, or when the base is
    // not an AdcTag.
    if( addr == 0 || indexes == null || !(tag instanceof AdcTag) )  return 0;

    AdcTag btag = (AdcTag)tag;
    int numAddr = btag.getBasicAddressCount();
    // In the start-address case the subtracted amount is one whole element's addresses; in the
    // last-address case it is a single address.
    int n = (atag == null) ? numAddr : 1;
    if( atag == null ) {
      atag = btag;
      int[] dims = btag.getDimensions();
      // Missing leading indexes are padded with 1. For example, dims [4,5] and index [3] become
      // [1,3].
      if( indexes.length < dims.length ) {
        // pad leading dimensions with index 1
        int[] idx = new int[dims.length];
        int idx1 = dims.length - indexes.length;
        System.arraycopy( indexes, 0, idx, idx1, indexes.length );
        Arrays.fill( idx, 0, idx1, 1 );
        indexes = idx;
      }
    }
    AdcDataType initValue = atag.getInitValue();
    // With numAddr 2, an element count of 5 and base 100, the start address is 100 + (2*5 - 2) =
    // 108. The setter turns 108 back into 100 with dir -1.
    return addr + dir * (numAddr * initValue.getElementCount( indexes ) - n);
  }

  @Override
  public boolean isValid()
  {
    AdcAbstractTag tags[] = getIndexes(), tag;
    // Requires a base tag and a first index; a two-dimensional base also needs a second index.
    return ((tag = getBaseTag()) != null) && tags != null && tags.length > 0 &&
           tags[0] != null &&
           (tag.is1DArrayTag() || (tag.is2DArrayTag() &&
                                   tags.length > 1 && tags[1] != null));
  }

  @Override
  public boolean isIndexOutOfRange()
  {
    int[] indexes = getConstIndex();
    // A variable index cannot be checked here, so it is reported as in range.
    if( indexes == null ) {
      return false;
    }
    AdcAbstractTag tag = getBaseTag();
    int[] dims = tag.getInitValue().getDimensions();
    // Indexes are 1-based: anything below 1 or above its dimension is out of range. A shorter
    // index addresses the last dimensions, so a single index on a 2-D base is checked as a row.
    int first = Math.max( 0, dims.length - indexes.length );
    return IntStream.range( 0, Math.min( dims.length, indexes.length ) )
                        .anyMatch( x -> {return indexes[x] < 1 ||
                                               indexes[x] > dims[first + x];} );
  }

  @Override
  public String getSystemId()
  {
    // Only constant-indexed elements have a system id; any other tag yields null.
    return hasConstIndex() ? buildSystemId() : null;
  }

  private Stream<AdcAbstractTag> paddedIndexes( boolean appendNull )
  {
    // Always yields two slots, with the second index first. For example, indexes [col=3,row=2]
    // give 2 then 3; with only [3], the slots are null then 3 and the null is dropped unless
    // appendNull is set. Indexes beyond the second are not included.
    int size = 2;
    AdcAbstractTag[] indexes = getIndexes();
    return IntStream.range( 0, 2 ).map( x -> size - x - 1 )
           .mapToObj( x -> (x < indexes.length) ? indexes[x] : null )
           .filter( x -> appendNull || x != null );
  }

  private String buildSystemId()
  {
    // Appends the padded indexes as "(2),(3)" to the base id, printing variable indexes as 1.
    return getBaseTag().getSystemId() + paddedIndexes( false )
           .map( e -> ((e instanceof AdcConstTag) ?
                        ((AdcConstTag)e).getIntValue() : 1) )
           .map( e -> String.valueOf( e ) )
           .collect( Collectors.joining( "),(", "(", ")") );
  }

  @Override
  public long getLongSystemId()
  {
    String id = getSystemId();
    // A tag with a variable index reports 0 instead of resolving an id.
    return hasConstIndex() ? AdcTagDefine.TagDataType.getEnum( id ).getSysId( id ) : 0;
  }

  @Override
  public long[] getAllLongSystemIds()
  {
    // Each missing index slot contributes a single 0, so the layout is base ids followed by two
    // fixed index positions.
    return Stream.concat( Stream.of( getBaseTag() ), paddedIndexes( true ) )
                 .flatMapToLong( x -> Arrays.stream(
                      (x != null) ? x.getAllLongSystemIds() : new long[]{0} ) )
                 .toArray();
  }

  @Override
  public long[] getTagLongSystemIds()
  {
    // Built without the constant check that getSystemId applies, so a variable index shows up here
    // as 1.
    String sysId = buildSystemId();
    // The element's own id comes first, followed by the ids of the index tags; index tags that
    // report none are skipped.
    return LongStream.concat( LongStream.of(
              AdcTagDefine.TagDataType.getEnum( sysId ).getSysId( sysId ) ),
               paddedIndexes( false ).map( x -> x.getTagLongSystemIds() )
                                     .filter( x -> x != null && x.length > 0 )
                                     .flatMapToLong( x -> Arrays.stream( x ) ) )
                     .toArray();
  }

  @Override
  public int getNumTagLongSystemIds()
  {
    return Stream.concat( Stream.of( getBaseTag() ), paddedIndexes( false ) )
           .mapToInt( x -> x.getNumTagLongSystemIds() ).sum();
  }

  @Override
  public AdcAbstractTag getParentTag()
  {
    // The immediate referent, which may itself be an element tag. getBaseTag instead resolves all
    // the way down to the underlying tag.
    return arrayTagRef.getTag();
  }

  @Override
  public AdcAbstractTag getBaseTag()
  {
    return arrayTagRef.getTag().getBaseTag();
  }

  @Override
  public String getBaseTagName()
  {
    AdcAbstractTag baseTag = getBaseTag();
    return (baseTag != null) ? baseTag.getDisplayTagName() : "";
  }

  @Override
  public String getStructureChildName()
  {
    return getParentTag().getStructureChildName();
  }

  @Override
  public String getDisplayTagName()
  {
    return getText();
  }

  @Override
  public String getTagName()
  {
    return getText();
  }

  @Override
  public String getDataTypeName()
  {
    return getBaseTag().getDataTypeName();
  }

  @Override
  public TagDictionary getDictionary()
  {
    return arrayTagRef.getTag().getDictionary();
  }

  public String getText()
  {
    // Returns an empty string instead of failing while the tag is incompletely set up.
    if( arrayTagRef == null || getDictionary() == null ) {
      return "";
    }
    String arrayTypeName = getArrayElementTemplate( true );
    // Each "()" placeholder in the template receives the next suffix piece in turn. "$" is escaped
    // because replaceFirst treats it as a group reference in the replacement. Placeholders left
    // unfilled, including any comma before them, are then removed.
    return ((String)Stream.of( getSuffix().split( "," ) ).reduce(
              arrayTypeName, ( name, idx ) -> name.replaceFirst( "\\(\\)",
                     idx.replaceAll( "\\$", "\\\\\\$" ) )))
                                .replaceAll( "(,?\\(\\))*", "" );
  }

  @Override
  public String getIndexStr()
  {
    // Uses operand names in row-then-column order for this level only; ancestor indexes are not
    // included.
    return Stream.of( rowTagRef, colTagRef ).filter( x -> x != null )
        .map( x -> x.getTagNameData() )
        .collect(Collectors.joining("),(", "(", ")") );
  }

  @Override
  public String getSuffix()
  {
    // Builds "(a),(b)" from the index tags' display names; getText splits this on commas.
    return paddedIndexes( false ).map( x -> x.getDisplayTagName() )
           .collect( Collectors.joining( "),(", "(", ")") );
  }

  @Override
  public AdcAbstractTag[] getIndexes()
  {
    return collectIndexTags().toArray( AdcAbstractTag[]::new );
  }

  private Stream<AdcAbstractTag> collectIndexTags()
  {
    // Column before row, with absent operands skipped.
    Stream<AdcAbstractTag> members = Stream.of( colTagRef, rowTagRef )
        .filter( x -> x != null )
        .map( x -> x.getTag() );
    if( members == null ) return null;

    AdcAbstractTag parent = arrayTagRef.getTag();
    // A plain base tag ends the recursion. An element parent appends its own indexes after these,
    // so the innermost index comes first.
    if( !(parent instanceof AdcArrayTag) ) {
      return members;
    }
    Stream<AdcAbstractTag> ancestorMembers =
                           ((AdcArrayTag)parent).collectIndexTags();
    return ancestorMembers == null
         ? null : Stream.concat( members, ancestorMembers );
  }

  @Override
  public AdcDataType.DisplayFormat getDefaultFormat()
  {
    return arrayTagRef.getTag().getDefaultFormat();
  }

  @Override
  public AdcDataType getInitValue()
  {
    AdcDataType baseInitValue = getBaseTag().getInitValue();
    // A variable-indexed tag reports the first element as a representative. A base whose initial
    // value is not an array gives null.
    return (baseInitValue instanceof AdcArray)
         ? (hasConstIndex()
          ? ((AdcArray)baseInitValue).getElementValue( getConstIndex() )
              : ((AdcArray)baseInitValue).getFirstElement())
                  : null;
  }

  @Override
  public void setInitValue( AdcDataType value )
  {
    if( hasConstIndex() ) {
      int[] indexes = getConstIndex();
      int[] dims = getBaseTag().getDimensions();
      // Written only for a full-rank constant index with each position at most its dimension;
      // partial indexing does nothing.
      if( indexes.length == dims.length && IntStream.range( 0, dims.length )
                            .allMatch( x -> indexes[x] <= dims[x] ) ) {
        getBaseTag().setInitValue( value, indexes );
      }
    }
  }

  @Override
  public Map.Entry<? extends AddressSource,Map.Entry<Integer,Integer>>
      getBaseReference()
  {
    int[] indexes = getConstIndex();
    if( indexes != null ) {
      AdcAbstractTag tag = getBaseTag();
      int[] dims = tag.getDimensions(), idx;
      int offset = 0;
      // For indexes [3,2] and dims [4,5]: i=1 adds (2-1)*4 = 4, and i=0 adds (3-1)*1 = 2, giving
      // offset 6. The result is the base tag with offset 6 and count 1.
      for( int i = (idx = indexes).length - 1; i >= 0; --i ) {
        offset += (idx[i] - 1) 
                   * ((i > 0 && i <= dims.length) ? dims[i-1] : 1);
      }
      return Map.entry( tag, Map.entry( offset, 1 ) );
    }
    // Variable indexes defer to the superclass reference.
    return super.getBaseReference();
  }

  @Override
  public boolean hasCompatibleElements( AdcAbstractTag tag )
  {
    if( tag == null ) {
      // A null partner is compatible only with an integer element shown as bits of a word.
      return (isIntegerTag() && showsBitsOfWord());
    }
    else if( tag instanceof AdcArrayTag ) {
      AdcArrayTag atag = (AdcArrayTag)tag;
      return (isIntegerTag() && atag.isIntegerTag()
                 && (showsBitsOfWord() || atag.showsBitsOfWord()));
    }
    return false;
  }

  @Override
  public boolean showsBitsOfWord( int... idx )
  {
    // The caller's idx arguments are ignored; the element's own flat position is used. A variable
    // index gives false.
    int i = flatIndex();
    return (i >= 0) ? getBaseTag().showsBitsOfWord( i ) : false;
  }

  @Override
  public void setShowsBitsOfWord( boolean value, int... idx )
  {
    int i = flatIndex();
    // A variable index has no flat position, so nothing is set.
    if( i >= 0 ) {
      getBaseTag().setShowsBitsOfWord( value, i );
    }
  }

  private int flatIndex()
  {
    AdcAbstractTag baseTag = getBaseTag();
    int[] dims = ((AdcArray)baseTag.getInitValue()).getDimensions(), indexes;
    // Same offset formula as getBaseReference, 0-based: indexes [3,2] with dims [4,5] give 6. It
    // returns -1 when any index is variable.
    return (indexes = getConstIndex()) != null
        ? IntStream.range( 0, indexes.length ).reduce( 0, ( x, i ) ->
                        x + ((indexes[i] - 1) * ((i > 0) ? dims[i-1] : 1)) )
            : -1;
  }

  @Override
  public AdcDataType getEditValue()
  {
    int[] indexes ;
    if( (indexes = getConstIndex()) != null ) {
      try {
        // Refreshes the cache from the base's edit array. An out-of-range index leaves the
        // previous cached value in place.
        AdcArray editArray = getAccessedArray( editAccessor, indexes );
        editValue = editArray.getElementValue( indexes );
      }
      catch( AdcArray.InvalidArrayIndexException ex ) { }
    }
    return editValue;
  }

  @Override
  public void setEditValue( AdcDataType othrValue )
  {
    // The cache is updated even when the index is variable and nothing reaches the base.
    editValue = othrValue;
    int[] indexes ;
    if( (indexes = getConstIndex()) != null ) {
      // Unlike getEditValue, a range failure here is not caught and reaches the caller.
      AdcArray editArray = getAccessedArray( editAccessor, indexes );
      editArray.setElementValue( (AdcDataType)othrValue, indexes );
    }
  }

  @Override
  public AdcDataType getCurnValue()
  {
    // A variable index is resolved from its tags' current values, so this is the read path for
    // indirect elements.
    int[] indexes = hasConstIndex() ? getConstIndex() : getCurnIndexValues();
    if( indexes != null ) {
      try {
        AdcArray curnArray = getAccessedArray( curnAccessor, indexes );
        curnValue = curnArray.getElementValue( indexes );
      }
      catch( Exception ex ) { }
    }
    return this.curnValue;
  }

  @Override
  public void setCurnValue( AdcDataType othrValue )
  {
    this.curnValue = othrValue;
    if( othrValue != null ) {
      // The value takes this tag's display format. The shared out-of-range marker accepts only
      // ASCII.
      othrValue.setDefaultFormat( getDefaultFormat() );
    }
    int[] indexes ;
    if( (indexes = getConstIndex()) != null ) {
      try {
        AdcArray curnArray = getAccessedArray( curnAccessor, indexes );
        // Writes into the base tag's current array, so other tags that see the same element see
        // the new value.
        curnArray.setElementValue( othrValue, indexes );
      }
      catch( AdcArray.InvalidArrayIndexException ex ) { }
    }
    else {
      this.curnValue = othrValue;
    }
  }

  @Override
  public AdcDataType getDefaultValue()
  {
    AdcArray baseArray = (AdcArray)getBaseTag().getInitValue();
    // A reset clone of the first element gives the element's type and size without sharing its
    // state.
    AdcDataType defaultValue = (AdcDataType)baseArray
                                            .getFirstElement().clone();
    defaultValue.resetValue();
    return defaultValue;
  }

  @Override
  public List<AdcDataOperand> getMembers( Class<? extends AdcAbstractTag> klass )
  {
    // Starts from the superclass members and appends those of the array, column and row operands,
    // in that order.
    return (List<AdcDataOperand>)Stream
        .of( arrayTagRef, colTagRef, rowTagRef )
        .filter( x -> x != null )
        .map( x -> x.getMembers( klass ) )
        .reduce( super.getMembers( klass ), ( x, y ) -> 
                        Stream.of( x, y )
                        .flatMap( e -> e.stream() )
                        .collect( Collectors.toList() ) );
  }

  @Override
  public <T extends AdcAbstractTag>
        List<T> getMemberTags( Class<T> tagType ) {
    // Operands that hold no tag are skipped, because their getTag would be dereferenced.
    return (List<T>)Stream.of( arrayTagRef, colTagRef, rowTagRef )
        .filter( x -> x != null && x.containsTag() )
        .map( x -> x.getTag().getMemberTags( tagType ) )
        .reduce( super.getMemberTags( tagType ),
             ( x, y ) -> Stream.of( x, y )
            .flatMap( e -> e.stream() )
            .collect( Collectors.toList() ) );
  }

  @Override
  public String getStructureName()
  {
    return arrayTagRef.getTag().getStructureName();
  }

  @Override
  public String getStructureTypeName()
  {
    return arrayTagRef.getTag().getStructureTypeName();
  }

  @Override
  public void basicSetStructureTypeName( String stName )
  {
    arrayTagRef.getTag().basicSetStructureTypeName( stName );
  }

  @Override
  public List<AdcAbstractTag> getStructureLeafTags()
  {
    return wrapElementTags(arrayTagRef.getTag().getStructureLeafTags() );
  }

  @Override
  public List<AdcAbstractTag> getStructElementTags()
  {
    return wrapElementTags( arrayTagRef.getTag().getStructElementTags() );
  }

  private List<AdcAbstractTag> wrapElementTags( List<AdcAbstractTag> elemTags )
  {
    // Each structure element is wrapped with this tag's own row and column operands. The operand
    // objects are shared, not cloned.
    return elemTags.stream()
                   .map( x -> new AdcArrayTag( new AdcDataOperand( x ),
                                              rowTagRef, colTagRef ) )
                   .collect( Collectors.toList() );
  }

  @Override
  public int getStructElementCount()
  {
    return arrayTagRef.getTag().getStructElementCount();
  }

  @Override
  public String getArrayElementTemplate( boolean indexes )
  {
    return arrayTagRef.getTag().getArrayElementTemplate( indexes );
  }

  @Override
  boolean isHmiUsed( int... indexes )
  {
    if( !hasConstIndex() ) {
      return false;
    }
    int[] curIndexes = getConstIndex();
    // Slot 0 keeps the caller's first value, or 0 if none was passed, and the constant index
    // follows. For example, (7) with [3,2] gives [7,3,2].
    indexes = Arrays.copyOf( indexes, curIndexes.length + 1 );
    System.arraycopy( curIndexes, 0, indexes, 1, curIndexes.length );
    return getBaseTag().isHmiUsed( indexes );
  }

  @Override
  void markHMIUsage( boolean used, int... indexes )
  {
    if( !hasConstIndex() ) {
      return;
    }
    int[] curIndexes = getConstIndex();
    // Same layout as isHmiUsed: the caller's first value, then the constant index.
    indexes = Arrays.copyOf( indexes, curIndexes.length + 1 );
    System.arraycopy( curIndexes, 0, indexes, 1, curIndexes.length );
    getBaseTag().markHMIUsage( used, indexes );
  }

  @Override
  public void setCurnValue( int bitPattern, int... indexes )
  {
    try {
      // Ensures the element exists and pushes the incoming indexes into the index tags, so a
      // variable-indexed display follows the accessed element.
      AdcArray curnArray = prepareElement( indexes );
      AdcDataType elmValue = curnArray.getElementValue( indexes );
      if( elmValue instanceof AdcNumber ) {
        try {
          ((AdcNumber)elmValue).setBitPattern( bitPattern );
        }
        catch( AdcBcd.InvalidBcdException ex ) { }
      }
      super.setCurnValue( bitPattern, indexes );
      AdcDataType.DisplayFormat defFormat = elmValue.getDefaultFormat();
      if( defFormat != null ) {
        // Copies the element's format onto whatever getCurnValue now resolves.
        getCurnValue().setDefaultFormat( defFormat );
      }
    }
    catch( AdcArray.InvalidArrayIndexException ex ) {
      // An index outside the base's shape shows the marker message instead of a value.
      setCurnValue( outOfRangeValue );
    }
  }

  @Override
  public void setCurnValue( byte[] chars, int... indexes )
  {
    try {
      AdcArray curnArray = prepareElement( indexes );
      AdcDataType elmValue = curnArray.getElementValue( indexes );
      if( elmValue instanceof AdcString ) {
        AdcString curnValue = (AdcString)elmValue;
        int currCount = curnValue.getNumChars();
        ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
        // Bytes are taken up to the first zero byte and then decoded with the platform default
        // charset.
        for( int i = 0; i < chars.length; ++i ) {
          byte ch = chars[i];
          if( ch == 0 ) break;

          bStrm.write( ch );
        }
        String str = new String( bStrm.toByteArray() );
        curnValue.setValue( str );
        // Restores the element's declared character count after setValue, which may have changed
        // it.
        curnValue.setNumChars( currCount );
      }
      // Clears a previous range-error marker, so a successful write does not keep showing the
      // message.
      if( getCurnValue() == outOfRangeValue ) {
        setCurnValue( (AdcDataType)null );
      }
      super.setCurnValue( chars, indexes );
    }
    catch( AdcArray.InvalidArrayIndexException ex ) {
      setCurnValue( outOfRangeValue );
    }
  }

  private AdcArray prepareElement( int[] indexes )
  {
    AdcArray curnArray = getAccessedArray( curnAccessor, indexes );
    AdcDataType curnValue = curnArray.getElementValue( indexes );
    // An element never written is initialized with the default value before it is read.
    if( curnValue == null ) {
      curnArray.setElementValue( getDefaultValue(), indexes );
    }

    AdcAbstractTag[] idxTags = getIndexes();
    // indexes must have at least as many entries as there are index tags. Each index tag's current
    // value becomes the matching index.
    IntStream.range( 0, idxTags.length )
            .forEach( x -> idxTags[x].setCurnValue( indexes[x] ) );
    return curnArray;
  }

  @Override
  public void clearCurnValue()
  {
    // Clears the cache first; for a constant index the element in the base's current array is
    // cleared too.
    setCurnValue( (AdcDataType)null );
    int[] indexes;
    if( (indexes = getConstIndex()) != null ) {
      try {
        AdcArray curnArray = getAccessedArray( curnAccessor, indexes );
        curnArray.setElementValue( null, indexes );
      }
      catch( AdcArray.InvalidArrayIndexException ex ) { }
    }
  }

  private AdcArray getAccessedArray( ValueAccessor accessor, int[] indexes )
  {
    AdcAbstractTag baseTag = getBaseTag();
    AdcArray refArray = (AdcArray)baseTag.getInitValue();
    // Validation uses the base's initial value as the reference shape.
    if( !refArray.inRange( indexes ) ) {
      String idxstr = "";
      for( int x : indexes ) {
        // Each index is prepended, so the message lists them in reverse: [3,2] reads "2, 3".
        idxstr = (x + ((idxstr.isEmpty()) ? "" : ", ") + idxstr);
      }
      throw new AdcArray.InvalidArrayIndexException( "accessing [" + idxstr +
                                                     "] in " +
                                                     arrayTagRef.getTagName() );
    }

    AdcDataType refElement = refArray.getElementValue( indexes );
    AdcArray curnArray = (AdcArray)accessor.getValue( baseTag );
    AdcDataType currElement = (curnArray == null)
         ? null : curnArray.getElementValue( indexes );
    // The stored array is replaced with a copy of the reference when it is missing, or when its
    // dimensions, element type or element size differ from the reference.
    if( curnArray == null || !Arrays.equals( curnArray.getDimensions(),
          refArray.getDimensions() ) ||
          curnArray.getElementDataType() != refArray.getElementDataType() ||
          ((currElement != null) && refElement.dataSize() != currElement.dataSize()) )
    {
      // array has changed -- copy (in-)capabilities of reference
      accessor.setValue( baseTag, refArray.createCopy( curnArray ) );
    }

    // Re-read through the accessor so callers always work on the array the base tag holds.
    return (AdcArray)accessor.getValue( baseTag );
  }

  /**
   * Lets the same access routine serve both the current-value array and the edit-value array of
   * the base tag.
   */
  private abstract static class ValueAccessor
  {
    abstract AdcDataType getValue( AdcAbstractTag tag );

    abstract void setValue( AdcAbstractTag tag, AdcDataType value );
  }

  private static ValueAccessor curnAccessor = new ValueAccessor() {
    AdcDataType getValue( AdcAbstractTag tag ) { return tag.getCurnValue(); }

    void setValue( AdcAbstractTag tag, AdcDataType value )
                                        { tag.setCurnValue( value ); }
  };

  private static ValueAccessor editAccessor = new ValueAccessor() {
    AdcDataType getValue( AdcAbstractTag tag ) { return tag.getEditValue(); }

    void setValue( AdcAbstractTag tag, AdcDataType value )
                                        { tag.setEditValue( value ); }
  };

  @Override
  public String getComment()
  {
    // Language 0 and a null index list, which combineIndexes treats as empty, select just this
    // element's own comment.
    return hasConstIndex() ? getImmediateElementComment( 0, null ) : "";
  }

  @Override
  public void setComment( String cmt )
  {
    super.setComment( cmt );
    // The reference is updated after the comment changes, just as the index setters do.
    updateOperandReference( arrayTagRef, () -> hasConstIndex(), () -> 0, () -> getConstIndex() );
  }

  @Override
  public String getImmediateElementComment( int langId, int... indexes )
  {
    return getBaseTag().getImmediateElementComment( langId,
                                               combineIndexes( indexes ) );
  }

  @Override
  public String getElementComment( int langId, int... indexes )
  {
    return getBaseTag().getElementComment( langId, combineIndexes( indexes ) );
  }

  @Override
  public void setElementComment( String comment, int langId, int... indexes )
  {
    getBaseTag().setElementComment( comment, langId,
                                            combineIndexes( indexes ) );
  }

  private int[] combineIndexes( int... indexes ) {
    int[] emptyIndexes = new int[]{};
    // Own constant index first, then the caller's; a null on either side counts as empty. For
    // example, [3] plus (2) gives [3,2].
    int[] curIndex = getConstIndex();
    return Stream
                .of((curIndex != null) ? curIndex : emptyIndexes,
                    (indexes != null) ? indexes : emptyIndexes )
                .flatMapToInt( e -> IntStream.of( e ) ).toArray();
  }

  @Override
  public boolean isRemoteAccess() {
    if( hasConstIndex() ) {
      AdcAbstractTag tag = getBaseTag();
      AdcArray array = (AdcArray)tag.getInitValue();
      // Read from the base's initial value, not from the current array.
      return (array.getElementValue( getConstIndex() )).isRemoteAccess();
    }
    return false;
  }

  @Override
  public void setRemoteAccess( boolean value ) {
    AdcAbstractTag tag;
    // Only an AdcTag base can take a per-element remote-access flag; any other base is left
    // unchanged.
    if( hasConstIndex() && ((tag = getBaseTag()) instanceof AdcTag) ) {
      ((AdcTag)tag).setElementRemoteAccess( value, getConstIndex() );
    }
  }

  @Override
  public boolean isRetentiveMode() {
    return arrayTagRef.getTag().isRetentiveMode();
  }

  @Override
  public Boolean isStructureElement() {
    return arrayTagRef.getTag().isStructureElement();
  }

  @Override
  public boolean isValueEditable() {
    // Only constant-indexed elements are editable.
    return super.isValueEditable() && hasConstIndex();
  }

  @Override
  public boolean isUsed( int... indexes ) {
    // The caller's indexes are ignored; this tag's own index values are passed, with variable
    // indexes as -1.
    return getBaseTag().isUsed( getIndexValues() );
  }

  @Override
  public void incRefCount( Object... args ) {
    // The base is counted for this element, and each index tag gains a reference of its own.
    // decRefCount must mirror this.
    getBaseTag().incRefCount( getIndexValues() );
    Stream.of( getIndexes() ).forEach( (x) -> x.incRefCount() );
  }

  @Override
  public void decRefCount( Object... args ) {
    getBaseTag().decRefCount( getIndexValues() );
    Stream.of( getIndexes() ).forEach( (x) -> x.decRefCount() );
  }

  @Override
  public void incHmiRefCount() {
    // HMI counts go to the base as a whole, without indexes, and to each index tag.
    getBaseTag().incHmiRefCount();
    Stream.of( getIndexes() ).forEach( (x) -> x.incHmiRefCount() );
  }

  @Override
  public void decHmiRefCount() {
    getBaseTag().decHmiRefCount();
    Stream.of( getIndexes() ).forEach( (x) -> x.decHmiRefCount() );
  }

  @Override
  public boolean isUsedByGadgets() {
    return getBaseTag().isUsedByGadgets()
            || Stream.of( getIndexes() )
                    .anyMatch( (x) -> x.isUsedByGadgets() );
  }

  private int[] getIndexValues() {
    // Same mapping as getConstIndex, except that variable positions stay as -1 and are not turned
    // into null.
    return Stream.of( getIndexes() )
            .mapToInt( (e) -> ((e instanceof AdcConstTag)
                                ? ((AdcConstTag)e).getIntValue() : -1) )
            .toArray();
  }

  @Override
  public MonitorType getMonitorType()
  {
    return MonitorType.INDIRECT;
  }

  @Override
  public String getNextEnumeratedName( TagScope<AdcAbstractTag> tagScope,
            List<AdcAbstractTag> skipTags )
  {
    // Expects at least one KeyTag member; the first one is the array the enumeration follows.
    AdcAbstractTag tag = getMemberTags( KeyTag.class ).get( 0 );
    if( !tag.isArrayTag() ) {
      return null;
    }
    AdcArray array = (AdcArray)tag.getInitValue();
    // A variable index, or the last element, yields null, and the search then moves to the next
    // enumerated array.
    int[] indexes = hasConstIndex() ? array.getNextIndex( getConstIndex() )
                                    : null;
    if( indexes == null ) {
      String arrayName = tag.getNextEnumeratedName( tagScope, skipTags );
      if( arrayName == null ) {
        return null;
      }
      else {
        // The next array is looked up by name in the scope's dictionary and enumeration starts at
        // its first index.
        tag = ((TagNameDictionary)tagScope.getNameDictionary()).getTag( arrayName );
        array = (AdcArray)tag.getInitValue();
      }
    }
    String arrayIdxStr = array.getIndexStr( true, (indexes != null)
                                            ? indexes : array.getFirstIndex() );
    String[] idxStrings = arrayIdxStr.split( "," );
    String arrayName = tag.getArrayElementTemplate( true );
    // Each "()" placeholder in the array's template takes the next comma-separated index string in
    // turn.
    return IntStream.range( 0, idxStrings.length )
                    .mapToObj( x -> idxStrings[x] ).reduce( arrayName,
                      ( name, idx ) -> name.replaceFirst( "\\(\\)", idx ) );
  }

  @Override
  public boolean containsBasicTagName( String tagName ) {
    return containsBasicTagName( tagName, false );
  }

  @Override
  public boolean containsBasicTagName( String tagName,
              boolean includeTagContainerReferences ) {
    // Matches against the tag's own name, then the array and column operands, and the row when
    // present. The column operand must be set.
    return ((includeTagContainerReferences)
        ? matchesTagName( getTagName(), tagName, true )
          : getTagName().equalsIgnoreCase( tagName )) ||
           arrayTagRef.getTag().containsBasicTagName(
                                            tagName, includeTagContainerReferences ) ||
           colTagRef.getTag().containsBasicTagName(
                                            tagName, includeTagContainerReferences ) ||
           (rowTagRef == null ? false :
            rowTagRef.getTag().containsBasicTagName(
                       tagName, includeTagContainerReferences ));
  }

  @Override
  public String verifyReplaceBasicTag( String tagName, AdcAbstractTag otherTag ) {
    String result = super.verifyReplaceBasicTag( tagName, otherTag );
    if( result != null ) {
      return result;
    }

    AdcAbstractTag ref = arrayTagRef.getTag();
    if( ref.containsBasicTagName( tagName ) ) {
      if( (result = ref.verifyReplaceBasicTag( tagName, otherTag )) != null ) {
        return result;
      }
    }

    // An index operand may only be replaced by an integer tag that is not itself an array element.
    for( AdcDataOperand ridRef : new AdcDataOperand[]{ colTagRef, rowTagRef } ) {
      if( ridRef != null && (ref = ridRef.getTag()).containsBasicTagName( tagName ) ) {
        if( (result = ref.verifyReplaceBasicTag( tagName, otherTag )) != null ) {
          return result;
        }
        if( otherTag instanceof AdcArrayTag ) {
          return "Invalid array element tag as an array index";
        }
        else if( !otherTag.isIntegerTag() ) {
          return "Invalid non-integer tag as an array index";
        }
      }
    }

    return null;
  }

  @Override
  public AdcAbstractTag replaceBasicTag( String tagName, AdcAbstractTag otherTag ) {
    // With a column index present, a replacement that is not an element tag replaces the whole tag
    // directly when the name refers to this tag or its array operand.
    if( colTagRef != null ) {
      if( !(otherTag instanceof AdcArrayTag)
          && (getTagName().equalsIgnoreCase( tagName )
              || arrayTagRef.getTag().containsBasicTagName( tagName )) ) {
        return otherTag;
      }
    }

    AdcArrayTag arrayTag = (AdcArrayTag)clone();
    AdcAbstractTag refTag = arrayTag.getBaseTag();
    // The base is replaced with the replacement's base tag, so an element replacement does not
    // nest.
    AdcAbstractTag replTag = refTag.replaceBasicTag( tagName, otherTag.getBaseTag() );
    arrayTag.arrayTagRef.setData( replTag );
    boolean changed = (replTag != refTag);

    // replace basic tag in the current col tag reference
    refTag = arrayTag.colTagRef.getTag();
    replTag = refTag.replaceBasicTag( tagName, otherTag );
    arrayTag.colTagRef.setData( replTag );
    changed |= (replTag != refTag);

    // Without a row, the replacement's row is adopted; with a row, a replacement element that has
    // no row drops it.
    if( arrayTag.rowTagRef == null ) {
      if( otherTag instanceof AdcArrayTag ) {
        AdcDataOperand otherRefTag = ((AdcArrayTag)otherTag).getRowTagRef();
        if( otherRefTag != null ) {
          arrayTag.rowTagRef = otherRefTag;
        }
      }
    }
    else {
      if( otherTag instanceof AdcArrayTag && ((AdcArrayTag)otherTag).getRowTagRef() == null ) {
        arrayTag.rowTagRef = null;
      }
      else {
        // replace basic tag in the current row tag reference
        refTag = arrayTag.rowTagRef.getTag();
        replTag = refTag.replaceBasicTag( tagName, otherTag );
        arrayTag.rowTagRef.setData( replTag );
        changed |= (replTag != refTag);
      }
    }

    // When nothing changed, the clone is discarded and the superclass decides.
    return (changed) ? arrayTag : super.replaceBasicTag( tagName, otherTag );
  }

  @Override
  public Object clone() {
    AdcArrayTag clonedObject = (AdcArrayTag)super.clone();
    // The operands and the cached current value are cloned so the copy can be changed without
    // touching this tag. editValue is left as super.clone produced it.
    clonedObject.arrayTagRef = (arrayTagRef != null)
        ? (AdcDataOperand)arrayTagRef.clone() : null;
    clonedObject.rowTagRef = (rowTagRef != null)
        ? (AdcDataOperand)rowTagRef.clone() : null;
    clonedObject.colTagRef = (colTagRef != null)
        ? (AdcDataOperand)colTagRef.clone() : null;
    clonedObject.curnValue = (curnValue != null)
        ? (AdcDataType)curnValue.clone() : null;

    return clonedObject;
  }

  @Override
  public int compareTo( Object other )
  {
    int rc = -1;
    // Equal array and column operands are required. The row must match only when this tag has one,
    // so the other tag's row is ignored otherwise.
    if( other instanceof AdcArrayTag && arrayTagRef != null
       && arrayTagRef.equals( ((AdcArrayTag)other).getArrayTagRef() )
       && colTagRef != null
       && colTagRef.equals( ((AdcArrayTag)other).getColTagRef() ) ) {
      if( rowTagRef != null ) {
        if( rowTagRef.equals( ((AdcArrayTag)other).getRowTagRef() ) ) {
          rc = 0;
        }
      }
      else rc = 0;
    }
    // The result is 0 or -1, never positive, so it reports equality only and gives no ordering.
    return rc;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Lists the superclass fields, then the dimensions and the three operands.
    sb.append( "\nAdcArrayTag:" + ":" );
    sb.append( super.toString() );
    sb.append( ", rows=" );
    sb.append( getRows() );
    sb.append( ", cols=" );
    sb.append( getCols() );
    sb.append( ", arrayTagRef=" );
    sb.append( getArrayTagRef() );
    sb.append( ", rowTagRef=" );
    sb.append( getRowTagRef() );
    sb.append( ", colTagRef=" );
    sb.append( getColTagRef() );
    return sb.toString();
  }
}
