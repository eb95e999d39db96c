/*
 * Editor for the statistics instruction: a one-column table of numeric inputs, a numeric output, a
 * choice of six statistics, and two optional thresholds that drop values below or above a limit.
 * The constructor builds the components, configures the output and threshold fields, attaches
 * operand editors to the input column, maps the statistic buttons to values 0 to 5 and registers
 * each control under its variable name. The threshold check boxes call back into this editor to
 * enable or disable their fields. verify requires at least two inputs, and getActiveOperands
 * leaves out a threshold whose box is unchecked.
 */
package com.renlalio.apps.pac.editor.instruction;

import com.renlalio.apps.grid.GridEditor;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import unnamed.CommentField;
import unnamed.DataType;
import unnamed.DataTypeSpec;
import unnamed.DependentCheckBox;
import unnamed.DependentControl;
import unnamed.OperandControl;
import unnamed.OperandField;
import unnamed.OperandTable;

/**
 * Statistics (DSTAT)
 *
 * 1. Data Table to operate on.
 * 2. Output to store result into.
 * 3. Statistic option to perform (Sum, Min, Max, Average, Median, Standard Deviation).
 * 4. Ignore values less than threshold.
 * 5. Ignore values greater than threshold.
 *
 */
public class AdcInst_DSTAT_Editor extends InstructionEditor implements ActionListener 
{
    private JRadioButton averageButton;
    private CommentField commentField;
    private OperandTable inputTable;
    private JRadioButton maxButton;
    private JRadioButton medianButton;
    private JRadioButton minButton;
    private OperandField outputField;
    private OperandField ignoreGreaterField;
    private OperandField ignoreLessField;
    private DependentCheckBox ignoreLessCheck;
    private DependentCheckBox ignoreGreaterCheck;
    private JRadioButton stdDevButton;
    /**
     * Holds the six statistic radio buttons; it is created first in initComponents.
     */
    private unnamed.DependentButtonGroup statTypeGroup;
    private JRadioButton sumButton;
    private JPanel statTypePanel;
	
	/**
	 * initComponents must run first, because it creates every field used below.
	 */
	public AdcInst_DSTAT_Editor(GridEditor grid, AdcInstruction inst)
	{
		super(grid, inst);
		
		initComponents();
                commentField.setEditor(this);
                
                // The threshold and output fields are created in initComponents without a data
                // context, so they are configured here with number-in and number-out types and
                // given display names.
                ignoreLessField.configure(dataContext, new DataTypeSpec(DataType.NUMBER_IN));
                ignoreLessField.setName("Ignore Less Than Values");
                ignoreGreaterField.configure(dataContext, new DataTypeSpec(DataType.NUMBER_IN));
                ignoreGreaterField.setName("Ignore Greater Than Values");
                outputField.configure(dataContext, new DataTypeSpec(DataType.NUMBER_OUT));
                outputField.setName("Output");
                
		setupInputColumns(inst);

		// Sum, Min, Max, Average, Median and Standard Deviation map to 0 through 5 in the order of
		// the list below.
		Integer[] valueDependStatType = {0,
										1,
										2,
										3,
										4,
										5};
		
		List<JRadioButton> v1 = Arrays.asList(sumButton, minButton, maxButton, averageButton, medianButton, stdDevButton);
		statTypeGroup.setButtonValues(v1, Arrays.asList(valueDependStatType));
		
		// The names and controls are parallel lists: each name sits at the same index as its
		// control, so the threshold check box goes with its "Use...Opt" name and the field goes
		// with its value name.
		List<String> dependVars = Arrays.asList("Comment",
													"InputTable",
													"Output",
													"StatType",
													"UseLessThanOpt",
													"IgnoreLessThanValue",
													"UseGreaterThanOpt",
													"IgnoreGreaterThanValue");

		List<DependentControl> dependCtlAlls = Arrays.asList(commentField,
													inputTable,
													outputField,
													statTypeGroup,
													ignoreLessCheck,
													ignoreLessField,
													ignoreGreaterCheck,
													ignoreGreaterField);
		
		registerDependentControls(dependVars, dependCtlAlls);
                
                // Both boxes share this editor's actionPerformed, which re-reads both boxes.
                ignoreLessCheck.addActionListener(this);
                ignoreGreaterCheck.addActionListener(this);
                // Run once here so the threshold fields start enabled or disabled to match the
                // boxes, not only after the first click.
                updateThresholdFields();
		
		pack();
	}
        
        /**
         * The input table is the only table in this editor.
         */
        @Override
        protected Collection<? extends JTable> getTableList() {
            return Arrays.asList(inputTable);
        }

    /**
     * Fails with a message unless the input column holds at least two operands; the output and
     * thresholds are not checked here.
     */
    @Override
    protected boolean verify()
    {
        boolean success = false;

        // For example, one filled input row fails, and two filled rows pass.
        if (inputTable.getColumnOperands(0).size() >= 2)
        {
            success = true;
        }
        else
            JOptionPane.showMessageDialog(this, "A minimum of two input entries is required", "Error", JOptionPane.ERROR_MESSAGE);

        return success;
    }

    
    /**
     * The output is always included, and each threshold field is included only while its check box
     * is selected.
     */
    @Override
    protected Collection<OperandControl> getActiveOperands()
    {
        List<OperandControl> controls = new ArrayList<>();
        controls.add(outputField);
        
        if (ignoreLessCheck.isSelected())
            controls.add(ignoreLessField);
        if (ignoreGreaterCheck.isSelected())
            controls.add(ignoreGreaterField);
        
        return controls;
    }
    
