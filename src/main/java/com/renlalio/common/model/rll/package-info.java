/*
 * Ladder programs: in XML each instruction is written through InstructionXmlAdapter.
 */
@XmlJavaTypeAdapter(value = InstructionXmlAdapter.class, type = AdcInstruction.class)
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInstruction;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
