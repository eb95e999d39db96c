/*
 * Shows a form that edits an existing UDI definition, or creates a new one when definitions[0] is
 * null. buildUi lays the fields out in a two-column GridBagLayout and fills each change-tracking
 * field from the definition. The OK button calls apply, which checks which fields changed, asks
 * for authentication when an existing UDI's security key changes, and validates the name. For an
 * existing UDI it records the rename, a DefinitionEdit, the comment update and any SecurityKeyEdit
 * as one undo group; for a new UDI it builds the definition and stores it back into the shared
 * array.
 */
package unnamed;

import com.renlalio.apps.pac.undoedits.SecurityKeyEdit;
import com.renlalio.apps.pac.undoedits.UndoEditBase;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.EditorDialog;
import com.renlalio.apps.ui.LimitedDocument;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.udi.UDISecurityContext;
import com.renlalio.common.model.udi.UDISecurityKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.border.LineBorder;

public class UDIDefinitionEditPanel extends JPanel {
	// Array used to support UDI definition creation and modification.  When creating
	// a new UDI array[0] will be null, however after constructing the new UDI it will
	// hold the new definition.
	private UDIDefinition[] definitions;

	private TextInputField nameField;
	private JRadioButton ladderButton = new JRadioButton("Ladder");
	private JRadioButton structuredTextButton = new JRadioButton("Structured Text");
	private TextAreaField revisionNoteArea;
	private TextInputField authorField;
	private TextAreaField commentArea;
	private VersionSpinner minorVersionSpinner;
	private VersionSpinner majorVersionSpinner;
	private LadderScrollPane securityKeyBox;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;
	private TextInputField suffixField;

	/**
	 * Represents an edit to a UDI's properties (revision note, author, version and version suffix)
	 */
	private static class DefinitionEdit extends UndoEditBase {
		private UDIDefinition definition;
		/**
		 * Each array holds the pair {old, new}; undo writes index 0 back to the definition and
		 * redo writes index 1.
		 */
		private String[] revisionNotes;
		private String[] authors;
		private int[] majorVersions;
		private int[] minorVersions;
		private String[] versionSuffixes;
		/**
		 * Chosen by the caller from only the revision note, author, version and suffix fields, so
		 * an edit that touches only the comment or name stays non-significant.
		 */
		private boolean significant;
		/**
		 * Construct a new {@link DefinitionEdit} to undo/redo a definition's versioning/author/revision note changes
		 * 
		 * @param anySignificantFieldChanged At least 1 of the field values has changed, so the edit should be significant.  Changes to non-significant fields
		 * like {name|comment|security key} are handled elsewhere and are not considered here.
		 * @param definition UDIDefinition to manage
		 * @param newRevisionNote Edits to revision note 
		 * @param newAuthor Edits to author 
		 * @param newMajor Edits to major version
		 * @param newMinor Edits to minor version
		 * @param newSuffix Edits to version suffix
		 */
		DefinitionEdit(boolean anySignificantFieldChanged, UDIDefinition definition, String newRevisionNote, String newAuthor,
				int newMajor, int newMinor, String newSuffix) {
			this.definition = definition;
			this.significant = anySignificantFieldChanged;
			this.revisionNotes = new String[] {definition.getRevisionNote(), newRevisionNote};
			this.authors = new String[] {definition.getAuthor(), newAuthor};
			// A null version is stored as 0, so undoing on a definition that had no major version
			// sets it to 0 rather than back to null.
			int oldMajor = definition.getMajorVersion() == null ? 0 : definition.getMajorVersion();
			int oldMinor = definition.getMinorVersion() == null ? 0 : definition.getMinorVersion();
			this.majorVersions = new int[] {oldMajor, newMajor};
			this.minorVersions = new int[] {oldMinor, newMinor};
			this.versionSuffixes = new String[] {definition.getVersionSuffix(), newSuffix};
		}

		@Override
		public boolean isSignificant() {
			return this.significant;
		}

