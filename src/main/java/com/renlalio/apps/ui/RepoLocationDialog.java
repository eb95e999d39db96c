/*
 * Asks what to do with a version controlled project that is being saved outside its repository:
 * create a repository at the location (offered only when the location can hold one), choose
 * another location, or turn version control off. getResult is the chosen RepoLocationOptions code
 * (MK_REPO, CHOOSE_OTHER or DISABLE_VC), or -1 when the dialog was cancelled or closed. A
 * RepositoryChecklistPanel shows whether the folder of the file just chosen can hold a repository.
 */
package com.renlalio.apps.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import unnamed.RepoLocationOptions.Choice;
import unnamed.RepositoryChecklistPanel;

@SuppressWarnings("serial")
public class RepoLocationDialog extends BaseDialog {

    public static final int MK_REPO = Choice.CREATE_REPO.getCode();
    public static final int CHOOSE_OTHER = Choice.CHOOSE_DIFF_LOC.getCode();
    public static final int DISABLE_VC = Choice.DISABLE_VC.getCode();

    private int result = -1;

    public RepoLocationDialog(Frame owner, int defaultChoice, boolean canBeRepo) {
        super(owner, "Repository Location", true, false);
        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.setBorder(new EmptyBorder(10, 15, 10, 15));
        choices.add(new JLabel("The selected save location is not inside the project's repository."));
        choices.add(new JLabel(canBeRepo ? "What do you want to do?"
                : "The location cannot hold a repository. What do you want to do?"));
        ButtonGroup group = new ButtonGroup();
        JRadioButton[] buttons = new JRadioButton[Choice.values().length];
        for (Choice choice : Choice.values()) {
            JRadioButton button = new JRadioButton(choice.toString());
            button.setName(choice.name());
            button.setEnabled(choice != Choice.CREATE_REPO || canBeRepo);
            button.setSelected(choice.getCode() == defaultChoice && button.isEnabled());
            group.add(button);
            choices.add(button);
            buttons[choice.ordinal()] = button;
        }
        if (group.getSelection() == null) {
            buttons[Choice.CHOOSE_DIFF_LOC.ordinal()].setSelected(true);
        }

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            for (Choice choice : Choice.values()) {
                if (buttons[choice.ordinal()].isSelected()) {
                    result = choice.getCode();
                }
            }
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            result = -1;
            dispose();
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        registerDefaultButton(ok);
        registerCancelButton(cancel);

        getContentPane().add(choices, BorderLayout.NORTH);
        File folder = ProjectFileChooser.getChosenFolder();
        if (folder != null) {
            RepositoryChecklistPanel checklist = new RepositoryChecklistPanel();
            checklist.checkLocation(new JTextField(folder.getPath()));
            getContentPane().add(checklist, BorderLayout.CENTER);
        }
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public int getResult() {
        return result;
    }
}
