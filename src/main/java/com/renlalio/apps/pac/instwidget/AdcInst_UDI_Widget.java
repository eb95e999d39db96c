/*
 * Shows one UDI instruction's parameter bindings in a four-column table: each visible parameter of
 * its definition beside its live value, and the operand assigned to it beside that operand's
 * value. refreshTable rebuilds the rows from the current definition and the instruction's tag
 * assignments, while a custom cell in column 1 reads the live parameter value from the
 * instruction's parameter frame on each refresh. getTitle builds the title from the definition and
 * instruction names.
 */
package com.renlalio.apps.pac.instwidget;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Widget for displaying and editing UDI definition instances.
 * Displays parameter names, assigned parameters, and values
 * in a ParamTable.
 */
public class AdcInst_UDI_Widget extends InstructionWidgetBase {

  private ParamTable paramTable = new ParamTable();

  /**
   * Create the widget with the default title.
   */
  public AdcInst_UDI_Widget() {
    this("Create UDI Definition Instance");
  }

  /**
   * Create the widget with a specific title.
   */
  public AdcInst_UDI_Widget(String string) {
    super(string);
    
    // Create parameter table with 4 columns: Parameter, Value, Assigned, Value
    paramTable.setColumnNames(new String[] { "Parameter", "Value", "Assigned", "Value" });
    
    // Column 1 shows the monitored value of the parameter
    paramTable.setCellFactories(Map.of(
        Integer.valueOf(1), (Supplier<MonitorValueLabel>) () -> new MonitorValueLabel() {
            @Override
            public void refresh() {
                // Hidden cells and cells without a parameter are skipped; otherwise the value is
                // looked up again on every refresh from the widget's current instruction.
                if (!isVisible() || item == null) {
                    return;
                }
                
                // Get the monitor value for the parameter
                AdcJumpInstruction.ParamFrame frame = ((AdcInst_UDI) AdcInst_UDI_Widget.this.instruction).getParamFrame();
                // A missing frame or a missing value shows as blank text rather than leaving
                // earlier text in place.
                AdcDataType monitorValue = frame == null ? null : frame.getMonitorValue((ParamTag) item);
                setText(monitorValue == null ? "" : monitorValue.toString());
            }
        }
    ));
    
    add(paramTable, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  String getTitle() {
    AdcInst_UDI udiInst = (AdcInst_UDI)instruction;
    UDIDefinition udiDef = udiInst.getUDIDefinition();
    String udiDefName;
    // With a definition named Mixer and an instruction named M1 the title text becomes Mixer [M1];
    // since that never equals the bare definition name, it is rebuilt on every call while a
    // definition exists, and left unchanged when there is none.
    if (udiDef != null && !background.equals(udiDefName = udiDef.getName())) {
        background = udiDefName + " [" + udiInst.getName() + "]";
    }
    return super.getTitle();
  }

  @Override
  protected void refreshTable(boolean force) {
    // Cleared first, so a failure below shows only the rows gathered before it, not rows from an
    // earlier refresh.
    paramTable.clear();
    List operands = new ArrayList<>();
    List assigneds = new ArrayList<>();

    AdcInst_UDI udiInst = (AdcInst_UDI)instruction;
    
    try {
        // Get the UDI definition to fetch its parameters
        UDIDataManager udiDataManager = UDIDataManager.getInstance();
        // The definition is fetched again by name from the UDIDataManager singleton, so its
        // current parameter list is used; if the instruction has no definition, the resulting
        // exception is caught below and the table shows no rows.
        UDIDefinition udiDef = udiDataManager.getUDIDefinition(udiInst.getUDIDefinition().getName());
    
        // Build a map of parameter names to their tag assignments
        Map paramToAssignmentMap = udiInst.getTagAssignments()
            .stream()
            .filter(assignment -> assignment.getAssignedTag() != null)
            .collect(Collectors.toMap(
                assignment -> assignment.getParamTag().getName(),
                assignment -> Map.entry(assignment.getParamTag(), assignment.getAssignedTag())
            ));
        
        // Iterate through all parameters in the UDI definition
        if (udiDef != null) {
            // Assignments without an assigned tag were left out of the name map, and two
            // assignments for the same parameter name make Collectors.toMap throw, which also ends
            // with an empty table. Deleted and structure parameters get no row.
            for (ParamTag paramTag : udiDef.getVisibleParams()) {
                if (paramTag.isDeleted() || paramTag.isStructure()) {
                    continue;
                }
                
                // Check if this parameter has a tag assignment
                Map.Entry assignment = (Map.Entry) paramToAssignmentMap.get(paramTag.getName());
                // Only assigned parameters add rows, and each adds to both lists together, so
                // index i of operands and of assigneds describe the same row.
                if (assignment != null) {
                    operands.add(new AdcDataOperand(paramTag));
                    
                    AdcDataOperand assignedOperand = (AdcDataOperand) assignment.getValue();
                    assigneds.add(assignedOperand == null ? null : resolveOperand(assignedOperand));
                }
            }
        }
        
    } catch (Exception e) {
        // Show whatever rows were collected before the failure
    }

    // Parameters fill columns 0 and 1, and their assigned operands fill columns 2 and 3.
    paramTable.setOperands(0, 1, operands, this, force);
    paramTable.setOperands(2, 3, assigneds, this, force);
  }

  @Override
  public void resetContent() {
    paramTable.resetContent();
  }

}