		@Override
		public void undo() {
			// Restores only these five properties; name, comment and security key are reverted by
			// their own edits in the same group.
			definition.setRevisionNote(revisionNotes[0]);
			definition.setAuthor(authors[0]);
			definition.setMajorVersion(majorVersions[0]);
			definition.setMinorVersion(minorVersions[0]);
			definition.setVersionSuffix(versionSuffixes[0]);
		}

		@Override
		public void redo() {
			definition.setRevisionNote(revisionNotes[1]);
			definition.setAuthor(authors[1]);
			definition.setMajorVersion(majorVersions[1]);
			definition.setMinorVersion(minorVersions[1]);
			definition.setVersionSuffix(versionSuffixes[1]);
		}
	}

	/**
	 * Create a UDI Definition Panel.  Used for editing an existing UDI or for creating a new UDI.
	 * 
	 * @param dlg EditorDialog constructing this panel
	 * @param definitions When editing an existing UDI the UDI will be referenced array[0] and array[0] may not be null
	 * when creating a new UDI array[0] must be null - after constructing the new UDI it will be referenced array[0].
	 */
	public UDIDefinitionEditPanel(EditorDialog dlg, UDIDefinition[] definitions) {
		this.definitions = definitions;
		buildUi(dlg);
	}
	/**
	 * Validate input values; makes any necessary edits and returns true if the editing can be finalized.
	 * 
	 * @return True if edits were accepted (passed validation) and changes were applied 
	 */
	boolean apply() {
		// Returns true with no side effects when an existing UDI has no changed field. It returns
		// false, which keeps the dialog open, only on failed key authentication or a rejected
		// name.
		UDIDefinition definition = definitions[0];
		boolean newUDI = (definition == null);
		// check if any value has changed:
		if (newUDI
				|| nameField.isValueChanged()
				|| commentArea.isValueChanged()
				|| majorVersionSpinner.isValueChanged()
				|| minorVersionSpinner.isValueChanged()
				|| revisionNoteArea.isValueChanged()
				|| authorField.isValueChanged()
				|| securityKeyBox.isValueChanged()
				|| suffixField.isValueChanged()) {
			// if security key changed check if the user is authorized for this key (if authorization required)
			if (securityKeyBox.isValueChanged()) {
				UDISecurityKey newKey = (UDISecurityKey)securityKeyBox.getSelectedItem();
				// New UDIs skip the authorization check, so a key can be assigned at creation
				// without authenticating; an existing UDI needs the key already authorized or a
				// successful authentication dialog.
				if (!newUDI && !UDISecurityContext.isKeyAuthorized(newKey)){
					KeyAuthenticationDialog dlg = new KeyAuthenticationDialog(AppContext.getParentFrame(), definition.getName(), newKey);
					if (!dlg.authenticate()) {
						JOptionPane.showMessageDialog(this, "The security key cannot be changed without authentication.",
								"Authentication Failed", JOptionPane.ERROR_MESSAGE);
						// Returning here, before any undo group is opened, means nothing has been
						// changed yet when authentication fails.
						return false;
					}
				}
			}
			// verify that name is valid (user can set same value)
			final String newName = nameField.getText();
			final LibraryManager libraryManager = LibraryManager.getInstance();
			// The name is checked only when it is new or edited, so an existing UDI keeping its
			// own name is not re-validated.
			if ((newUDI || nameField.isValueChanged()) && !libraryManager.validateName(newName)) {
				// invalid rename
				return false;
			}
			// save name change even if editing an existing UDI
			if (!newUDI) {
				// Everything up to endGroup is grouped. A validation failure must happen before
				// this point, because no return path exists between beginGroup and endGroup.
				UndoManager.beginGroup();
				// rename is called for every existing-UDI apply, even when the name field is
				// unchanged.
				libraryManager.rename(definition, newName);
				// edit the definition fields excluding name to support undo.
				final DefinitionEdit editEditor = new DefinitionEdit(Stream.of(new JComponent[] {
						revisionNoteArea, authorField,
						majorVersionSpinner, minorVersionSpinner, suffixField})
						.anyMatch(field -> ((ChangeTrackable)field).isValueChanged()), 
						// edits to comment do not create a new revision - leave significant as "false":
						definition,
						(String)revisionNoteArea.getValue(),
						(String)authorField.getValue(),
						((Integer)majorVersionSpinner.getValue()).intValue(),
						((Integer)minorVersionSpinner.getValue()).intValue(),
						(String)suffixField.getValue());
				UndoManager.add(editEditor);
				// Runs after rename, so the comment is stored under whatever name the definition
				// reports once the rename has run.
				UDIDataManager.getInstance().updateStructComment(definition.getName(), commentArea.getText());
				if (securityKeyBox.isValueChanged()) {
					// record the security key change so it can be undone
					UndoManager.add(new SecurityKeyEdit(definition.getName(), definition.getSecurityKey(),
							(UDISecurityKey)securityKeyBox.getSelectedItem()));
				}
				UndoManager.endGroup();
			} else {
				// Ladder type builds a plain UDIDefinition, otherwise a StructuredTextUDI. Both
				// start with an empty name that setName replaces just below.
				UDIDefinition newDefinition =
						ladderButton.isSelected() ? new UDIDefinition("", true) : new StructuredTextUDI("");
				// Storing into the caller's array is how the created definition is handed back.
				// The fields are then filled in on that same object.
				definitions[0] = newDefinition;
				newDefinition.setName(newName);
				newDefinition.setComment(commentArea.getText());
				newDefinition.setRevisionNote(revisionNoteArea.getText());
				newDefinition.setAuthor(authorField.getText());
				newDefinition.setMajorVersion(((Integer)majorVersionSpinner.getValue()).intValue());
				newDefinition.setMinorVersion(((Integer)minorVersionSpinner.getValue()).intValue());
				newDefinition.setVersionSuffix(suffixField.getText());
				newDefinition.setSecurityKey((UDISecurityKey)securityKeyBox.getSelectedItem());
			}
		}
		return true;
	}
	/**
	 * Initialize the UI components.  Input values are initialized from the {@link #definitions} parameters.
	 * 
	 * @param dlg {@link EditorDialog} instance
	 */
	private void buildUi(EditorDialog dlg) {
		// Every field below is seeded from this definition, or with defaults when it is null, and
		// apply later compares against those seeded values.
		UDIDefinition definition = definitions[0];
		boolean newUDI = (definition == null);
		
		// panel properties:
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		// Labels go in column 0 anchored EAST and inputs in column 1 anchored WEST. Each row ends
		// by resetting gridx to 0 and incrementing gridy.
		gc.gridy = 0;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(3, 3, 3, 3);
		gc.ipady = 4;

		// name prompt:
		JLabel nameLabel = new JLabel("Name");
		this.add(nameLabel, gc);
		
		// define the nameField, add it to the panel and initialize its properties:
		nameField = new TextInputField();
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		this.add(nameField, gc);
		nameField.setColumns(34);
		nameField.setMaxLength(32);
		// Seeds the field with the existing name, or an empty string for a new UDI.
		nameField.setNewValue(newUDI ? "" : definition.getName());
		nameField.setBorder(new LineBorder(Color.LIGHT_GRAY));
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		
		// program type prompt:
		JLabel ptypeLabel  = new JLabel("Program Type");
		this.add(ptypeLabel, gc);
		JPanel ptypePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		this.add(ptypePanel, gc);
		ladderButton.setMargin(new Insets(4, 0, 0, 0));
		ptypePanel.add(ladderButton);
		structuredTextButton.setMargin(new Insets(4, 0, 0, 0));
		ptypePanel.add(structuredTextButton);
		// define button group (ladder/structured text) and initialize selection; always selected when
		// editing existing - only used if creating a new UDI:
		ButtonGroup bg = new ButtonGroup();
		bg.add(ladderButton);
		bg.add(structuredTextButton);
		((newUDI || definition.isLadderType()) ? ladderButton : structuredTextButton)
			.setSelected(true);
		// The type can only be picked while creating; for an existing UDI both buttons are
		// disabled, so the selection is display-only.
		Stream.of(ladderButton, structuredTextButton)
			.forEach(b -> b.setEnabled(newUDI));
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.NORTHEAST;
		
		//definition comment area:
		JLabel commentLabel = new JLabel("Comment");
		this.add(commentLabel, gc);
		
		JScrollPane commentScroll = new JScrollPane();
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		// The comment and revision note rows get weight 1 and fill both ways, so they take up
		// extra space when the dialog is resized. The rows after each reset weights and fill to
		// 0/NONE.
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1d;
		gc.weightx = 1d;
		add(commentScroll, gc);
		commentScroll.setPreferredSize(new Dimension(420, 100));
		commentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		commentArea = new TextAreaField();
		commentArea.setColumns(20);
		commentArea.setRows(3);
		commentScroll.setViewportView(commentArea);
		commentArea.setNewValue(newUDI ? "" : definition.getComment());
		commentArea.setCaretPosition(0);
		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		((LimitedDocument)commentArea.getDocument()).setMaxLength(1024);
	
		// version / revision:
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.weighty = 0d;
		gc.weightx = 0d;
		// The version row drops the internal vertical padding. It is restored to 4 at the end of
		// the row for the following rows.
		gc.ipady = 0;
		JLabel versionLabel = new JLabel("Revision");
		this.add(versionLabel, gc);
		JPanel versionPanel = new JPanel();
		versionPanel.add(Box.createHorizontalStrut(5));
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		this.add(versionPanel, gc);
		versionPanel.add(new JLabel("Major"));
		majorVersionSpinner = new VersionSpinner();
		versionPanel.add(majorVersionSpinner);
		// A new UDI starts with a null version here, while apply reads the spinner value as an
		// Integer.
		majorVersionSpinner.setNewValue(newUDI ? null : definition.getMajorVersion());
		// Versions are limited to 0 to 9999.
		majorVersionSpinner.setMax(9999);
		majorVersionSpinner.setMin(0);
		// The "#" pattern shows digits without grouping, so 1234 displays as "1234" rather than
		// "1,234".
		JSpinner.NumberEditor majorEditor = new JSpinner.NumberEditor(majorVersionSpinner, "#");
		majorVersionSpinner.setEditor(majorEditor);
		versionPanel.add(Box.createHorizontalStrut(5));
		versionPanel.add(new JLabel("Minor"));
		minorVersionSpinner = new VersionSpinner();
		versionPanel.add(minorVersionSpinner);
		minorVersionSpinner.setNewValue(newUDI ? null : definition.getMinorVersion());
		minorVersionSpinner.setMax(9999);
		minorVersionSpinner.setMin(0);
		JSpinner.NumberEditor minorEditor = new JSpinner.NumberEditor(minorVersionSpinner, "#");
		minorVersionSpinner.setEditor(minorEditor);
		versionPanel.add(Box.createHorizontalStrut(5));
		versionPanel.add(new JLabel("Suffix"));
		suffixField = new TextInputField();
		versionPanel.add(suffixField);
		suffixField.setColumns(15);
		suffixField.setMaxLength(32);
		suffixField.setNewValue(newUDI ? "" : definition.getVersionSuffix());
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.NORTHEAST;
		gc.ipady = 4;
		
		// long comment field
		JLabel longCommentLabel = new JLabel("Revision Note");
		this.add(longCommentLabel, gc);
				
		JScrollPane longCommentScroll = new JScrollPane();
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 1d;
		gc.weightx = 1d;
		add(longCommentScroll, gc);
		longCommentScroll.setPreferredSize(new Dimension(420, 100));
		longCommentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		revisionNoteArea = new TextAreaField();
		revisionNoteArea.setColumns(20);
		revisionNoteArea.setRows(3);			
		revisionNoteArea.setLineWrap(true);
		revisionNoteArea.setWrapStyleWord(true);
		// Unlike name, comment and suffix, which get an empty string, the revision note and author
		// are seeded with null for a new UDI.
		revisionNoteArea.setNewValue(newUDI ? null : definition.getRevisionNote());
		revisionNoteArea.setCaretPosition(0);
		((LimitedDocument)revisionNoteArea.getDocument()).setMaxLength(1024);
		longCommentScroll.setViewportView(revisionNoteArea);

		// author
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.weighty = 0d;
		gc.weightx = 0d;
		JLabel authorLabel = new JLabel("Author");
		this.add(authorLabel, gc);
		authorField = new TextInputField();
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		this.add(authorField, gc);
		authorField.setColumns(34);
		authorField.setMaxLength(64);
		authorField.setNewValue(newUDI ? null : definition.getAuthor());
		authorField.setCaretPosition(0);
		authorField.setBorder(new LineBorder(Color.LIGHT_GRAY));
		gc.gridx = 0;
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		
		// security key prompt:
		JLabel securityKeyLabel = new JLabel("Security Key");
		this.add(securityKeyLabel, gc);
		JPanel skPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		securityKeyBox = new LadderScrollPane();
		skPanel.add(securityKeyBox);
		JButton manageBtn =
				new JButton((ImageIcon)ActionManager.getInstance().getValue(Action.SMALL_ICON));
		manageBtn.setToolTipText("Manage UDI Security Keys");
		// After the key-management action runs, the key list is rebuilt and the selection is reset
		// to the definition's stored key, or NONE for a new UDI. Any key chosen earlier in this
		// dialog is replaced.
		manageBtn.addActionListener(ev -> {
			// let the user manage the keys, then reload the key list
			ActionManager.getInstance().reset(null);
			securityKeyBox.setKeys(
					Stream.of(
							List.of(UDISecurityKey.NONE),
							UDISecurityContext.getInstance().getAllKeys())
					.flatMap(Collection::stream)
					.toList());
			securityKeyBox.setNewValue(definition != null ? definition.getSecurityKey() : UDISecurityKey.NONE);
		});
		skPanel.add(manageBtn);
		gc.gridx++;
		gc.anchor = GridBagConstraints.WEST;
		gc.ipadx = 0;
		this.add(skPanel, gc);
		// NONE is always put first, followed by every key from the security context; keys [A, B]
		// give the list [NONE, A, B].
		securityKeyBox.setKeys(
				Stream.of(
						List.of(UDISecurityKey.NONE),
						UDISecurityContext.getInstance().getAllKeys())
				.flatMap(Collection::stream)
				.toList());
		// select the definition's key, or the default key for a new UDI:
		securityKeyBox.setNewValue(newUDI ? UDISecurityKey.NONE : definition.getSecurityKey());
		
		// ok/cancel/help buttons:
		JPanel btnPanel = new JPanel(new GridLayout(1, 0, 5, 0));
		// gridx is still 1 from the security key row, so the button row sits in the input column,
		// right-aligned.
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		gc.ipadx = 0;
		this.add(btnPanel, gc);

		okButton = new JButton("OK");
		btnPanel.add(okButton);
		dlg.registerButton(okButton);
		// The dialog is marked applied and closed only when apply succeeds; otherwise it stays
		// open with the user's input intact.
		okButton.addActionListener(ev ->
			{
				if (apply())
				{
					dlg.setApplied(true);
					dlg.dispose();
				}
			});
		// When project changes are not allowed, OK is disabled and its tooltip gives the reason,
		// so apply cannot be reached from this panel.
		boolean enable = PacUtils.allowsProjectChange();
		okButton.setEnabled(enable);
		okButton.setToolTipText(enable ? "Apply" : "Disabled due to project security");
		
		cancelButton = new JButton("Cancel");
		btnPanel.add(cancelButton);
		dlg.registerCancelButton(cancelButton);
		// Cancel just closes the dialog. All model changes happen inside apply, so nothing typed
		// here is kept.
		cancelButton.addActionListener(ev ->
			{
				dlg.dispose();
			});

		helpButton = new JButton("Help");
		btnPanel.add(helpButton);
		// Connects the Help button to the "UDI_DEF_ED" help topic for this panel.
		HelpUtil.attachHelp(this, helpButton, "UDI_DEF_ED");
	}
}
