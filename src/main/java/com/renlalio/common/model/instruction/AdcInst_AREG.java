/*
 * The AREG instruction, registration on a motion controller: it corrects the position of a
 * correction axis against a master axis, optionally through a feeder axis, from registration
 * inputs. It names the module it commands, and its data operands are its tag operands in the order
 * declared here.
 */
package com.renlalio.common.model.instruction;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps an AREG instruction's settings as fields. The module name, axis ids, input numbers and
 * option flags are plain values, and eleven quantities and status bits are data operands.
 * getDataOperands returns the operands that are set, in field order, to code that walks an
 * instruction's operands. copy fills another AREG with the same values and its own clones of each
 * operand, then hands it to the inherited copy. Getters return the fields as stored, and an
 * operand getter returns null when that operand is unset.
 */
public class AdcInst_AREG extends AdcInstruction implements HsModelIfc.HsModuleNameInstruction
{
   private static final long serialVersionUID = 1L;
   private String moduleName;
   private AdcDataOperand inProgressBit;
   private AdcDataOperand completeBit;
   private AdcDataOperand moveStatus;
   private boolean encoderAsPrimaryMasterOpt;
   /**
    * Axes are chosen by plain int ids, not operands, so they never appear in getDataOperands and
    * copy passes them by value.
    */
   private int masterAxisId;
   private int correctionAxisId;
   private AdcDataOperand correctionAxisRatio;
   private boolean useFeederAxisOpt;
   private int feederAxisId;
   private AdcDataOperand feederAxisRatio;
   /**
    * Like the axis ids, the two input numbers are plain values outside the operand list.
    */
   private int primaryInput;
   private int secondaryInput;
   private AdcDataOperand targetOffset;
   private AdcDataOperand correctionDistance;
   private AdcDataOperand correctionMaxVelocity;
   private AdcDataOperand correctionRampRate;
   private AdcDataOperand masterCycle;
   private AdcDataOperand lastCorrection;

   @Override
   public String getInstructionName()
   {
      return "AREG";
   }

   /**
    * The tag operands that are set, skipping the empty ones.
    */
   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      // A new list is built on each call, so adding to it or removing from it leaves the fields
      // untouched. Skipped nulls shift later positions: with moveStatus unset, correctionAxisRatio
      // comes at index 2 instead of index 3.
      return Stream.of( inProgressBit, completeBit, moveStatus, correctionAxisRatio, feederAxisRatio, targetOffset,
            correctionDistance, correctionMaxVelocity, correctionRampRate, masterCycle, lastCorrection )
            .filter( Objects::nonNull ).collect( Collectors.toList() );
   }

   /**
    * Answers HsModuleNameInstruction's module-name query with the stored name, which copy carries
    * over to the target.
    */
   @Override
   public String getModuleName()
   {
      return moduleName;
   }

   /**
    * Returns the held operand itself, not a clone, so changes made through it alter this
    * instruction.
    */
   public AdcDataOperand getInProgressBit()
   {
      return inProgressBit;
   }

   public AdcDataOperand getCompleteBit()
   {
      return completeBit;
   }

   public AdcDataOperand getMoveStatus()
   {
      return moveStatus;
   }

   public boolean getEncoderAsPrimaryMasterOpt()
   {
      return encoderAsPrimaryMasterOpt;
   }

   public int getMasterAxisId()
   {
      return masterAxisId;
   }

   public int getCorrectionAxisId()
   {
      return correctionAxisId;
   }

   public AdcDataOperand getCorrectionAxisRatio()
   {
      return correctionAxisRatio;
   }

   public boolean getUseFeederAxisOpt()
   {
      return useFeederAxisOpt;
   }

   public int getFeederAxisId()
   {
      return feederAxisId;
   }

   public AdcDataOperand getFeederAxisRatio()
   {
      return feederAxisRatio;
   }

   public int getPrimaryInput()
   {
      return primaryInput;
   }

   public int getSecondaryInput()
   {
      return secondaryInput;
   }

   public AdcDataOperand getTargetOffset()
   {
      return targetOffset;
   }

   public AdcDataOperand getCorrectionDistance()
   {
      return correctionDistance;
   }

   public AdcDataOperand getCorrectionMaxVelocity()
   {
      return correctionMaxVelocity;
   }

   public AdcDataOperand getCorrectionRampRate()
   {
      return correctionRampRate;
   }

   public AdcDataOperand getMasterCycle()
   {
      return masterCycle;
   }

   public AdcDataOperand getLastCorrection()
   {
      return lastCorrection;
   }

   @Override
   public Object copy( Object obj )
   {
      // The cast throws ClassCastException unless the target is an AdcInst_AREG.
      AdcInst_AREG target = (AdcInst_AREG)obj;
      // Strings are immutable, so sharing the module name's reference is enough.
      target.moduleName = moduleName;
      // Each operand is cloned so the target shares no operand objects with this instruction; an
      // unset operand stays null.
      target.inProgressBit = (inProgressBit == null) ? null : (AdcDataOperand)inProgressBit.clone();
      target.completeBit = (completeBit == null) ? null : (AdcDataOperand)completeBit.clone();
      target.moveStatus = (moveStatus == null) ? null : (AdcDataOperand)moveStatus.clone();
      target.encoderAsPrimaryMasterOpt = encoderAsPrimaryMasterOpt;
      target.masterAxisId = masterAxisId;
      target.correctionAxisId = correctionAxisId;
      target.correctionAxisRatio = (correctionAxisRatio == null) ? null : (AdcDataOperand)correctionAxisRatio.clone();
      target.useFeederAxisOpt = useFeederAxisOpt;
      target.feederAxisId = feederAxisId;
      target.feederAxisRatio = (feederAxisRatio == null) ? null : (AdcDataOperand)feederAxisRatio.clone();
      target.primaryInput = primaryInput;
      target.secondaryInput = secondaryInput;
      target.targetOffset = (targetOffset == null) ? null : (AdcDataOperand)targetOffset.clone();
      target.correctionDistance = (correctionDistance == null) ? null : (AdcDataOperand)correctionDistance.clone();
      target.correctionMaxVelocity = (correctionMaxVelocity == null) ? null : (AdcDataOperand)correctionMaxVelocity.clone();
      target.correctionRampRate = (correctionRampRate == null) ? null : (AdcDataOperand)correctionRampRate.clone();
      target.masterCycle = (masterCycle == null) ? null : (AdcDataOperand)masterCycle.clone();
      target.lastCorrection = (lastCorrection == null) ? null : (AdcDataOperand)lastCorrection.clone();
      // The inherited copy runs after the AREG fields are set, and its result is what the caller
      // gets back.
      return super.copy( obj );
   }
}
