/*
 * Screens operands before use: an operand passes only if it is non-null and has a valid tag, and,
 * when asked, only if it is not deleted; otherwise null is returned so callers can test one value.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.tag.AdcAbstractTag;

/**
 * Functions to verify a parameter is valid and not deleted
 */
public interface OperandValidator
{
   /**
    * Verifies if this instruction's passed operand is valid, without checking the deleted status
    *
    * @param operand The operand to verify
    * @return the operand if valid, otherwise null
    */
   public default AdcDataOperand validate(AdcDataOperand operand)
   {
      return validate(operand, false);
   }

   /**
    * Verifies if this instruction's passed parameter is valid, and whether the deleted status should be checked
    *
    * @param operand The operand to verify
    * @param checkDeleted true to check if the operand has been deleted
    * @return the operand if valid, otherwise null
    */
   public default AdcDataOperand validate(AdcDataOperand operand, boolean checkDeleted)
   {
      AdcAbstractTag tag = operand != null ? operand.getTag() : null;

      // With checkDeleted false, a deleted operand whose tag is valid is still returned; with
      // true, it yields null.
      return tag != null && tag.isValid() && (!checkDeleted || !operand.isDeleted()) ? operand : null;
   }
}
