/*
 * Checks WidgetFactory. widgetFor builds an AdcInst_UDI_Widget for a UDI call; its ParamTable
 * shows only the parameters that have an assignment, with their operands, and reads operand values
 * again on activation. cachedWidgetFor returns the same widget object for two CPY instructions and
 * binds it to whichever one was asked for last, and instructions without a widget of their own get
 * generic ones. Each test starts from a new project holding tags A and B, with no separate tag
 * dictionary set in AdcSystem.
 */
package com.renlalio.apps.pac.instwidget;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.DialogAnswers.find;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.renlalio.common.model.instruction.AdcCoil;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcInteger;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.tag.UDITagAssignment;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import unnamed.TagNameDictionary;

class WidgetFactoryTest {

	private TagNameDictionary tags;

	@BeforeEach
	void newProject() {
		AdcProject project = AdcProject.NewProject();
		AdcSystem.setProject(project);
		// Any tag dictionary another test left in AdcSystem is dropped, so lookups start fresh.
		AdcSystem.setTagDictionary(null);
		tags = project.getTagnameDictionary();
		tags.addTag(new AdcTag("A", 43));
		tags.addTag(new AdcTag("B", 43));
	}

	/**
	 * Adds an INPUT parameter of type 43 to the definition and fails the test if its dictionary
	 * refuses the name.
	 */
	private static ParamTag param(UDIDefinition def, String name) {
		ParamTag tag = new ParamTag();
		tag.setTagName(name);
		tag.setDataType(43);
		tag.setScope(ParamTag.Scope.INPUT);
		assertTrue(def.getActiveTagDictionary().addTag(tag));
		return tag;
	}

	private static UDITagAssignment assign(ParamTag param, AdcDataOperand operand) {
		UDITagAssignment a = new UDITagAssignment();
		a.setParamTag(param);
		a.setAssignedTag(operand);
		return a;
	}

	/**
	 * Collects the text of each JLabel that is a direct child of the container, in component
	 * order; labels inside nested containers are not included.
	 */
	private static List<String> texts(Container root) {
		List<String> texts = new ArrayList<>();
		for (Component c : root.getComponents())
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
		return texts;
	}

	@Test
	void aUdiInstructionDrawsAsTheUdiWidgetWithItsAssignedParameters() {
		// The UDI definitions form a shared singleton list, so it is emptied before Filter is
		// added.
		UDIDataManager.getInstance().getUDIDefs().clear();
		UDIDefinition filter = new UDIDefinition("Filter", true);
		UDIDataManager.getInstance().getUDIDefs().add(filter);
		ParamTag in = param(filter, "In");
		ParamTag out = param(filter, "Out");
		// Unused gets no assignment, so it must not appear in the table.
		param(filter, "Unused");
		AdcInst_UDI call = new AdcInst_UDI("Call1");
		call.setUDIDefinition(filter);
		// Out is bound by name only, as a program read from a file holds it
		call.setTagAssignments(new ArrayList<>(List.of(assign(in, new AdcDataOperand(tags.getTag("A"))),
				assign(out, new AdcDataOperand("B")))));

		InstructionWidgetBase widget = WidgetFactory.widgetFor(call);
		assertTrue(widget instanceof AdcInst_UDI_Widget);
		assertSame(call, widget.getInstruction());
		widget.initialize();
		// The title is the definition's name followed by the instruction's name in brackets.
		assertEquals("Filter [Call1]", widget.getTitle());

		ParamTable table = find(widget, ParamTable.class);
		List<String> shown = texts(table);
		assertTrue(shown.containsAll(List.of("In", "Out", "A", "B")), shown.toString());
		assertFalse(shown.contains("Unused"));

		// the value beside B is that of the project's tag B, read again on activation
		tags.getTag("B").setCurnValue(new AdcInteger(43, 77));
		widget.activate();
		assertTrue(texts(table).contains("77"), texts(table).toString());

		// The cached path picks the UDI widget class too.
		assertTrue(WidgetFactory.cachedWidgetFor(call) instanceof AdcInst_UDI_Widget);
	}

	@Test
	void aCachedWidgetIsSharedByItsClassAndOthersFallBackToGenericWidgets() {
		AdcInst_CPY first = new AdcInst_CPY();
		AdcInst_CPY second = new AdcInst_CPY();
		// CPY gets AdcInst_NO_Widget here.
		InstructionWidget widget = WidgetFactory.cachedWidgetFor(first);
		assertTrue(widget instanceof AdcInst_NO_Widget);
		// The second request returns the very same object, and that object is now bound to the
		// second instruction.
		assertSame(widget, WidgetFactory.cachedWidgetFor(second));
		assertSame(second, widget.getInstruction());
		// resetContent unbinds the instruction, leaving getInstruction null.
		widget.resetContent();
		assertNull(widget.getInstruction());

		AdcCoil coil = new AdcCoil() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getInstructionName() {
				return "OUT";
			}
		};
		// An anonymous AdcCoil subclass that reports the name OUT gets the NOP widget.
		assertTrue(WidgetFactory.cachedWidgetFor(coil) instanceof AdcInst_NOP_Widget);
	}
}