    /**
     * Unlike getActiveOperands, this returns both threshold fields whether or not they are
     * checked, then every operand in the input column.
     */
    @Override
    public Collection<OperandControl> getOperands() {
        ArrayList<OperandControl> list = new ArrayList<>();
        list.add(outputField);
        list.add(ignoreLessField);
        list.add(ignoreGreaterField);
        list.addAll(inputTable.getColumnOperands(0));
        
        return list;
    }

	/**
	 * The single input column takes NUMBER_IN operands, and only one row can be selected at a
	 * time.
	 */
	private void setupInputColumns(AdcInstruction instruction)
	{
				
		DependentControl[] newCols={
			new OperandField(dataContext, new DataTypeSpec(DataType.NUMBER_IN))
		};
		
		inputTable.setColumnControls(newCols);
		inputTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}       

    /**
     * Each field's enabled state simply follows its box; the stored values are left as they are.
     */
    private void updateThresholdFields() {
        ignoreLessField.setEnabled(ignoreLessCheck.isSelected());
        ignoreGreaterField.setEnabled(ignoreGreaterCheck.isSelected());
    }

        /**
         * Any action from a DependentCheckBox triggers the refresh, whichever of the two boxes
         * fired it.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() instanceof DependentCheckBox) {
                updateThresholdFields();
            }
        }
	
/**
 * Lays out the input table in column 0 over rows 0–1, the output label and field to its right, the
 * statistic buttons across row 2, the thresholds in rows 3–4 and the comment in row 5.
 */
private void initComponents()
{
  java.awt.GridBagConstraints gridBagConstraints;

  statTypeGroup = new unnamed.DependentButtonGroup();
  JLabel jLabel1;
  JScrollPane jScrollPane1;

  setLayout(new java.awt.GridBagLayout());

  inputTable = new OperandTable();
  // The input table has 16 empty rows and one column.
  inputTable.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null},
          {null}
      },
      new String [] {
          "Input"
      }
  ));

  jScrollPane1 = new JScrollPane();
  // The scroll pane's fixed 170 x 290 size sets how much of the 16-row table is visible.
  jScrollPane1.setPreferredSize(new java.awt.Dimension(170, 290));

  jScrollPane1.setViewportView(inputTable);

  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 0;
  gridBagConstraints.gridheight = 2;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
  add(jScrollPane1, gridBagConstraints);

  jLabel1 = new JLabel();
  jLabel1.setText("Output");
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 1;
  gridBagConstraints.gridy = 0;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
  gridBagConstraints.insets = new java.awt.Insets(0, 20, 5, 5);
  add(jLabel1, gridBagConstraints);

  outputField = new OperandField();
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 2;
  gridBagConstraints.gridy = 0;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
  add(outputField, gridBagConstraints);

  // A left-aligned flow panel with no gaps; the 10-pixel struts between buttons supply the
  // spacing.
  statTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

  sumButton = new JRadioButton();
  sumButton.setText("Sum");
  statTypePanel.add(sumButton);
  statTypeGroup.add(sumButton);
  sumButton.setBorder(null);
  sumButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  statTypePanel.add(Box.createHorizontalStrut(10));

  minButton = new JRadioButton();
  minButton.setText("Min");
  statTypePanel.add(minButton);
  statTypeGroup.add(minButton);
  minButton.setBorder(null);
  minButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  statTypePanel.add(Box.createHorizontalStrut(10));

  maxButton = new JRadioButton();
  maxButton.setText("Max");
  statTypePanel.add(maxButton);
  statTypeGroup.add(maxButton);
  maxButton.setBorder(null);
  maxButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  statTypePanel.add(Box.createHorizontalStrut(10));

  averageButton = new JRadioButton();
  averageButton.setText("Average");
  statTypePanel.add(averageButton);
  statTypeGroup.add(averageButton);
  averageButton.setBorder(null);
  averageButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  statTypePanel.add(Box.createHorizontalStrut(10));

  medianButton = new JRadioButton();
  medianButton.setText("Median");
  statTypePanel.add(medianButton);
  statTypeGroup.add(medianButton);
  medianButton.setBorder(null);
  medianButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  statTypePanel.add(Box.createHorizontalStrut(10));

  stdDevButton = new JRadioButton();
  stdDevButton.setText("Standard Deviation");
  statTypePanel.add(stdDevButton);
  statTypeGroup.add(stdDevButton);
  stdDevButton.setBorder(null);
  stdDevButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  // The statistic panel spans all three columns of row 2.
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 2;
  gridBagConstraints.gridwidth = 3;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
  add(statTypePanel, gridBagConstraints);

  // These names are the components' own, separate from the variable names used for registration.
  ignoreLessCheck = new DependentCheckBox("Ignore Values Less Than");
  ignoreLessCheck.setName("IgnoreLess");
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 3;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
  add(ignoreLessCheck, gridBagConstraints);

  ignoreLessField = new OperandField();
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 1;
  gridBagConstraints.gridy = 3;
  gridBagConstraints.gridwidth = 2;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
  add(ignoreLessField, gridBagConstraints);

  ignoreGreaterCheck = new DependentCheckBox("Ignore Values Greater Than");
  ignoreGreaterCheck.setName("IgnoreGreater");
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 4;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
  add(ignoreGreaterCheck, gridBagConstraints);

  ignoreGreaterField = new OperandField();
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 1;
  gridBagConstraints.gridy = 4;
  gridBagConstraints.gridwidth = 2;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
  gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
  add(ignoreGreaterField, gridBagConstraints);

  // The comment fills the full width of the last row.
  commentField = new CommentField();
  gridBagConstraints = new java.awt.GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 5;
  gridBagConstraints.gridwidth = 3;
  gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
  gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
  gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 5);
  add(commentField, gridBagConstraints);

}


}
