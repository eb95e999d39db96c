/*
 * An instruction that binds a UDI definition to concrete tags and devices, holding a definition
 * reference, parameter-to-tag assignments and peripheral-to-device assignments. The definition is
 * never stored whole. XML and Java serialization both write only its name and resolve it again
 * when read, and Java deserialization rejects names that are unknown or whose non-local parameters
 * do not match. update() rebinds the definition, parameter tags and peripherals by name after
 * definitions change. getDataOperands and getStatusOperands flatten the tag assignments into
 * operands, and the status path expands array tags through a per-instance ArrayStatusBuffer.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.tag.UDITagAssignment;
import com.renlalio.common.model.udi.Peripheral;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.udi.UDIDeviceAssignment;
import com.renlalio.common.model.udi.UDILocalDevice;
import com.renlalio.core.xml.GenericXmlAdapter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdcInst_UDI extends AdcJumpInstruction {

	/**
	 * Returns a named instance that is disabled, has no definition and has empty assignment lists.
	 */
	public static AdcInst_UDI DefaultInstance() {
		AdcInst_UDI inst = new AdcInst_UDI("Create UDI Definition Instance");
		return inst;
	}

	private boolean enabled;
	/**
	 * Transient, so Java serialization carries only the name written by writeObject, and
	 * readObject looks the definition up again.
	 */
	private transient UDIDefinition udiDefinition;
	private List<UDITagAssignment> tagAssignments;
	private List<UDIDeviceAssignment> deviceAssignments;
	/**
	 * Transient, so readObject must recreate it; getStatusOperands asks it for the operands of
	 * each array tag.
	 */
	private transient ArrayStatusHandler.ArrayStatusBuffer arrayStatusBuffer;

	/*
	 * Serialization
	 */
	public AdcInst_UDI() {
		super();
		this.enabled = false;
		this.tagAssignments = new ArrayList<>();
		this.deviceAssignments = new ArrayList<>();
		this.arrayStatusBuffer = new ArrayStatusHandler.ArrayStatusBuffer();
	}

	public AdcInst_UDI(String name) {
		super(name);
		this.enabled = false;
		this.tagAssignments = new ArrayList<>();
		this.deviceAssignments = new ArrayList<>();
		this.arrayStatusBuffer = new ArrayStatusHandler.ArrayStatusBuffer();
	}

	/**
	 * Shares the definition reference but copies both assignment lists into new lists, so adding
	 * or removing assignments on the copy leaves the source's lists unchanged; the assignment
	 * objects themselves are shared.
	 */
	public AdcInst_UDI(AdcInst_UDI inst) {
		inst.copy(this);
		this.arrayStatusBuffer = new ArrayStatusHandler.ArrayStatusBuffer();
		this.enabled = inst.enabled;
		this.udiDefinition = inst.udiDefinition;
		this.tagAssignments = new ArrayList<>();
		tagAssignments.addAll(inst.getTagAssignments());
		this.deviceAssignments = new ArrayList<>();
		deviceAssignments.addAll(inst.getDeviceAssignments());
		init();
	}

	public boolean getEnable() {
		return enabled;
	}

	@XmlElement
	@XmlJavaTypeAdapter(UDIDefinitionAdapter.class)
	public UDIDefinition getUDIDefinition() {
		return udiDefinition;
	}

	@Override
	@XmlElement
	@XmlJavaTypeAdapter(AdcInst_UDI.TagAssignmentAdapter.class)
	public List<UDITagAssignment> getTagAssignments() {
		return tagAssignments;
	}

	@XmlElement
	@XmlJavaTypeAdapter(GenericXmlAdapter.class)
	public List<UDIDeviceAssignment> getDeviceAssignments() {
		return deviceAssignments;
	}

	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}

	public void setUDIDefinition(UDIDefinition udiDef) {
		this.udiDefinition = udiDef;
	}

	@SuppressWarnings("unused" /* used by JAXB */)
	public void setTagAssignments(List<UDITagAssignment> tagAssignments) {
		this.tagAssignments = tagAssignments;
	}

	public void setDeviceAssignments(List<UDIDeviceAssignment> deviceAssignments) {
		this.deviceAssignments = deviceAssignments;
	}

	public String getUDIName() {
		return (udiDefinition == null) ? null : udiDefinition.getName();
	}

	@Override
	public AdcInst_UDI clone() {
		return (AdcInst_UDI) super.clone();
	}

	@Override
	public String getInstructionName() {
		return "UDI";
	}

	public static class UDIDefinitionAdapter extends XmlAdapter<String, UDIDefinition> {

		@Override
		public UDIDefinition unmarshal(String udiName) {
			UDIDataManager manager = UDIDataManager.getInstance();
			// When the manager has UDIs loaded, the name is resolved against it; otherwise a new
			// definition carrying only the name is returned.
			return (manager.hasUDIs()) ? manager.getUDIDefinition(udiName) : new UDIDefinition(udiName);
		}

		@Override
		public String marshal(UDIDefinition udi) {
			// Only the name reaches the XML, and unmarshal turns it back into a definition.
			return udi.getName();
		}
	}

	public static class TagAssignmentAdapter extends GenericXmlAdapter {

		@Override
		public Object unmarshal(Object obj) {
			return super.unmarshal(obj);
		}

		@Override
		public Object marshal(Object obj) {
			// Skip assignments whose parameter is missing or deleted
			List<UDITagAssignment> assignments = ((List<?>) obj).stream()
					.map(o -> (UDITagAssignment) o)
					.filter(a -> a.getParamTag() != null && !a.getParamTag().isDeleted())
					.collect(Collectors.toList());
			// The filtered list is a new list, so the instruction's own assignments are not
			// changed by marshalling.
			return super.marshal(assignments);
		}
	}

	public String generateCode() {
		return "UDI";
	}

	public String getPeripheralAssignmentLabel(boolean isDevice) {
		return isDevice ? "Configured Device" : "Configured UDI Peripheral";
	}

	public UDIDeviceAssignment createDeviceIdAssignment(Peripheral peripheral, Object id) {
		return new UDILocalDevice(id, peripheral);
	}

	/**
	 * Compares by identity, so it matches only the same Peripheral object that update() set on the
	 * assignment; returns null when none matches.
	 */
	public UDIDeviceAssignment getDeviceAssignment(Peripheral peripheral) {
		return deviceAssignments.stream()
				.filter(dia -> (dia.getPeripheral() == peripheral))
				.findFirst()
				.orElse(null);
	}

	public void addDeviceAssignment(UDIDeviceAssignment deviceAssignment) {
		deviceAssignments.add(deviceAssignment);
	}

	public void removeDeviceAssignment(UDIDeviceAssignment deviceAssignment) {
		deviceAssignments.remove(deviceAssignment);
	}

	@Override
	public String getCustomHelpTopic() {
		return "UDI_INSTRUCTION";
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("\nAdcInst_UDI::");
		str.append(super.toString());
		return str.toString();
	}

	@Override
	public List<AdcDataOperand> getDataOperands() {
		// Unassigned parameters yield null operands and are dropped here.
		List<AdcDataOperand> assignedTags = tagAssignments.stream()
				.map(a -> a.getAssignedTag())
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(ArrayList::new));
		// Remove any fully qualified data operands when the root structure is
		// also present as a data operand
		Set<AdcAbstractTag> structs = assignedTags.stream()
				.map(op -> op.getTag())
				.filter(tag -> tag.isStructure())
				.collect(Collectors.toSet());
		// Drops members whose parent structure is itself an operand; e.g. with operands S and S.x,
		// where S is a structure, only S remains.
		assignedTags = assignedTags.stream()
				.filter(op -> !structs.contains(op.getTag().getParentTag()))
				.collect(Collectors.toList());
		// The inherited structure-name operand, when present, is appended after all tag operands.
		var structName = getStructureName();
		if (structName != null)
			assignedTags.add(structName);
		return assignedTags;
	}

	@Override
	public AdcDataOperand[] getStatusOperands() {
		int ndx, arrayNum;
		ndx = arrayNum = 0;
		List<AdcDataOperand> statusOps = new ArrayList<>();
		for (var tagAssignment : tagAssignments) {
			// at most 16 parameters are reported
			if (++ndx > 16)
				break;
			ParamTag paramTag = tagAssignment.getParamTag();
			var assignedOp = paramTag.isVisible()
					? tagAssignment.getAssignedTag()
					: null;
			if (assignedOp != null) {
				List<AdcDataOperand> leafOps = new ArrayList<>();
				var tag = assignedOp.getTag();
				if (!tag.isStructure()) // scalar variable
					leafOps.add(assignedOp);
				else { // structure variable
					// Visibility comes from the parameter's leaf list, but the operands come from
					// the assigned tag's leaves, matched by child name. Leaf order therefore
					// follows the assigned tag.
					var visibleNames = paramTag.getStructureLeafTags().stream()
							.filter(lt -> lt.isVisible()) // Are we tracking this leaf child tag?
															// If not, skip it
							.map(lt -> lt.getStructureChildName())
							.collect(Collectors.toSet());
					tag.getStructureLeafTags().stream()
							.filter(lt -> visibleNames.contains(lt.getStructureChildName()))
							.forEach(lt -> leafOps.add(new AdcDataOperand(lt)));
				}
				for (var leafOp : leafOps) { // marshall operand(s)
					if (!leafOp.getTag().isArrayTag())
						statusOps.add(leafOp);
					else
						Stream.of(arrayStatusBuffer.getArrayStatusOperands(arrayNum++, leafOp))
								.forEach(op -> statusOps.add(op));
				}
			}
		}
		return statusOps.toArray(AdcDataOperand[]::new);
	}

	@Override
	public LabeledAttributes getLabeledAttributes(AnalogyOptions options) {
		LabeledAttributes attr = super.getLabeledAttributes(options);
		// An empty string rather than null when no definition is set.
		String udiName = (udiDefinition == null) ? "" : udiDefinition.getName();
		attr.add("UDI Name", udiName);
		return attr;
	}

	@Override
	public List<TextualProperty> getTextualProperties(boolean f1, boolean f2) {
		return List.of(
				new TextualProperty("Name", getName(), f1, f2),
				new TextualProperty("UDI", getUDIName(), f1, f2));
	}

	@Override
	public ProgramSource getProgramSource() {
		return udiDefinition;
	}

	@Override
	public boolean existsProgramSource() {
		// Depends on the manager's list containing the current definition object; this turns false
		// once that object has been removed from the list.
		return UDIDataManager.getInstance().getUDIDefs().contains(udiDefinition);
	}

	@Override
	public Structure getStructure() {
		return udiDefinition;
	}

	@Override
	public boolean isSelfContained() { // UDIs are always self-contained
		return true;
	}

	@Override
	public String getDefinitionName() {
		return (udiDefinition != null) ? udiDefinition.getName() : "";
	}

	@Override
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		// Builds one HTML row per visible parameter, and an unassigned parameter shows an empty
		// tag cell.
		sb.append("<html><table cellspacing=0 cellpadding=0>");
		sb.append("<th>Parameters</th><th></th><th>Tags</th>");
		for (var udiTa : tagAssignments) {
			var tagOp = udiTa.getAssignedTag();
			var paramTag = udiTa.getParamTag();
			if (paramTag.isVisible()) {
				sb.append("<tr><td>")
						.append(paramTag.getTagName())
						.append("</td><td>&nbsp;&nbsp;</td><td>")
						.append((tagOp == null) ? "" : tagOp.getTagNameData())
						.append("</td></tr>");
			}
		}
		sb.append("</table></html>");
		return sb.toString();
	}

	@Override
	public void update() {
		UDIDataManager udiManager = UDIDataManager.getInstance();
		// The definition whose instructions include this one becomes frameSource; the result is
		// null when no definition contains it.
		UDIDefinition frameSource = udiManager.getUDIDefs().stream()
				.filter(o -> o.getInstructions(AdcInst_UDI.class).contains(this))
				.findFirst().orElse(null);
		update(udiManager, frameSource);
	}

	public void update(UDIDataManager udiManager, UDIDefinition frameSource) {
		// The refresh is skipped entirely while this static check is false or no definition is
		// set.
		if (UDIDefinition.isNotOpeningUDI()) {
			if (udiDefinition != null) {
				UDIDefinition source;
				// A definition object no longer in the manager's list is replaced by the one
				// registered under the same name, and the old object is kept when no such name
				// exists.
				if (!udiManager.getUDIDefs().contains(udiDefinition)) {
					source = udiManager.getUDIDefinition(udiDefinition.getName());
					if (source != null)
						udiDefinition = source;
				}
				// update tags
				var tagDictionary = udiDefinition.getActiveTagDictionary();
				for (var assignment : tagAssignments) {
					// Each parameter is looked up by name in the current dictionary; names that
					// are not found keep their old ParamTag.
					var paramTag = (ParamTag) tagDictionary.getTag(assignment.getParamTag().getTagName());
					if (paramTag != null) {
						assignment.setParamTag(paramTag);
					}
				}
				// update peripherals
				for (var assignment : deviceAssignments) {
					// Peripherals are rebound by name. The assigned device is re-resolved by name
					// only when a containing definition (frameSource) exists.
					var peripheral = udiDefinition.getPeripheral(assignment.getPeripheral().getName());
					if (peripheral != null) {
						assignment.setPeripheral(peripheral);
						var device = assignment.getAssignedDevice();
						if (frameSource != null) {
							if (device != null) {
								assignment.setAssignedDevice(frameSource.getPeripheral(device.getName()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Re-resolves the frame's parameters against this instruction's program source, and does
	 * nothing when no frame is cached.
	 */
	public void updateParamFrame() {
		var paramFrame = this.getParamFrame();
		if (paramFrame != null) {
			paramFrame.updateParams(this, AdcJumpInstruction::getProgramSource);
		}
	}

	/*
	 * Custom serialization
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// Written after the default fields, so readObject must read it in the same position; an
		// empty string stands for no definition.
		String udiName = (udiDefinition == null) ? "" : udiDefinition.getName();
		s.writeUTF(udiName);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		String udiName = s.readUTF();
		// Default deserialization leaves transient fields null, so the buffer is recreated here.
		arrayStatusBuffer = new ArrayStatusHandler.ArrayStatusBuffer();
		if (udiName != null && !udiName.isEmpty()) {
			UDIDefinition udiDef = UDIDataManager.getUDIDefinitionFromContext(udiName);
			if (udiDef == null)
				throw new InvalidObjectException("UDI '" + udiName + "' does not exist");
			// Validate udi params
			var paramList = tagAssignments.stream()
					.map(ta -> ta.getParamTag())
					.filter(param -> !param.isDeleted() && param.getScope() != ParamTag.Scope.LOCAL)
					.collect(Collectors.toList());
			paramList.removeAll(udiDef.getAssignableParams());
			if (!paramList.isEmpty()) // defined-params don't match tagdb params
				throw new InvalidObjectException("Parameters of UDI '" + udiName + "' do not match");
			// Set only after validation passes; with an empty name the definition stays null.
			udiDefinition = udiDef;
		}
	}
}
